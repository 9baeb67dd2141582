package com.drabefen.manager.util;

import android.os.Environment;

import java.io.File;

/**
 * Log locations on external storage. They don't depend on the application context, so they can be
 * used while the application is still attaching.
 */
public class CommonConstants {

    /**
     * Where the meeting core's audio/video engine writes its logs (made by BaseApplication).
     */
    public static final String HSTAvcoreLog =
            Environment.getExternalStorageDirectory().getPath() + File.separator + "log";

    private CommonConstants() {
    }

    /**
     * The app's own log directory (Logger's FileAppender).
     */
    public static String getDeviceLogDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "FsMeeting"
                + File.separator + "log" + File.separator + "app";
    }
}
