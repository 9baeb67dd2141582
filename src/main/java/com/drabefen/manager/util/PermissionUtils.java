package com.drabefen.manager.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. Results come back to the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    private static final int REQUEST_CODE = 100;

    private PermissionUtils() {
    }

    /**
     * Asks for the dangerous permissions the manifest declares that are not granted yet; does
     * nothing when all are granted or before Android 6.
     */
    public static void requestAllPermissions(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PackageManager pm = activity.getPackageManager();
        String[] requested;
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (requested == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : requested) {
            if (isDangerous(pm, permission)
                    && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * Asks for the given permissions. The request is always made (before Android 6 nothing
     * happens), so the activity's onRequestPermissionsResult runs even when all are granted.
     */
    public static void requestPermission(Activity activity, List<String> permissions) {
        if (activity == null || permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    private static boolean isDangerous(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            int protection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getProtection()
                    : info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            return protection == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
