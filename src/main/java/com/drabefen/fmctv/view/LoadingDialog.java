package com.drabefen.fmctv.view;

import android.content.Context;

/**
 * The loading dialog under the name and API the older screens use: setMessage sets the tips.
 */
public class LoadingDialog extends com.drabefen.fmctv.dialog.LoadingDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        setTips(message);
    }
}
