/*
 * Shows a one-button dialog that reports the progress and outcome of a log export. The constructor
 * binds the three views and renders the initial state. Callers then push new states through
 * setState or setStateAndReason, and each call redraws the image, message and button label through
 * updateView. State 0 draws an animated loading image, state 1 a success image, and state 2 an
 * error image whose message depends on the stored fail reason. The button's action is supplied by
 * the caller through setSubmitListener.
 */
package com.drabefen.fmctv.dialog;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.base.BaseDialog;
import com.drabefen.fmctv.util.ToastUtils;

public class ExportLogDialog extends BaseDialog {

    private TextView messageView;
    private ImageView topImageView;
    private Button submitButton;

    /**
     * Read by updateView to pick what to draw. It starts at 0, so the first render from the
     * constructor shows the loading animation.
     */
    private volatile int state = 0;
    /**
     * Only consulted while state is 2. setState always passes 0 here, which falls to the generic
     * failure text.
     */
    private int failReason = 0;

    public ExportLogDialog(Context context) {
        super(context, R.style.dialog_global_style_dim);
        setContentView(R.layout.dialog_ok);
        // Touches outside the window do not cancel the dialog.
        setCanceledOnTouchOutside(false);
        initViews();
        initListeners();
        initValues();
    }

    @Override
    protected void initViews() {
        messageView = (TextView) findViewById(R.id.ok_message_textview);
        topImageView = (ImageView) findViewById(R.id.ok_top_imageview);
        submitButton = (Button) findViewById(R.id.ok_submit_button);
    }

    @Override
    protected void initListeners() {
        // Renders the initial state here, which relies on initViews having bound the views first,
        // as the constructor's call order ensures.
        updateView();
    }

    @Override
    protected void initValues() {

    }

    public void setSubmitListener(View.OnClickListener listener) {
        submitButton.setOnClickListener(listener);
    }

    public void setState(int state) {
        this.setStateAndReason(state, 0);
    }

    /**
     * Stores the state and reason, then redraws. Any non-zero state clears the loading animation.
     * A value other than 0, 1 or 2 still clears it but leaves the texts and image as they were,
     * because updateView has no branch for it.
     */
    public void setStateAndReason(int state, int reason) {
        this.state = state;
        if (state != 0) {
            topImageView.clearAnimation();
        }
        // 保存错误原因
        failReason = reason;
        updateView();
    }

    private void updateView() {
        switch (state) {
            case 0:
                submitButton.setText(R.string.global_no);
                topImageView.setImageResource(R.drawable.global_loading);
                // Loaded from the application context and given a linear interpolator so the
                // animation runs at a constant rate.
                Animation animation = AnimationUtils.loadAnimation(HstApplication.getContext(), R.anim.global_loading_anim);
                animation.setInterpolator(new LinearInterpolator());
                topImageView.startAnimation(animation);
                messageView.setText(R.string.check_out_log);

                break;

            case 1:
                submitButton.setText(R.string.global_yes);
                topImageView.setImageResource(R.drawable.dialog_top_image_ok);
                messageView.setText(R.string.export_log_success);
                break;

            case 2:
                submitButton.setText(R.string.global_yes);

                topImageView.setImageResource(R.drawable.dialog_top_image_error);

                // Reasons 1, 2, 4, 5 and 6 each pick a text, and 4 and 6 share the same one.
                // Reason 0, reason 3 and any other value fall to the default failure text.
                switch (failReason) {
                    case 1:
                        messageView.setText(R.string.export_log_fail_reason_unmounted);
                        break;

                    case 2:
                        messageView.setText(R.string.dialog_error_connect_usb);
                        break;

                    case 4:
                        messageView.setText(R.string.export_log_fail_reason);
                        // On API 23 and later, reason 4 also shows a short toast with the media
                        // storage export error text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ToastUtils.showShort(context, context.getString(R.string.usb_export_error_media_storage));
                        }
                        break;

                    case 5:
                        messageView.setText(R.string.export_log_fail_reason_no_enough_space);
                        break;

                    case 6:
                        messageView.setText(R.string.export_log_fail_reason);
                        break;

                    default:
                        messageView.setText(R.string.export_log_fail);
                        break;
                }
                break;

            default:
                break;
        }
    }
}
