package com.drabefen.manager.util;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * File and storage helpers for the log export.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * The root paths of the volumes the system reports (internal storage, SD cards, USB drives).
     */
    public static String[] getExtSDCardPath(Context context) {
        return StorageUtils.systemVolumePaths(context).toArray(new String[0]);
    }

    public static boolean checkMounted(Context context, String path) {
        return StorageUtils.checkMounted(context, path);
    }

    /**
     * Bytes free for the app on the file system holding path; 0 when it can't be read.
     */
    public static long getBlockAvailableSize(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Total bytes of the file system holding path; 0 when it can't be read.
     */
    public static long getBlockTotalSize(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
