/*
 * Pen button whose icon shows the current stroke width and is tinted with the pen colour from
 * AppSettings. updatePenIcon picks one of three bitmaps by width and reads the colour.
 * updateContent puts that colour on the paint as a SRC_IN filter just before each icon draw. When
 * marking is not allowed, the tint is forced to white.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.util.AppSettings;

/**
 * 白板涂鸦(笔)按钮视图
 */

public class MarkButtonView extends BaseMarkButtonView {

    private int penColor;

    public MarkButtonView(Context context) {
        super(context);
    }

    public MarkButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void onMarkEnabledChanged(boolean enableChanged) {
        // -1 is opaque white, so a disabled pen icon is drawn white instead of in the pen colour.
        this.penColor = enableChanged ? AppSettings.getPaintColor(this.getContext()) : -1;
        this.invalidate();
    }

    @Override
    void updateContent() {
        // A new filter on every draw replaces the white one the base set for mark_more, so the
        // icon is always drawn in penColor.
        this.paint.setColorFilter(new PorterDuffColorFilter(this.penColor, PorterDuff.Mode.SRC_IN));
    }

    @Override
    void initIcon() {
        this.updatePenIcon();
    }

    @Override
    void syncHighlight() {
        this.highlighted = this.open;
    }

    public void updatePenIcon() {
        //获取笔画的宽度
        int penWidth = AppSettings.getPaintWidth(this.getContext());
        // A width of 2 selects the min icon and 4 the mid icon; any other value, including an
        // unexpected one, selects the max icon.
        if (penWidth == 2) {
            this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mark_pen_min_width);
        } else if (penWidth == 4) {
            this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mark_pen_mid_width);
        } else {
            this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mark_pen_max_width);
        }
        //获取笔的颜色
        this.penColor = AppSettings.getPaintColor(this.getContext());
        this.invalidate();
    }

}
