// Stand-in for android.support.v4.app.FragmentActivity (the old support library, not served
// here). Glide 3.7.0 has a Glide.with(android.support.v4.app.FragmentActivity) overload, so javac
// must see this type to resolve Glide.with(Activity) calls (and the JVM verifier, loading Glide's
// RequestManagerRetriever, checks that it is a Context). Nothing in the project uses it. Empty on
// purpose.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
