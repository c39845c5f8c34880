// Stands in for the photo-filters library's Filter: a named set of adjustments run in native code.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public class Filter {
    public String name;
    private final int brightness;
    private final float contrast;
    private final float saturation;
    private final int tint;
    private final float vignette;

    // Leaves the pixels as they are.
    public Filter() {
        this(null, 0, 1f, 1f, 0, 0f);
    }

    // tint is an ARGB colour whose alpha is how strongly pixels blend towards it.
    public Filter(String name, int brightness, float contrast, float saturation, int tint, float vignette) {
        this.name = name;
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.tint = tint;
        this.vignette = vignette;
    }

    // Filters the given mutable bitmap in place and returns it.
    public Bitmap processFilter(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        NativeImageProcessor.applyFilter(pixels, width, height, brightness, contrast, saturation, tint, vignette);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
