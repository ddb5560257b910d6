package com.solvimex.cwdb.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utility {

    /**
     * How many grid columns of the given width in pixels fit across the screen; at least one.
     */
    public static int calculateNoOfColumns(Context context, float columnWidthPx) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int noOfColumns = (int) (displayMetrics.widthPixels / columnWidthPx);
        return Math.max(noOfColumns, 1);
    }
}
