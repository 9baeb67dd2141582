/*
 * Post-registration screen with one start button that asks AutoLoginRedirect to redirect to login.
 * The activity serves as the model's RedirectView, so the model launches intents and closes this
 * screen through joinActivity and finishSelf. initValues must create the model before any click or
 * key event, since both use it.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.model.AutoLoginRedirect;
import com.drabefen.fmctv.model.AutoLoginRedirect.RedirectView;

public class RegSuccessActivity extends BaseActivity implements View.OnClickListener,
        RedirectView {

    private AutoLoginRedirect regSuccessModel;
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_success);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        startButton = (Button) findViewById(R.id.start_button);
    }

    @Override
    protected void initValues() {
        // The activity is passed in both constructor positions, as itself and as the RedirectView
        // callback.
        regSuccessModel = new AutoLoginRedirect(this, this);
    }

    @Override
    protected void initListeners() {
        startButton.setOnClickListener(noDoubleClickListener);
    }

    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {

        @Override
        protected void onNoRepeatClick(View view) {
            switch (view.getId()) {
                case R.id.start_button:
                    regSuccessModel.redirectToLogin();
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press goes to the model, whose return value decides whether the event is
        // consumed; super.onKeyDown is not called here.
        return regSuccessModel.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void joinActivity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void finishSelf() {
        finish();
    }
}
