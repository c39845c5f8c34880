package com.zomato.photofilters.imageprocessors;
// SKELETON (compile only)
import android.graphics.Bitmap;
public class Filter {
    public String name;
    public Bitmap processFilter(Bitmap bitmap) { return bitmap; }
}
