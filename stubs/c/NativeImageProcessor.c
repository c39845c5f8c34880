/* Stands in for the photo-filters library's native NativeImageProcessor: filter pixel work on ARGB arrays. */
#include <jni.h>

static int clamp(float v) { return v < 0 ? 0 : v > 255 ? 255 : (int) v; }

/* Per pixel: saturation around the grey value, contrast around 128, brightness offset, blend
   towards the tint colour by the tint's alpha, darkening towards the corners by vignette. */
JNIEXPORT void JNICALL
Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_applyFilter(JNIEnv *env, jclass cls,
        jintArray pixels, jint width, jint height, jint brightness, jfloat contrast, jfloat saturation,
        jint tint, jfloat vignette) {
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    float amount = ((tint >> 24) & 255) / 255.0f;
    float cx = width / 2.0f, cy = height / 2.0f, far = cx * cx + cy * cy;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            unsigned int c = (unsigned int) p[y * width + x], out = c & 0xFF000000u;
            float grey = 0.299f * ((c >> 16) & 255) + 0.587f * ((c >> 8) & 255) + 0.114f * (c & 255);
            float shade = 1 - vignette * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / far;
            for (int shift = 16; shift >= 0; shift -= 8) {
                float v = grey + (((c >> shift) & 255) - grey) * saturation;
                v = (v - 128) * contrast + 128 + brightness;
                v += (((tint >> shift) & 255) - v) * amount;
                out |= (unsigned int) clamp(v * shade) << shift;
            }
            p[y * width + x] = (jint) out;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}
