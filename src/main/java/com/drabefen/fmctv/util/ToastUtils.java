/*
 * Every public method funnels into the String overload of show, and the resId overloads first
 * resolve their text through context.getString. The final show either runs the toast at once on
 * the main thread or posts it through the static MAIN handler. showShort, showToast and
 * showMessageToast behave the same way.
 */
package com.drabefen.fmctv.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread; calls off the main thread are posted to it.
 */
public class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so posting works even from threads that have
     * no looper of their own.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int resId) {
        show(context, resId, Toast.LENGTH_LONG);
    }

    public static void showMessageToast(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    private static void show(Context context, int resId, int duration) {
        // A null context returns before getString, which would otherwise throw.
        if (context == null) {
            return;
        }
        show(context, context.getString(resId), duration);
    }

    private static void show(final Context context, final String text, final int duration) {
        if (context == null || text == null) {
            return;
        }
        Runnable r = () -> Toast.makeText(context, text, duration).show();
        // The check compares loopers, not threads, so a background thread with its own looper
        // still posts to the main one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
