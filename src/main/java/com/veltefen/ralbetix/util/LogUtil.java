/*
 * Sends every message to logcat at debug level under one fixed tag.
 */
package com.veltefen.ralbetix.util;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "ralbetix";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
