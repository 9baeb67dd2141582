/*
 * Dialog that offers an app update, with a title, a description, an update-now button and either a
 * later or a cancel button. The update callback is told of each dismissal, with a flag equal to
 * laterVisible. The exception is the dismissal that follows an update-now press, which is silenced
 * by the one-shot ignoreDismiss flag. Update-now does not close the dialog itself; it hands the
 * dialog to the listener.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;
import com.drabefen.fmctv.fsutils.UpdateManager;
import com.wbtech.ums.UmsAgent;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {

    private Context context;

    private Button laterButton;
    private Button updateNowButton;
    private Button cancelButton;

    private TextView titleText;
    private TextView descText;

    private UpdateListener listener;

    private UpdateManager.UpdateCallback callback;

    private boolean laterVisible;
    private boolean ignoreDismiss;


    public interface UpdateListener {
        void onUpdateNow(UpdateDialog dialog);
    }

    public UpdateDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_update);
        this.context = context;
        initViews();
        initListeners();
        initValues();
    }

    public UpdateDialog setTitle(String title) {
        // A null or empty title becomes empty text.
        titleText.setText(TextUtils.isEmpty(title) ? "" : title);
        return this;
    }

    /**
     * Exactly one of the later and cancel buttons ends up visible, and laterVisible also sets the
     * flag reported to the callback. Until this is called, both buttons keep their layout
     * visibility and laterVisible stays false.
     */
    public UpdateDialog setLaterVisible(boolean laterVisible) {
        this.laterVisible = laterVisible;
        laterButton.setVisibility(laterVisible ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(laterVisible ? View.GONE : View.VISIBLE);
        return this;
    }

    @Override
    protected void initViews() {
        laterButton = findViewById(R.id.btn_update_later);
        updateNowButton = findViewById(R.id.btn_update_now);
        cancelButton = findViewById(R.id.btn_cancel_update);
        titleText = findViewById(R.id.tv_title);
        descText = findViewById(R.id.tv_desc);
    }

    public void setCallback(UpdateManager.UpdateCallback callback) {
        this.callback = callback;
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    public UpdateDialog setDesc(String desc) {
        descText.setText(TextUtils.isEmpty(desc) ? "" : desc);
        return this;
    }

    @Override
    protected void initListeners() {
        laterButton.setFocusable(true);
        laterButton.setFocusableInTouchMode(true);
        // The later button takes focus at construction, so key navigation starts there.
        laterButton.requestFocus();

    }

    @Override
    protected void initValues() {
        laterButton.setOnClickListener(this);
        updateNowButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        // With the later button shown, the callback gets canContinueAfterDismiss(true, 0); with
        // cancel shown, it gets (false, 0). The first dismiss after an update-now press skips the
        // callback.
        if (callback != null && !ignoreDismiss) {
            if(laterVisible)
                callback.canContinueAfterDismiss(true, 0);
            else
                callback.canContinueAfterDismiss(false, 0);
        }
        // The flag is reset on every dismiss, so only the single dismiss following update-now is
        // silenced.
        ignoreDismiss = false;
        super.dismiss();
    }

    public void showDialog() {
        super.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update_now) {
            // This is set before the listener runs, so a dismiss made by the listener, or the next
            // dismiss from anywhere, does not reach the callback.
            ignoreDismiss = true;
            UmsAgent.onEvent(context, "update_update_im");
            if (listener != null) {
                listener.onUpdateNow(this);
            }
        } else if (id == R.id.btn_update_later || id == R.id.btn_cancel_update) {
            UmsAgent.onEvent(context, "update_update_later");
            // Both buttons go through the overridden dismiss, so the callback learns which choice
            // was offered.
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
