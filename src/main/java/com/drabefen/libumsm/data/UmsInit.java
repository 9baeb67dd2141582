/*
 * Holds process-wide static settings that the upload and update code read when each request is
 * built, so the setters must run before any upload or update check.
 */
package com.drabefen.libumsm.data;

public class UmsInit {
    private static boolean isDebugMode = false;
    private static String appKey;
    private static String baseURL;

    public static String getAppKey() {
        return appKey;
    }

    public static String getBaseUrl() {
        return baseURL;
    }

    public static boolean isDebugMode() {
        return isDebugMode;
    }

    public static void setAppKey(String appKey) {
        UmsInit.appKey = appKey;
    }

    public static void setBaseUrl(String baseURL) {
        UmsInit.baseURL = baseURL;
    }

    public static void setDebugMode(boolean debugMode) {
        isDebugMode = debugMode;
    }
}
