// Stand-in for androidx.fragment.app.Fragment (androidx.fragment, not served here): an
// android.app.Fragment, so the platform (and Robolectric) runs its lifecycle callbacks
// (onCreateView, onHiddenChanged, onActivityResult, onDestroyView, onDestroy...), and its
// getActivity, getContext, getString, getView and getChildFragmentManager are the platform's.
// (getChildFragmentManager is final in android.app.Fragment, so it gives the platform
// FragmentManager and android.app.FragmentTransaction.)
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
