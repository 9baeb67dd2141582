/*
 * Asks the user how to leave a meeting: cancel, leave, or, for the chair, close the room through
 * MeetingModel. Each show() sets the title and decides whether the close button is visible from
 * the local user's chair status. All three buttons share one NoRepeatClickListener that dispatches
 * on the view id, so repeated taps on the same button within a second are dropped.
 */
package com.drabefen.fmctv.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.base.BaseDialog;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.util.NetUtils;

public class QuitRoomDialog extends BaseDialog {

    private Button quitButton;
    private Button cancelButton;
    private Button finishButton;
    private TextView titleText;

    @Override
    protected void initViews() {
        titleText = (TextView) findViewById(R.id.quit_room_title_textview);
        finishButton = (Button) findViewById(R.id.quit_room_finish_button);
        quitButton = (Button) findViewById(R.id.quit_room_quit_button);
        cancelButton = (Button) findViewById(R.id.quit_room_cancel_button);
    }

    @Override
    protected void initListeners() {

    }

    private NoRepeatClickListener clickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.quit_room_cancel_button:
                    dismiss();
                    break;
                case R.id.quit_room_finish_button:
                    // Closing the room requires a network connection; without one a toast appears
                    // and the dialog stays open.
                    if (!NetUtils.isNetworkAvailable()) {
                        ToastUtils.showShort(context,
                                context.getString(R.string.global_network_disable));
                        return;
                    }
                    dismiss();
                    MeetingModel.getInstance().closeRoom();
                    break;
                case R.id.quit_room_quit_button:
                    // The context is cast to MeetingActivity, so this dialog must be created with
                    // one; otherwise this branch throws ClassCastException.
                    dismiss();
                    ((MeetingActivity)context).finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initValues() {
        finishButton.setOnClickListener(clickListener);
        quitButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    public QuitRoomDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_quit_room);
        initViews();
        initListeners();
        initValues();
    }

    @Override
    public void show() {
        super.show();
        BaseUser selfUser = UserModel.getInstance().getLocalUser();
        // A missing local user is treated as not being the chair; GONE also removes the close
        // button's space from the layout.
        if (selfUser != null && selfUser.isChair()) {
            titleText.setText(getContext().getString(R.string.out_room_title_finish));
            finishButton.setVisibility(View.VISIBLE);
        }
        else {
            titleText.setText(getContext().getString(R.string.out_room_title_quit));
            finishButton.setVisibility(View.GONE);
        }
        // Gives default focus to cancel, so a D-pad confirm press without any navigation only
        // closes the dialog.
        cancelButton.requestFocus();
    }
}
