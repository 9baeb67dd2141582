// Stand-in for androidx.core.app.ActivityCompat (androidx.core, not served here): hands on to the
// Activity's runtime-permission methods (API 23+). Below API 23 permissions are granted at
// install, so nothing is asked and no rationale is due.
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }
}
