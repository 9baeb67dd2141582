/*
 * Shows the room stored in RoomInfoManager and enters it through the shared HstStartRoomManager
 * singleton. enter shows a loading dialog and asks the manager to join the room. Callbacks on
 * MyStartRoomListener then drive the UI: progress states rewrite the dialog text, a password
 * request opens an input prompt, and a result of 0 opens MeetingActivity while other codes show an
 * error toast. The listener is registered in initListeners and cleared in onPause when the screen
 * is finishing. The init order matters: initValues writes into views from initViews, and
 * initListeners needs roomManager and loadingDialog from initValues.
 */
package com.drabefen.fmctv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.fsutils.ProgressStrings;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.model.MeetingRoomInfo;
import com.drabefen.fmctv.model.RoomInfoManager;
import com.drabefen.fmctv.view.LoadingDialog;
import com.drabefen.manager.meeting.HstStartRoomManager;

public class MeetInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView nameTextView;
    private TextView idTextView;

    private Button mEnterButton;
    private Button mBackButton;

    private LoadingDialog loadingDialog;
    private HstStartRoomManager roomManager;
    private MeetingRoomInfo meetingRoomInfo;
    /**
     * The last state reported through onState. It starts at 0.
     */
    private int mEnterState = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meetinfo);

        initViews();

        initValues();

        initListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen. Focusable in touch mode lets the back button keep
        // focus even after touch input.
        mBackButton.setFocusable(true);
        mBackButton.setFocusableInTouchMode(true);
        mBackButton.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for good: the shared manager lets go of this screen's listener before the
        // screen below sets its own in onResume.
        if (isFinishing()) {
            roomManager.setStartRoomListener(null);
        }
    }

    @Override
    protected void initViews() {

        mBackButton = (Button) findViewById(R.id.btn_back);
        mEnterButton = (Button) findViewById(R.id.btn_enter);
        nameTextView = (TextView) findViewById(R.id.create_name_value_textview);
        idTextView = (TextView) findViewById(R.id.create_id_value_textview);
    }

    @Override
    protected void initValues() {

        roomManager = HstStartRoomManager.getInstance();
        // Enters with the platform account the login screen keeps.
        roomManager.setLoginParam(AppSettings.getLoginUsername(this), AppSettings.getLoginPassword(this));
        loadingDialog = new LoadingDialog(this);
        meetingRoomInfo = RoomInfoManager.getInstance().getRoomInfo();

        if (null != meetingRoomInfo) {
            // The + "" turns a null name into the text "null" rather than passing null to setText.
            nameTextView.setText((meetingRoomInfo.getRoomName()) + "");
            idTextView.setText((meetingRoomInfo.getRoomId()) + "");
        }
    }

    @Override
    protected void initListeners() {

        mBackButton.setOnClickListener(this);
        mEnterButton.setOnClickListener(this);
        roomManager.setStartRoomListener(new MyStartRoomListener());
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back and Escape are always consumed, so the dialog never closes by default
                // handling. It is dismissed and the entry cancelled only while the last state is
                // below 5: state 3 cancels, and state 5 leaves the dialog up.
                boolean isConsume = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        isConsume = true;
                        if (mEnterState < 5) {
                            loadingDialog.dismiss();
                            roomManager.cancel();
                        }
                        break;
                    default:
                        break;
                }

                return isConsume;
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_enter:
                enter();
                break;
            default:
                break;
        }
    }


    /**
     * Does nothing when meetingRoomInfo is null.
     */
    public void enter() {
        if (null == meetingRoomInfo) {
            return;
        }
        loadingDialog.show();
        // The outcome comes back asynchronously through MyStartRoomListener, not as a return
        // value.
        roomManager.enterRoom(meetingRoomInfo.getRoomId());
    }

    private class MyStartRoomListener implements HstStartRoomManager.StartRoomListener {

        @Override
        public void inputRoomPassword(boolean password) {
            // The loading dialog is hidden so the prompt is visible. It reappears only when a
            // non-empty password is submitted. An empty submit or Cancel leaves no dialog and no
            // pending request.
            loadingDialog.dismiss();
            final EditText editText = new EditText(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(MeetInfoActivity.this);
            builder.setTitle("请输入");
            builder.setView(editText);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String inputString = editText.getText().toString();
                    if (inputString != null && !inputString.equals("")) {

                        roomManager.enterRoomByPassword(inputString);
                        loadingDialog.show();
                    }
                }
            });

            builder.setNegativeButton("取消", null);
            builder.show();
        }

        @Override
        public void onActionResult(int errorCode) {

            loadingDialog.dismiss();

            // 0 is success. Finishing here means Back from the meeting screen does not return to
            // this one.
            if (errorCode == 0) {
                Intent intent = new Intent(getApplicationContext(), MeetingActivity.class);
                startActivity(intent);
                finish();
            } else {
                ToastUtils.showToast(MeetInfoActivity.this, ErrorMessages.getErrorMessage(
                        MeetInfoActivity.this, errorCode));
            }
        }

        @Override
        public void onState(int state) {
            // The state is stored even while the dialog is hidden, so the Back-key check above
            // always sees the latest value.
            mEnterState = state;
            if (loadingDialog.isShowing()) {
                loadingDialog.setMessage(ProgressStrings.getProgressText(MeetInfoActivity.this,
                        state));
            }
        }

        @Override
        public void onSessionClose() {
            // Unlike onActionResult, this neither finishes nor opens the meeting. The user stays
            // here and can press enter again.
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.roomlist_timeout_prompt));
            loadingDialog.dismiss();
        }

        public void OnCancel() {
        }


    }
}
