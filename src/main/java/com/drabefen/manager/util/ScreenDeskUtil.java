package com.drabefen.manager.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tracks whether the app has gone to the background (no activity started) and brings it back.
 */
public class ScreenDeskUtil {

    /**
     * True while none of the app's activities is started, i.e. the user is on the desktop or in
     * another app.
     */
    public static volatile boolean isBackDesk = false;

    private static int startedCount = 0;

    private ScreenDeskUtil() {
    }

    public static void registerLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (ScreenDeskUtil.class) {
                    startedCount++;
                    isBackDesk = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (ScreenDeskUtil.class) {
                    startedCount = Math.max(0, startedCount - 1);
                    // A configuration change stops and restarts the same activity; that is no
                    // trip to the desktop.
                    if (startedCount == 0 && !activity.isChangingConfigurations()) {
                        isBackDesk = true;
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Brings the app's running activity of the given class back to the front (or starts it).
     */
    public static void returnApp(Context context, String activityClassName) {
        if (context == null || activityClassName == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), activityClassName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
