package com.drabefen.fmctv.view.swipeBack;

import android.app.Activity;

/**
 * Gives an activity a SwipeBackLayout: create it in onCreate (onActivityCreate) and wrap the
 * content once it exists (onPostCreate).
 */
public class SwipeBackHelper {

    private final Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public void onActivityCreate() {
        swipeBackLayout = new SwipeBackLayout(activity);
    }

    public void onPostCreate() {
        swipeBackLayout.attachToActivity(activity);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
