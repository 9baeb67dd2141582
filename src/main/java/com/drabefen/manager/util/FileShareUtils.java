package com.drabefen.manager.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Helpers for documents shared on the whiteboard.
 */
public class FileShareUtils {

    /**
     * A decoded page may take at most this many pixels (about 8 MB as ARGB_8888).
     */
    private static final double MAX_PAGE_PIXELS = 1920.0 * 1080.0;

    private static final String[] PICTURE_EXTENSIONS = {"jpg", "jpeg", "png", "bmp", "gif", "webp"};

    private FileShareUtils() {
    }

    /**
     * True for picture files, which open straight on the whiteboard without conversion.
     */
    public static boolean isSupportFormatByFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        for (String picture : PICTURE_EXTENSIONS) {
            if (picture.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The factor (1 or more) by which a cx x cy page must shrink to stay within the memory budget.
     */
    public static double calculateSampleForMemory(int cx, int cy) {
        double pixels = (double) cx * cy;
        if (pixels <= MAX_PAGE_PIXELS) {
            return 1;
        }
        return Math.sqrt(pixels / MAX_PAGE_PIXELS);
    }

    /**
     * The factor (1 or more) by which a cx x cy page must shrink to fit the screen.
     */
    public static double calculateSampleForScreen(int cx, int cy) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (screenWidth <= 0 || screenHeight <= 0) {
            return 1;
        }
        double sample = Math.max((double) cx / screenWidth, (double) cy / screenHeight);
        return Math.max(1, sample);
    }
}
