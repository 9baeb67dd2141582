// Stand-in for android.support.v4.app.Fragment (the old support library, not served here).
// Glide 3.7.0 has a Glide.with(android.support.v4.app.Fragment) overload, so javac must see this
// type to resolve any Glide.with(...) call; nothing in the project uses it. Empty on purpose.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
