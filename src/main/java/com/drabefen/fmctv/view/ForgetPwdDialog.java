/*
 * Informational dialog with a message and a single acknowledge button that just dismisses it. A
 * tip passed at construction replaces the layout's default text only when it is non-empty.
 * setTipText can change it later.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;

public class ForgetPwdDialog extends BaseDialog implements View.OnClickListener {

    private TextView tipText;
    private Button okButton;

    public ForgetPwdDialog(Context context) {
        this(context, null);
    }

    public ForgetPwdDialog(Context context, String tip) {
        super(context);
        setContentView(R.layout.dialog_forget_pwd);
        initViews();
        initListeners();
        initValues();
        // A null or empty tip keeps the message text defined in the layout.
        if (!TextUtils.isEmpty(tip)) {
            setTipText(tip);
        }
    }

    @Override
    protected void initViews() {
        tipText = findViewById(R.id.tv_tip);
        okButton = findViewById(R.id.btn_i_know);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initValues() {
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_i_know:
                dismiss();
                break;
        }
    }

    public void setTipText(String tip) {
        // Unlike the constructor path, the value is passed to the TextView without an emptiness
        // check.
        tipText.setText(tip);
    }
}
