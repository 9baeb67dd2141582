/*
 * A single-button message dialog. After construction, callers set the message (from a resource id
 * or a string), the top image, the button label and the click listener. The button has no listener
 * by default, so pressing it does nothing and does not close the dialog unless setSubmitListener
 * is called.
 */
package com.drabefen.fmctv.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;

public class OkDialog extends BaseDialog {

    private TextView messageText;
    private ImageView topImage;
    private Button submitButton;

    public OkDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_ok);
        // The setters below dereference the views found here, so they work only once the
        // constructor has finished.
        initViews();
        initListeners();
        initValues();
    }

    @Override
    protected void initViews() {
        messageText = (TextView) findViewById(R.id.ok_message_textview);
        topImage = (ImageView) findViewById(R.id.ok_top_imageview);
        submitButton = (Button) findViewById(R.id.ok_submit_button);
    }

    public void setMessage(int resId) {
        messageText.setText(resId);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setTopImage(Drawable drawable) {
        topImage.setImageDrawable(drawable);
    }

    public void setSubmitListener(View.OnClickListener listener) {
        submitButton.setOnClickListener(listener);
    }

    public void setSubmitText(String text) {
        submitButton.setText(text);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initValues() {
        
    }


}
