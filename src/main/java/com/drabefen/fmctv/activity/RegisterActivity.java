/*
 * Registers a user with a phone number and password. A verify button requests a code and starts a
 * 60-second countdown that keeps it disabled. Text changes re-evaluate both buttons from the field
 * lengths and the countdown state. Server replies arrive in onSuccess and onFailure and are told
 * apart by the request URL. On successful registration the credentials are saved, a local
 * broadcast is sent and RegSuccessActivity replaces this screen. The protocol button opens
 * PactActivity with no action, which shows the registration agreement.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.wbtech.ums.UmsAgent;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements TextWatcher, BaseHttpRequest.HttpResult {

    /**
     * Countdown length in seconds, with one tick per second.
     */
    private static final int TIMEOUT = 60;

    private EditText registerPhoneEdittext;
    private EditText registerPasswordEdittext;

    private Button registerVerifyButton;
    private Button registerSubmitButton;
    private Button registerProtocolButton;

    /**
     * The running countdown, or null once stopTimer has cancelled it.
     */
    private Timer timer;
    /**
     * Seconds left in the countdown; 0 or below means no countdown is running. afterTextChanged
     * reads it to keep the verify button off during a countdown.
     */
    private int timecount = 0;

    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        registerPhoneEdittext = (EditText) findViewById(R.id.register_phone_edittext);
        registerPasswordEdittext = (EditText) findViewById(R.id.register_password_edittext);
        registerVerifyButton = (Button) findViewById(R.id.register_verify_button);
        registerSubmitButton = (Button) findViewById(R.id.register_submit_button);
        registerProtocolButton = (Button) findViewById(R.id.register_protocol_button);
    }

    @Override
    protected void initValues() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        httpRequest = new HttpRequest();

    }

    @Override
    protected void initListeners() {
        registerVerifyButton.setOnClickListener(noDoubleClickListener);
        registerSubmitButton.setOnClickListener(noDoubleClickListener);
        registerProtocolButton.setOnClickListener(noDoubleClickListener);
        registerPhoneEdittext.addTextChangedListener(this);
        registerPasswordEdittext.addTextChangedListener(this);
        registerPhoneEdittext.setOnFocusChangeListener(focusChangeListener);
        registerPasswordEdittext.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Enabled and focusable are set together, so a disabled button also cannot take focus.
     */
    private void setRegisterVerifyButtonEnabled(boolean enabled) {
        registerVerifyButton.setEnabled(enabled);
        registerVerifyButton.setFocusable(enabled);
    }

    /**
     * The first tick comes after one second and repeats each second. Each tick hops to the UI
     * thread before touching timecount and the button. From 60 the label reads "(59)" after one
     * second. At 0 the timer cancels itself and restores the plain label and the enabled state.
     */
    private Timer startTimer() {
        timecount = TIMEOUT;
        final Timer passwordTimer = new Timer();
        passwordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timecount--;
                        if (timecount <= 0) {
                            passwordTimer.cancel();
                            setRegisterVerifyButtonEnabled(true);
                            registerVerifyButton.setText(getString(R.string.register_verify_text));
                        } else {
                            registerVerifyButton.setText(getString(R.string.register_verify_text)
                                    +"("+ timecount + ")");
                        }
                    }
                });
            }
        }, 1000, 1000);
        return passwordTimer;
    }

    /**
     * Zeroing timecount lets afterTextChanged enable the verify button again. Used on destroy and
     * when a code request fails.
     */
    private void stopTimer() {
        timecount = 0;
        setRegisterVerifyButtonEnabled(true);
        registerVerifyButton.setText(getString(R.string.register_verify_text));
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending ticks so they stop updating the button after destroy.
        stopTimer();
    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean b) {
            // On gaining or losing focus, either field moves its cursor to the end of its text;
            // the focus flag is not checked.
            EditText editText = null;
            switch (view.getId()) {
                case R.id.register_phone_edittext:
                    editText = registerPhoneEdittext;
                    editText.setSelection(registerPhoneEdittext.getText().toString().length());
                    break;
                case R.id.register_password_edittext:
                    editText = registerPasswordEdittext;
                    editText.setSelection(registerPasswordEdittext.getText().toString().length());
                    break;
                default:
                    break;
            }
        }
    };

    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {

        @Override
        protected void onNoRepeatClick(View view) {
            switch (view.getId()) {
                case R.id.register_verify_button:
                    UmsAgent.onEvent(RegisterActivity.this, "signup_get_password");
                    String phoneNumVerify = registerPhoneEdittext.getText().toString();
                    // The button is disabled and the countdown started before the request is sent,
                    // so a second request cannot be made during the countdown.
                    setRegisterVerifyButtonEnabled(false);
                    timer = startTimer();
                    httpRequest.getVerifyCode(RegisterActivity.this, phoneNumVerify,
                            "password");
                    break;
                case R.id.register_submit_button:
                    UmsAgent.onEvent(RegisterActivity.this, "sign_up");
                    String phoneNumSubmit = registerPhoneEdittext.getText().toString();
                    String password = registerPasswordEdittext.getText().toString();
                    // The typed phone and password are sent as entered, with a fixed label string
                    // and null as the last argument.
                    httpRequest.registerMobile(RegisterActivity.this, phoneNumSubmit,
                            password, "TV自注册", null);
                    break;
                case R.id.register_protocol_button:
                    UmsAgent.onEvent(RegisterActivity.this, "signup_agreement");
                    Intent pactIntent = new Intent(RegisterActivity.this, PactActivity.class);
                    startActivity(pactIntent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmsAgent.onResume(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires for edits in either field. Verify needs at least 6 phone characters and no running
        // countdown, so typing "123456" mid-countdown keeps it disabled. Submit needs at least 6
        // characters in both fields.
        boolean isVerifyAble = registerPhoneEdittext.getText().toString().length() >= 6
                && timecount <= 0;
        setRegisterVerifyButtonEnabled(isVerifyAble);
        boolean isEnabled = registerPhoneEdittext.getText().toString().length() >= 6
                && registerPasswordEdittext.getText().toString().length() >= 6;
        registerSubmitButton.setEnabled(isEnabled);
        registerSubmitButton.setFocusable(isEnabled);
    }

    @Override
    public void onSuccess(String url, String result) {
        // Only the "/open/users/v2" reply counts as a completed registration. Any other success,
        // such as the verify-code request, shows the register_password_prompt toast instead.
        if (url.contains("/open/users/v2")) {
            UmsAgent.onEvent(this, "sign_up_ok");
            // The typed credentials are stored as the login pair that PremeetingActivity checks
            // for auto-login when shouldCheckUpdate is false.
            AppSettings.setLoginUsername(this, registerPhoneEdittext.getText().toString());
            AppSettings.setLoginPassword(this, registerPasswordEdittext.getText().toString());
            // Sent through LocalBroadcastManager, so only receivers in this process see it.
            Intent intent = new Intent("ACTION_REGISTER_SUCCESSFUL");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            startActivity(new Intent(this, RegSuccessActivity.class));
            // Finishing removes the form from the back stack, so leaving the success screen does
            // not return to it.
            finish();
        } else {
            ToastUtils.showShort(this, R.string.register_password_prompt);
        }
    }

    /**
     * Gson target for a JSON error body; only its verifyCodeMsg field is used.
     */
    private class ErrorInfo {
        private String verifyCodeMsg;
    }

    @Override
    public void onFailure(String requestUrl, int errorCode, String errorMsg) {
        // On a network error a pending verify-code countdown is reset and a generic toast is
        // shown. On a verify-code server error the countdown is reset and the raw message shown.
        // Other errors first try to parse the message as JSON and show its verifyCodeMsg. A
        // message without that field, or one that is not JSON and makes Gson throw, falls through
        // to showing the raw errorMsg.
        if (errorCode == BaseHttpRequest.ERROR_NET) {
            if (requestUrl.contains("/open/smsservice/getverifycode")) {
                stopTimer();
            }
            ToastUtils.showShort(this, R.string.global_network_disable);
        } else {
            if (requestUrl.contains("/open/smsservice/getverifycode")) {
                stopTimer();
            } else {
                try {
                    Gson gson = new Gson();
                    ErrorInfo errorInfo = gson.fromJson(errorMsg, ErrorInfo.class);
                    if (errorInfo != null && errorInfo.verifyCodeMsg != null) {
                        ToastUtils.showShort(this, errorInfo.verifyCodeMsg);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ToastUtils.showShort(this, errorMsg);
        }
    }
}
