package com.drabefen.fmctv.view.swipeBack;

import android.app.Activity;
import android.os.Build;

/**
 * Window helpers for swipe-back.
 */
public class SwipeBackUtils {

    private SwipeBackUtils() {
    }

    /**
     * Makes the activity's window translucent, so the screen below shows while the content slides
     * away. Where the platform can't (before API 30) or refuses, nothing changes.
     */
    public static void convertToTranslucent(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            activity.setTranslucent(true);
        } catch (RuntimeException ignored) {
            // Not fatal: the content still slides, over an opaque background.
        }
    }
}
