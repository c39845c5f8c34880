package com.zomato.photofilters;
// SKELETON (compile only)
import android.content.Context;
import com.zomato.photofilters.imageprocessors.Filter;
import java.util.ArrayList;
import java.util.List;
public class FilterPack {
    public static List<Filter> getFilterPack(Context context) { return new ArrayList<>(); }
}
