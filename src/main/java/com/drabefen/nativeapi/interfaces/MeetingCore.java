/*
 * Starts the native meeting core through one shared instance. init loads a platform-specific set
 * of shared libraries and binds JNI. It then starts the message handler, makes sure the log folder
 * under external storage exists, and last initialises ConfDataContainer with that folder's path.
 * The order matters, because native methods, initJNI included, throw UnsatisfiedLinkError until
 * their library is loaded.
 */
package com.drabefen.nativeapi.interfaces;

import android.os.Environment;

import java.io.File;

/**
 * 会议内核
 */
public class MeetingCore {
    public static final String SD_DIR = Environment.getExternalStorageDirectory().getPath();
    /**
     * Resolved once when the class loads; init creates the folder if it is missing.
     */
    public static final String HSTLOG_DIR = SD_DIR + File.separator + "HSTLog";
    public static MeetingCore instance = new MeetingCore();

    public static native void initJNI();

    public static native void releaseJNIObject(Object obj);

    public static MeetingCore getInstance() {
        return instance;
    }

    public void init(String logFileName, String roomID, String createSite, MeetingCorePlatform platform) {
        // App and A3 share one library list; A2 loads its own list in its own order. Any other
        // value, including null, loads nothing here.
        if (platform == MeetingCorePlatform.App || platform == MeetingCorePlatform.A3) {
            System.loadLibrary("avdevice");
            System.loadLibrary("avnet");
            System.loadLibrary("filemanager");
            System.loadLibrary("filemp");
            System.loadLibrary("fmclientcommon");
            System.loadLibrary("framecore32");
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("RealAudio");
            System.loadLibrary("vcodecwrapper");
            System.loadLibrary("vncmp");
            System.loadLibrary("wmultiwhiteboard");
            System.loadLibrary("audio_processing");
        } else if (platform == MeetingCorePlatform.A2) {
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("framecore32");
            System.loadLibrary("net32");
            System.loadLibrary("avnet");
            System.loadLibrary("h264enc");
            System.loadLibrary("ffdec");
            System.loadLibrary("avdevice");
            System.loadLibrary("vp8codecplus");
            System.loadLibrary("vncmp");
            System.loadLibrary("filemanager");
            System.loadLibrary("filemp");
            System.loadLibrary("wmultiwhiteboard");
            System.loadLibrary("fmclientcommon");
        }
        initJNI();

        MeetingCoreMessage.initMessageHandler();
        MeetingCoreMessage.getInstance().init();

        File unicLogDir = new File(HSTLOG_DIR);
        if (!unicLogDir.exists()) {
            // The mkdirs result is not checked, so init continues with the path either way.
            unicLogDir.mkdirs();
        }
        // The log directory goes in as the fourth argument, with a trailing separator.
        ConfDataContainer.getInstance().init(logFileName, roomID, createSite, unicLogDir.getAbsolutePath() + File.separator);
    }

    public enum MeetingCorePlatform {
        App,
        A2,
        A3
    }
}
