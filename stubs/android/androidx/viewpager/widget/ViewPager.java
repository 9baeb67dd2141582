// Stand-in for androidx.viewpager.widget.ViewPager (androidx.viewpager, not served here).
// One page is shown at a time: only the current page is instantiated (added by the adapter) and
// it fills the pager; changing page destroys the old one and instantiates the new one, with no
// scroll animation. Page change listeners get onPageSelected and then onPageScrolled(item, 0, 0)
// as the real pager does for a jump; onPageScrolled(current, 0, 0) also follows the first layout.
// While the pager has focus, DPAD_LEFT / DPAD_RIGHT turn the page, as on a TV remote.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    /** Callbacks on page changes. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private int curItem;
    /** Key object of the page now shown (from instantiateItem), or null. */
    private Object shownKey;
    private int shownPosition;
    private boolean firstLayout = true;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setAdapter(PagerAdapter adapter) {
        removeShownPage();
        this.adapter = adapter;
        curItem = 0;
        showPage(curItem);
        requestLayout();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return curItem;
    }

    /** Shows page item (clamped to the adapter's range); nothing without an adapter or pages. */
    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == curItem && shownKey != null) {
            return;
        }
        curItem = item;
        showPage(item);
        requestLayout();
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(item);
        }
        dispatchPageScrolled(item);
    }

    private void showPage(int position) {
        removeShownPage();
        if (adapter != null && adapter.getCount() > 0) {
            shownKey = adapter.instantiateItem(this, position);
            shownPosition = position;
        }
    }

    private void removeShownPage() {
        if (adapter != null && shownKey != null) {
            adapter.destroyItem(this, shownPosition, shownKey);
        }
        shownKey = null;
    }

    private void dispatchPageScrolled(int position) {
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrolled(position, 0f, 0);
        }
    }

    private boolean isShownPage(View child) {
        return shownKey != null && adapter.isViewFromObject(child, shownKey);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && isShownPage(child)) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && isShownPage(child)) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (firstLayout) {
            firstLayout = false;
            if (shownKey != null) {
                dispatchPageScrolled(curItem);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event) || executeKeyEvent(event);
    }

    /** DPAD_LEFT / DPAD_RIGHT turn to the previous / next page when there is one. */
    private boolean executeKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || adapter == null) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && curItem > 0) {
            setCurrentItem(curItem - 1);
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && curItem < adapter.getCount() - 1) {
            setCurrentItem(curItem + 1);
            return true;
        }
        return false;
    }
}
