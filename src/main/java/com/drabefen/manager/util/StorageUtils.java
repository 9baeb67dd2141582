package com.drabefen.manager.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage volumes (internal storage, SD cards, USB drives).
 */
public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The root paths of all storage volumes, the primary external storage first.
     */
    public static String[] getVolumePaths(Context context) {
        List<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (String path : systemVolumePaths(context)) {
            if (!paths.contains(path)) {
                paths.add(path);
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * The root paths of the volumes the StorageManager reports.
     */
    static List<String> systemVolumePaths(Context context) {
        List<String> paths = new ArrayList<>();
        StorageManager storageManager = context != null
                ? (StorageManager) context.getSystemService(Context.STORAGE_SERVICE) : null;
        if (storageManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return paths;
        }
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            String path = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File directory = volume.getDirectory();
                path = directory != null ? directory.getAbsolutePath() : null;
            } else {
                try {
                    path = (String) StorageVolume.class.getMethod("getPath").invoke(volume);
                } catch (ReflectiveOperationException e) {
                    // Not available on this build; the volume is skipped.
                }
            }
            if (path != null && !paths.contains(path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * True when the volume holding the path is mounted.
     */
    public static boolean checkMounted(Context context, String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        StorageManager storageManager = context != null
                ? (StorageManager) context.getSystemService(Context.STORAGE_SERVICE) : null;
        if (storageManager != null) {
            try {
                StorageVolume volume = storageManager.getStorageVolume(file);
                if (volume != null) {
                    return Environment.MEDIA_MOUNTED.equals(volume.getState());
                }
            } catch (RuntimeException e) {
                // Not a volume the system knows; fall back to the environment's view.
            }
        }
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(file));
    }
}
