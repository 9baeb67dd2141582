// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment, not served here):
// a plain android.app.Activity whose support fragment manager wraps the platform one.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager supportFragmentManager;

    /** The platform fragment manager of this activity, seen through the androidx type. */
    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
