/*
 * Base class for the app's dialogs. It applies the global dialog style by default, keeps the
 * creating Context for subclasses, and can shrink the window to fit its content. show() displays
 * the dialog only while the owning activity is still alive.
 */
package com.drabefen.fmctv.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.drabefen.fmctv.R;

public abstract class BaseDialog extends Dialog {

    protected Context context;

    protected abstract void initViews();

    protected abstract void initListeners();

    protected abstract void initValues();

    public BaseDialog(Context context) {
        this(context, R.style.dialog_global_style);

    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected void setWrapContentSize() {
        Window dialogWindow = getWindow();
        // Decor padding is removed so the wrap-content size measures the content alone.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT; // 宽高可设置具体大小
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void show() {
        // The context is cast to Activity, so a dialog built from a non-Activity context throws
        // ClassCastException here; the liveness check avoids the BadTokenException that showing on
        // a finishing or destroyed activity raises.
        Activity activity = (Activity) context;
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            super.show();
        }
    }
}
