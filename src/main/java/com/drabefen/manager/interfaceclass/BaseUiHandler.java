package com.drabefen.manager.interfaceclass;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Posts work to the main thread. When an activity is attached, the work is dropped once that
 * activity is finishing, destroyed or collected; with none attached it always runs.
 */
public class BaseUiHandler extends Handler {

    private WeakReference<Activity> attachedActivity;

    public BaseUiHandler(WeakReference<Activity> attachedActivity) {
        super(Looper.getMainLooper());
        this.attachedActivity = attachedActivity;
    }

    private boolean canRun() {
        if (attachedActivity == null) {
            return true;
        }
        Activity activity = attachedActivity.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private Runnable wrap(final UiRunnable runnable) {
        return () -> {
            if (canRun()) {
                runnable.runOnUiThread();
            }
        };
    }

    public boolean postEx(UiRunnable runnable) {
        return post(wrap(runnable));
    }

    public boolean postDelayEx(UiRunnable runnable, long delayMillis) {
        return postDelayed(wrap(runnable), delayMillis);
    }

    public static abstract class UiRunnable {
        public abstract void runOnUiThread();
    }
}
