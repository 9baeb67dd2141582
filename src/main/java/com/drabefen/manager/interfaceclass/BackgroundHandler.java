package com.drabefen.manager.interfaceclass;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler running on a thread of its own. quit() ends the thread; later posts are dropped.
 */
public class BackgroundHandler extends Handler {

    private final HandlerThread thread;

    private BackgroundHandler(HandlerThread thread, Looper looper) {
        super(looper);
        this.thread = thread;
    }

    public static BackgroundHandler newInstance() {
        HandlerThread thread = new HandlerThread("BackgroundHandler");
        thread.start();
        return new BackgroundHandler(thread, thread.getLooper());
    }

    public void quit() {
        removeCallbacksAndMessages(null);
        thread.quitSafely();
    }
}
