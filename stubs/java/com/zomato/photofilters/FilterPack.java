// Stands in for the photo-filters library's FilterPack: the filters offered to the user.
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;

import java.util.Arrays;
import java.util.List;

public class FilterPack {
    public static List<Filter> getFilterPack(Context context) {
        // The context is ignored here, and the stub returns a fixed-size list of seven simple
        // filters in place of the library's own, differently named pack.
        return Arrays.asList(
                new Filter("Bright", 40, 1f, 1f, 0, 0f),
                new Filter("Punch", 0, 1.4f, 1.3f, 0, 0f),
                new Filter("Mono", 0, 1.1f, 0f, 0, 0f),
                new Filter("Sepia", 10, 1f, 0f, 0x60A0703C, 0f),
                new Filter("Warm", 0, 1f, 1.1f, 0x30FF8C00, 0f),
                new Filter("Cool", 0, 1f, 1f, 0x300064FF, 0f),
                new Filter("Vignette", 0, 1.1f, 1f, 0, 0.8f));
    }
}
