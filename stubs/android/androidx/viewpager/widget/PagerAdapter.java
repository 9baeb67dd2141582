// Stand-in for androidx.viewpager.widget.PagerAdapter (androidx.viewpager, not served here):
// the members the project's adapters override and ViewPager calls.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    /** Adds the page at position to container and returns its key object. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page at position (key object from instantiateItem) from container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether view is the page view of the key object. */
    public abstract boolean isViewFromObject(View view, Object object);
}
