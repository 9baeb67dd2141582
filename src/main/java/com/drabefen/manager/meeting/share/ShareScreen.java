/*
 * Shows a remote user's shared screen through the native VncViewMP singleton on one static
 * SurfaceView that all instances share. The first instance creates the surface and becomes its
 * holder callback, so surface create, change and destroy events pass the surface to VncViewMP or
 * take it back. startShareScreen starts the viewer for a user and attaches the surface to the
 * display layout. stopShareScreen stops the viewer, then empties and hides the layout. onDestroy
 * only drops the static reference, so the next instance builds a fresh surface.
 */
package com.drabefen.manager.meeting.share;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.drabefen.manager.util.LogUtil;
import com.drabefen.nativeapi.interfaces.VncViewMP;
import com.drabefen.nativeapi.interfaces.VncViewMPNotify;

/**
 * 共享屏幕显示
 */
public class ShareScreen implements SurfaceHolder.Callback {

	private static SurfaceView surfaceView = null;
	private boolean isStartShareScreen = false;
	private ViewGroup displayLayout;
	public ShareScreen(Context context, RelativeLayout rootLayout) {
		initShareScreen(context, rootLayout);
	}

	public void initShareScreen(Context context, ViewGroup rootLayout) {
		displayLayout = rootLayout;
		// A later instance reuses the existing surface, and the holder callback stays with the
		// instance that created it.
		if (surfaceView == null) {
			surfaceView = new SurfaceView(context);
			surfaceView.getHolder().addCallback(this);
			// An empty rect is set once, when the surface is first created.
			VncViewMP.getInstance().SetViewRect(new Rect(0, 0, 0, 0));
		}
	}

	/**
	 * 是否已经开始共享屏幕
	 */
	public boolean isStartShareScreen() {
		return isStartShareScreen;
	}

	public void onDestroy() {
		surfaceView = null;
	}

	public void startShareScreen(long userID, VncViewMPNotify vncViewNotify) {
		VncViewMP.getInstance().StartVncViewMP(userID, surfaceView, vncViewNotify);
		// The switch runs while isStartShareScreen is still false, so starting always re-attaches
		// the surface.
		switchToShareScreen(true);
		isStartShareScreen = true;
	}

	public void stopShareScreen() {
		VncViewMP.getInstance().StopVncViewMP();
		switchToShareScreen(false);
		isStartShareScreen = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		VncViewMP.getInstance().SetView(surfaceView);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		VncViewMP.getInstance().SetView(surfaceView);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		VncViewMP.getInstance().SetView((SurfaceView) null);
	}

	public void switchToShareScreen(Boolean add) {
		if (add) {
			if (surfaceView == null) {
				LogUtil.d("dev", "Share Screen switchToShareScreen true， surfaceView == null ！！！ return！！");
				return;
			}

			ViewGroup screenParent = (ViewGroup) surfaceView.getParent();
			// When sharing has already started and the surface already sits in displayLayout,
			// nothing changes. Otherwise the surface is detached from the layout, its old parent
			// loses all children, and the surface is added to displayLayout.
			if (!isStartShareScreen ||
					screenParent != displayLayout) {
				displayLayout.removeView(surfaceView);
				if (screenParent != null) {
					screenParent.removeAllViews();
				}
				displayLayout.addView(surfaceView);
				displayLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Clears every child of the display layout, not only the surface, and hides it.
			displayLayout.removeAllViews();
			displayLayout.setVisibility(View.GONE);
		}
	}

}
