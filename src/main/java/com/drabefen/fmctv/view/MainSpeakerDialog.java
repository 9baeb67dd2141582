/*
 * Reuses the generic OK/cancel dialog layout to ask whether to apply as main speaker. The caller
 * supplies the message through setMessageRes. Only the OK button sends the request through the
 * UserModel singleton, and both buttons close the dialog.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;
import com.drabefen.manager.model.UserModel;

public class MainSpeakerDialog extends BaseDialog implements View.OnClickListener {

	private TextView messageView;
	private Button okButton;
	private Button cancelButton;

	/**
	 * 构造函数
	 * @param context
	 */
	public MainSpeakerDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_ok_cancel);

		initViews();
		initValues();
		initListeners();
	}

	@Override
	protected void initViews() {

		messageView = (TextView) findViewById(R.id.okcancel_message_textview);
		okButton = (Button) findViewById(R.id.okcancel_ok_button);
		cancelButton = (Button) findViewById(R.id.okcancel_cancel_button);
	}

	@Override
	protected void initListeners() {

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	protected void initValues() {
		// Only the OK label changes here; the message text is supplied by setMessageRes.
		okButton.setText(context.getString(R.string.apply_main_speaker));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.okcancel_ok_button:
				// Dismisses before issuing the request, so the dialog is already closed whatever
				// the request does.
				dismiss();
				UserModel.getInstance().requestLocalMainSpeaker();
				break;

			case R.id.okcancel_cancel_button:
				dismiss();
				break;
		}
	}

	public void setMessageRes(int resId) {
		messageView.setText(resId);
	}
}
