/*
 * Erase button on the whiteboard toolbar, with a fixed erase_content icon. It sets no paint filter
 * of its own and ignores mark-enabled changes. It only reflects the open flag, and is highlighted
 * exactly when open.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.drabefen.fmctv.R;

/**
 * 擦除按钮视图
 */

public class EraseButtonView extends BaseMarkButtonView {
    public EraseButtonView(Context context) {
        super(context);
    }

    public EraseButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EraseButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void onMarkEnabledChanged(boolean enableChanged) {
    }

    @Override
    void updateContent() {
    }
    //初始化图标
    @Override
    void initIcon() {
        this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.erase_content);
    }
    //高亮状态跟随打开状态
    @Override
    void syncHighlight() {
        // While open, onDraw puts the white mark_more bitmap beneath the erase icon.
        this.highlighted = this.open;
    }
}
