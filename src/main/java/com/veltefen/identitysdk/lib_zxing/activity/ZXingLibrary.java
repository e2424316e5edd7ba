/*
 * Static holder of the screen size in pixels, filled by initDisplayOpinion from the display
 * metrics; both fields stay 0 until then.
 */
package com.veltefen.identitysdk.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Keeps the screen size that CaptureActivity chooses its camera preview size by.
 */
public class ZXingLibrary {

    /**
     * These fields are package-private, so only classes in this package read them.
     */
    static int screenWidth;
    static int screenHeight;

    /**
     * Call before starting CaptureActivity. Without it, the smallest preview size is used.
     */
    public static void initDisplayOpinion(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
