/*
 * Posts work to the main thread through one handler bound to the main Looper.
 */
package com.drabefen.fmctv.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static Handler mainHandler = new MainThreadHandler(Looper.getMainLooper());

    private MainThreadHandler(Looper looper) {
        super(looper);
    }

    /**
     * Returns Handler.post's result: false means the runnable was not queued, for example when the
     * looper is quitting.
     */
    public static boolean postOnMainThread(final Runnable runnable) {
        return mainHandler.post(runnable);
    }

    public static boolean postOnMainThreadDelayed(final Runnable runnable, long delayMillis) {
        return mainHandler.postDelayed(runnable, delayMillis);
    }

}
