/*
 * Confirmation dialog for deleting one meeting. The constructor inflates the layout, looks up the
 * tip text and the two buttons, fills the tip with the meeting name and sends both button clicks
 * to onClick. On confirm it deletes through the given MeetingInfoModel, and either button closes
 * the dialog.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;
import com.drabefen.fmctv.model.MeetingInfoModel;

/**
 * 删除会议的Dialog
 * 
 * 
 */
public class DeleteMeetingDialog extends BaseDialog implements
		View.OnClickListener {

	private String meetingName;
	private MeetingInfoModel meeting;
	private TextView tipView;
	private Button cancelButton;
	private Button sureButton;

	/**
	 * 构建删除会议的Dialog
	 * @param context
	 * @param meetingName
	 * @param meeting
	 */
	public DeleteMeetingDialog(Context context, String meetingName,
			MeetingInfoModel meeting) {
		super(context);
		// Must run before initViews, because findViewById finds the views only once the layout is
		// set.
		setContentView(R.layout.dialog_delete_meeting);
		this.meetingName = meetingName;
		this.meeting = meeting;
		initViews();
		initValues();
		initListeners();
	}

	@Override
	protected void initViews() {

		tipView = (TextView) findViewById(R.id.delete_tip_textview);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		sureButton = (Button) findViewById(R.id.sure_button);

	}

	/**
	 * 设置删除会议的提示
	 * 
	 * @param str
	 */
	public void setTipText(String str) {
        // Puts the name in place of each xxxx placeholder in the tip string; e.g. a name Weekly
        // turns every xxxx into Weekly.
        tipView.setText(getContext().getString(R.string.dialog_delete_meeting_delete_tip).replace("xxxx", str));
	}

	@Override
	protected void initListeners() {

		cancelButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
	}

	@Override
	protected void initValues() {
		setTipText(meetingName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:

			break;

		case R.id.sure_button:
			meeting.deleteMeeting();
			break;

		default:
			// Clicks from any other view return here without dismissing the dialog.
			return;
		}

		dismiss();

	}

	@Override
	public void show() {
		super.show();

		// Requested after super.show so that the confirm button, not cancel, holds the initial
		// focus.
		sureButton.requestFocus();
	}
}
