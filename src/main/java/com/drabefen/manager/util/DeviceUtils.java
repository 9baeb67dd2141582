package com.drabefen.manager.util;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;

import com.drabefen.manager.config.DevicePlatform;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device facts for crash reports and device registration.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The Android ID, or the serial-free model string when there is none.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        if (context != null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (id == null || id.isEmpty()) {
            id = Build.MANUFACTURER + "_" + Build.MODEL;
        }
        return id;
    }

    /**
     * The OS name with the platform prefix, e.g. "TV_Android".
     */
    public static String getOsWithPrefix() {
        return DevicePlatform.getPlatformName() + "_Android";
    }

    public static String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getCameraNumberToString() {
        try {
            return String.valueOf(Camera.getNumberOfCameras());
        } catch (RuntimeException e) {
            return "0";
        }
    }

    /**
     * The CPU's hardware name (from /proc/cpuinfo, else Build.HARDWARE), ABI and core count.
     */
    public static String getCPUInfo() {
        String hardware = readProcValue("/proc/cpuinfo", "Hardware");
        if (hardware == null) {
            hardware = Build.HARDWARE;
        }
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "";
        return hardware + " " + abi + " cores:" + Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total and available memory (from /proc/meminfo), plus this VM's heap limit.
     */
    public static String getMemoryInfo() {
        String total = readProcValue("/proc/meminfo", "MemTotal");
        String available = readProcValue("/proc/meminfo", "MemAvailable");
        return "total:" + (total != null ? total : "unknown")
                + " available:" + (available != null ? available : "unknown")
                + " vmMax:" + (Runtime.getRuntime().maxMemory() / 1024) + " kB";
    }

    private static String readProcValue(String file, String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException e) {
            // Not readable here (or not Linux); the caller uses its fallback.
        }
        return null;
    }
}
