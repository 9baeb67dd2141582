package com.drabefen.fmctv.view;

import android.content.Context;

/**
 * The loading dialog under the name and API the older screens use: setMessage sets the tips and
 * getCount tells how many times it was shown.
 */
public class LoadingDialog extends com.drabefen.fmctv.dialog.LoadingDialog {

    private int count = 0;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, String message) {
        super(context, message);
    }

    public void setMessage(String message) {
        setTips(message);
    }

    public int getCount() {
        return count;
    }

    @Override
    public void show() {
        // Counted like the base dialog counts: only a show that finds it hidden.
        if (!isShowing() && count < Integer.MAX_VALUE) {
            count++;
        }
        super.show();
    }
}
