/*
 * Wraps one private SharedPreferences file with typed setters and getters. Each call looks up the
 * file again through the given context. Every setter commits with apply, so getters see the new
 * value at once while the disk write finishes in the background.
 */
package com.drabefen.manager.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings file ("fmctv_settings").
 */
public class ShareUtil {

    private static final String FILE_NAME = "fmctv_settings";

    private ShareUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setShare(Context context, String key, boolean value) {
        // apply reports no failure, so a caller cannot tell whether the write reached disk.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setShare(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void setShare(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * A key stored with another type, such as an int read here, throws ClassCastException; the
     * default is not returned.
     */
    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
}
