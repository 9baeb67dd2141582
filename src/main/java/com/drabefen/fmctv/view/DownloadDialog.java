/*
 * Non-cancelable dialog that shows download progress as a bar and a percentage caption, with a
 * cancel button that only reports the click to a registered listener. The constructor sets the
 * layout before the views are looked up, because initViews finds them in that layout, and then
 * wires the button in initValues. Closing the dialog on cancel is left to the listener, which
 * receives the dialog itself.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;

public class DownloadDialog extends BaseDialog implements View.OnClickListener {

    private ProgressBar progressBar;
    private TextView tipText;
    private Button cancelButton;

    private Context context;

    private CancelListener cancelListener;

    public interface CancelListener {
        void onCancel(DownloadDialog dialog);
    }

    public DownloadDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_download);
        this.context = context;
        // Back presses and outside touches don't close it, so the user's way out is the cancel
        // button path to the listener.
        setCancelable(false);
        initViews();
        initListeners();
        initValues();
    }

    @Override
    protected void initViews() {
        tipText = findViewById(R.id.tv_download_tip);
        cancelButton = findViewById(R.id.btn_cancel_down);
        progressBar = findViewById(R.id.pb_download);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initValues() {
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_down:
                // Without a listener, the click does nothing and the dialog stays open.
                if (cancelListener != null) {
                    cancelListener.onCancel(this);
                }
                break;
        }
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The caption is the download_tip string followed by the number and a percent sign, so 42
        // gives the tip text then "42%". No range check is applied to progress.
        tipText.setText(context.getString(R.string.download_tip) + progress + "%");
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setTipText(String tip) {
        // Null becomes empty text before it reaches the TextView.
        if (tip == null)
            tip = "";
        tipText.setText(tip);
    }
}
