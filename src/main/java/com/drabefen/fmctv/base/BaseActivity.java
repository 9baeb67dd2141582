/*
 * Base class for the app's activities that adds swipe-from-edge closing, hides the soft keyboard
 * on every touch-down, and tracks each live activity in ActivityManager. onCreate creates the
 * SwipeBackHelper and registers a weak reference to the activity, onPostCreate completes the
 * helper's setup, and onDestroy removes that same reference. Subclasses must implement initViews,
 * initValues and initListeners, but this class never calls them.
 */
package com.drabefen.fmctv.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.drabefen.fmctv.view.swipeBack.SwipeBackHelper;
import com.drabefen.fmctv.view.swipeBack.SwipeBackUtils;
import com.drabefen.manager.application.ActivityManager;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends FragmentActivity {

    protected WeakReference<Activity> activity;
    private SwipeBackHelper myHelper;

    protected abstract void initViews();

    protected abstract void initValues();

    protected abstract void initListeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHelper = new SwipeBackHelper(this);
        // 打开手势滑动
        myHelper.onActivityCreate();
        // 设置触发关闭activity范围
        myHelper.getSwipeBackLayout().setEdgeTrackingEnabled(1);
        // A WeakReference is registered so the manager's list does not keep the activity alive;
        // onDestroy passes this same object to removeActivity.
        activity = new WeakReference<Activity>(this);
        ActivityManager.getInstance().addActivity(activity);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        myHelper.onPostCreate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard is hidden on each ACTION_DOWN before the event is dispatched, so tapping
        // anywhere closes it while the views still receive the touch through super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(this.getWindow()
                        .getDecorView().getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().removeActivity(activity);
    }



    public void scrollToFinishActivity() {
        SwipeBackUtils.convertToTranslucent(this);
        myHelper.getSwipeBackLayout().scrollToFinishActivity();
    }

    /**
     * 打开/关闭手势侧滑功能
     */
    public void setSwipeBackEnable(boolean enable) {
        myHelper.getSwipeBackLayout().setEnableGesture(enable);
    }
}
