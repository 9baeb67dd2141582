/*
 * Reads analytics settings stored as meta-data on the application entry of the manifest. Each
 * public getter passes a fixed key to getMetaData. getMetaData queries the PackageManager again on
 * every call, with no caching, and gives an empty string for a missing context, bundle, key or
 * package.
 */
package com.drabefen.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drabefen.manager.application.BaseApplication;

/**
 * Analytics settings from the application's &lt;meta-data&gt; in the manifest.
 */
public class ManifestUtils {

    private ManifestUtils() {
    }

    public static String getUmsAppKey() {
        return getMetaData("UMS_APP_KEY");
    }

    public static String getUmsAppId() {
        return getMetaData("UMS_APP_ID");
    }

    public static String getUmsChannel() {
        return getMetaData("UMS_CHANNEL");
    }

    public static String getAnalysisBaseUrl() {
        return getMetaData("UMS_BASE_URL");
    }

    /**
     * The value as text (numbers included), or "" when it is missing or the app is not up yet.
     */
    private static String getMetaData(String key) {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.get returns the raw value, so a manifest number such as 12345 comes back as
            // "12345" through String.valueOf.
            Object value = metaData != null ? metaData.get(key) : null;
            return value != null ? String.valueOf(value) : "";
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the app's own package name cannot be resolved.
            return "";
        }
    }
}
