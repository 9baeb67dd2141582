// Stand-in for androidx.multidex.MultiDex (not served here). From API 21 the runtime (ART) loads
// every dex file of the APK itself, and the app's minSdk is 21, so there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
        // nothing to do from API 21 on
    }
}
