package com.drabefen.fmctv.base;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.drabefen.fmctv.R;

public abstract class BasePopupWindow extends PopupWindow {

	protected Activity activity;
	private int xOffset;
	private int yOffset;

	protected abstract void initViews();

	/**
	 * 初始化弹窗相关属性
	 * @param width
	 * @param height
	 * @param layoutDirection 动画样式，大于0时生效
	 */
	protected void setupPopup(int width, int height, int layoutDirection) {
		this.setWidth(width);
		this.setHeight(height);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // layoutDirection is an animation style resource. Values of 0 or below keep the default
        // animation.
        if (layoutDirection > 0) {
            this.setAnimationStyle(layoutDirection);
        }

		this.setOutsideTouchable(true);
		this.setFocusable(true);
	}

	/**
	 * Must run before showAtAnchor or getDecorView, which dereference activity. The popup gets a
	 * default size from dimens and no custom animation.
	 */
	protected void attachActivity(Activity activity) {
		this.activity = activity;
		float width = activity.getResources().getDimension(R.dimen.menu_audio_width);
		float height = activity.getResources().getDimension(R.dimen.menu_cultivate_width);
		setupPopup((int)width, (int)height, 0);
	}

	protected abstract void setupContent(View view);

	protected View getDecorView() {
		Window window = activity.getWindow();
		return window.getDecorView();
	}

	/**
	 * PopupWindow points to a View
	 */
	public void showAtAnchor(View anchor) {
		yOffset = (int)(activity.getResources().getDimension(R.dimen.size_dp_132));
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		int menuWidth = (int)(activity.getResources().getDimension(R.dimen.popwindow_second_menu_width));
		// Centers a menu of width menuWidth over the anchor. For an anchor at x=100 that is 80
		// wide and a menu 200 wide: 100 + 40 - 100 = 40. yOffset is measured up from the bottom
		// edge because of Gravity.BOTTOM.
		xOffset = location[0] + anchor.getWidth() / 2 - menuWidth / 2;
        showAtLocation(getDecorView(), Gravity.START | Gravity.BOTTOM, xOffset, yOffset);
    }

	/**
	 * Both getters return the offsets of the last showAtAnchor, or 0 before the first one.
	 */
	public int getXOffset() {
		return xOffset;
	}

	public int getYOffset() {
		return yOffset;
	}
}
