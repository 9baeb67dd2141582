/*
 * Static helpers that collect device facts for analytics as Strings. Lookups that can come up
 * empty return "" rather than null. System services come from the given Context, and a missing
 * service counts as unavailable. Latitude and longitude each read the last known network location
 * through getLastLocation, which yields null without the coarse location permission.
 */
package com.drabefen.libumsm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Device facts sent with analytics; "" stands for "not available".
 */
public class UmsSysUtils {

    private UmsSysUtils() {
    }

    public static String getDeviceID(Context context) {
        // Settings.Secure.getString returns null when the value is unset, and that is mapped to
        // "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The screen size as "widthxheight" in pixels.
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The values follow the current orientation: for example, a 1080 by 1920 screen gives
        // "1080x1920" upright and "1920x1080" when rotated.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * The mobile network's MCC+MNC; "" without one.
     */
    public static String getMccmnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service gives null here, and so "" below.
        String operator = tm != null ? tm.getNetworkOperator() : null;
        return operator != null ? operator : "";
    }

    /**
     * "WIFI", "ETHERNET", "MOBILE" or another type's name; "" when offline.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but isn't connected yet counts as offline.
        if (info == null || !info.isConnected()) {
            return "";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                // Types without a label of their own fall back to the platform's type name for
                // that network.
                return info.getTypeName();
        }
    }

    public static String getLatitude(Context context) {
        Location location = getLastLocation(context);
        // Each call reads the location afresh, so latitude and longitude taken one after the other
        // can come from two different fixes.
        return location != null ? String.valueOf(location.getLatitude()) : "";
    }

    public static String getLongitude(Context context) {
        Location location = getLastLocation(context);
        return location != null ? String.valueOf(location.getLongitude()) : "";
    }

    /**
     * The last network location, only when the app may read it.
     */
    private static Location getLastLocation(Context context) {
        // Checking first lets a missing permission return null quietly instead of reaching
        // getLastKnownLocation, which would throw SecurityException.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // An unknown or disabled provider, or a permission withdrawn after the check, raises a
        // runtime exception, which also counts as no location.
        try {
            return lm != null ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
