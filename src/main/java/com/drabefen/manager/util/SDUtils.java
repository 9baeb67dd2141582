package com.drabefen.manager.util;

import android.os.Environment;

import java.io.File;

/**
 * The app's directories on external storage.
 */
public class SDUtils {

    private static final String ROOT =
            Environment.getExternalStorageDirectory().getPath() + File.separator + "FsMeeting";

    /**
     * Where the audio test keeps its recording (ends with a separator).
     */
    public static final String FSMEETING_AUDIO_TEST = ROOT + File.separator + "AudioTest" + File.separator;

    private SDUtils() {
    }

    /**
     * The config directory, created when missing.
     */
    public static String getConfigDir() {
        File dir = new File(ROOT, "config");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
