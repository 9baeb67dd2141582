/*
 * A loading indicator that cannot be cancelled by the user, with a spinning image and an optional
 * one-line tip. Back presses and outside touches are ignored, so only code can close it through
 * dismiss, which swallows any exception. show() does nothing while the dialog is already showing;
 * otherwise it restarts the rotation and counts the show.
 */
package com.drabefen.fmctv.dialog;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.base.BaseDialog;

public class LoadingDialog extends BaseDialog {

    private TextView tipsText;
    private ImageView loadingImage;
    private int showCount = 0;   // 控制showCount累记的上限为 Integer最大值

    @Override
    protected void initViews() {
        loadingImage = (ImageView) findViewById(R.id.loading_imageview);
        tipsText = (TextView) findViewById(R.id.loading_tips_textview);
    }

    public void setTips(String text) {
        // Forces the tip onto a single line, whatever the length of the text.
        tipsText.setSingleLine();
        tipsText.setText(text);
    }

    @Override
    protected void initListeners() {
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initValues() {

    }

    @Override
    public void dismiss() {
        try {
            // Any exception thrown while closing is printed and ignored, so callers can dismiss
            // without guarding.
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        //屏蔽loading后退键
    }

    public LoadingDialog(Context context) {
        super(context);
        setWrapContentSize();
        setContentView(R.layout.dialog_loading);
        initViews();
        initListeners();
        initValues();
    }

    /**
     * Unlike the one-argument constructor, this one does not call setWrapContentSize, so the
     * window keeps the size set by the style; it then sets the tip.
     */
    public LoadingDialog(Context context, String tips) {
        super(context);
        setContentView(R.layout.dialog_loading);
        initViews();
        initValues();
        initListeners();
        setTips(tips);
    }

    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        // A fresh animation is loaded from the application context on each show, which restarts
        // the rotation from the beginning.
        Animation loadingAnimation = AnimationUtils.loadAnimation(HstApplication.getContext(),
                R.anim.global_loading_anim);
        LinearInterpolator lin = new LinearInterpolator();        //创建变换器，匀速旋转
        loadingAnimation.setInterpolator(lin);
        loadingImage.startAnimation(loadingAnimation);

        // Capped so that showCount stops at Integer.MAX_VALUE and never wraps to a negative value.
        if (showCount < Integer.MAX_VALUE) {
            showCount++;
        }
        super.show();
    }

}
