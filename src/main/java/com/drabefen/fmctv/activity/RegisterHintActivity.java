/*
 * Shows a registration hint screen in one of two states, chosen by the boolean "status" intent
 * extra, and handles its single button. onCreate finds the views, then initValues picks the texts
 * and image, then initListeners attaches the click listener. The listener reads back the button
 * label that initValues set to decide whether to open RegisterActivity before closing. Resume and
 * pause are reported to UmsAgent.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.wbtech.ums.UmsAgent;

public class RegisterHintActivity extends BaseActivity {
    private Button registerhintSubmitButton;
    private ImageView registerhintPromptImageview;
    private TextView registerhintTitleTextview;
    private TextView registerhintContentTextview;
    /**
     * Only clicks on the submit button do anything; other view ids fall through to default. Clicks
     * arrive through onNoRepeatClick of NoRepeatClickListener.
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.registerhint_submit_button:
                    // The branch is chosen by the label, not by the extra. Only the "before" label
                    // (status false or absent) logs signup_i_got_it and opens RegisterActivity;
                    // the "after" label just closes the screen.
                    if (registerhintSubmitButton.getText().toString().equals(getString(R.string.registerhint_before_submit))) {

                        UmsAgent.onEvent(RegisterHintActivity.this, "signup_i_got_it");
                        Intent intent = new Intent(RegisterHintActivity.this, RegisterActivity.class);
                        startActivity(intent);

                    }
                    // Runs in both cases, so this screen never stays beneath the registration
                    // screen it opened.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_hint);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        registerhintTitleTextview = (TextView) findViewById(R.id.registerhint_title_textview);
        registerhintPromptImageview = (ImageView) findViewById(R.id.registerhint_prompt_imageview);
        registerhintContentTextview = (TextView) findViewById(R.id.registerhint_content_textview);
        registerhintSubmitButton = (Button) findViewById(R.id.registerhint_submit_button);
    }

    @Override
    protected void initValues() {
        // A missing extra defaults to false, so the "before" texts, image and button label are
        // shown.
        if (!getIntent().getBooleanExtra("status", false)) {
            registerhintTitleTextview.setText(getString(R.string.registerhint_before_title));
            registerhintPromptImageview.setImageResource(R.drawable.registerhint_before_imageview);
            registerhintContentTextview.setText(getString(R.string.registerhint_before_text));
            registerhintSubmitButton.setText(getString(R.string.registerhint_before_submit));
        } else {
            registerhintTitleTextview.setText(getString(R.string.registerhint_after_title));
            registerhintPromptImageview.setImageResource(R.drawable.registerhint_after_imageview);
            registerhintContentTextview.setText(getString(R.string.registerhint_after_text));
            registerhintSubmitButton.setText(getString(R.string.registerhint_after_submit));
        }
    }

    @Override
    protected void initListeners() {
        // Attached after initValues because the listener compares against the button text that
        // initValues sets.
        registerhintSubmitButton.setOnClickListener(noDoubleClickListener);
    }

    @Override
	protected void onResume()
	{
		super.onResume();
		UmsAgent.onResume(this);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }
}
