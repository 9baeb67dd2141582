// Stand-in for the Android platform's permission table: the package manager knows the platform's
// runtime (dangerous) permissions, so an app that asks for the dangerous ones its manifest requests
// gets the system's prompt, which the host answers. Robolectric's package manager knows none of them.
package com.drabefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PermissionInfo;

final class PlatformPermissions {
    /** The platform's dangerous permissions among those the app's manifest requests. */
    private static final String[] DANGEROUS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private PlatformPermissions() {
    }

    static void declare(Application app) {
        for (String name : DANGEROUS) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.packageName = "android";
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
    }
}
