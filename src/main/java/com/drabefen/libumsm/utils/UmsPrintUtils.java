/*
 * Forwards tagged messages to android.util.Log at debug, error, info, verbose or warning level,
 * but only while UmsInit.isDebugMode() returns true; otherwise each call does nothing. The mode is
 * read on every call, not cached.
 */
package com.drabefen.libumsm.utils;

import android.util.Log;

import com.drabefen.libumsm.data.UmsInit;

public class UmsPrintUtils {

    public static void d(String tag, String message) {
        if (UmsInit.isDebugMode()) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (UmsInit.isDebugMode()) {
            Log.e(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (UmsInit.isDebugMode()) {
            Log.i(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (UmsInit.isDebugMode()) {
            Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (UmsInit.isDebugMode()) {
            Log.w(tag, message);
        }
    }

}
