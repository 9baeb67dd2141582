package com.drabefen.manager.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HandlerUtils() {
    }

    /**
     * Runs the task on the main thread, later (posted) even when called from it.
     */
    public static void postToMain(Runnable task) {
        MAIN.post(task);
    }
}
