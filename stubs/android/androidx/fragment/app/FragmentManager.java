// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment, not served here): wraps
// the platform android.app.FragmentManager of a FragmentActivity.
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class FragmentManager {

    private final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }
}
