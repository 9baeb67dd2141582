/*
 * A BaseMarkButtonView with a fixed out_mark_content icon, no paint filter of its own and no
 * reaction to mark-enabled changes. It is treated as open, so when the user may mark its
 * background is the select drawable, and it is never highlighted.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.drabefen.fmctv.R;

/**
 * 涂鸦按钮自定义视图-状态为打开
 */

public class OutMarkButtonView extends BaseMarkButtonView {

    public OutMarkButtonView(Context context) {
        this(context, null);
    }

    public OutMarkButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OutMarkButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This runs after the base constructor has already drawn the background with open false.
        // It takes effect at the next updateBackground, triggered by a user-state update,
        // setEnabled(true) or setIsOpenAndUpdate.
        this.open = true;
    }

    @Override
    void onMarkEnabledChanged(boolean enableChanged) {
    }

    @Override
    void updateContent() {
    }

    @Override
    void initIcon() {
        this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.out_mark_content);
    }

    @Override
    void syncHighlight() {
        // Never highlighted, so onDraw never draws mark_more behind this icon.
        this.highlighted = false;
    }

}
