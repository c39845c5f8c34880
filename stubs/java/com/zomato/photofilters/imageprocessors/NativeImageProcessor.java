// Stands in for the photo-filters library's NativeImageProcessor: the JNI side of the filters.
// The library itself is loaded by MainActivity.
package com.zomato.photofilters.imageprocessors;

final class NativeImageProcessor {
    static native void applyFilter(int[] pixels, int width, int height, int brightness,
            float contrast, float saturation, int tint, float vignette);
}
