package com.drabefen.fmctv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Custom GridView.
 *
 */

public class CustomGridView extends GridView {

    // whether GridView is being measured (set in onMeasure, cleared in onLayout)
    public boolean inMeasuring = false;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.widget.GridView#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cleared before super.onLayout, so getView calls made during layout see false.
        inMeasuring = false;
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * @see android.widget.GridView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set before super.onMeasure, so adapter calls made while measuring can tell they are
        // measure-only. It stays true if no layout follows.
        inMeasuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
