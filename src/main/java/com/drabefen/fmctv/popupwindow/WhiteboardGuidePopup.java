/*
 * Draws a full-screen overlay with guide images and hint text for the whiteboard tools, placed
 * relative to an anchor view. The constructor inflates the layout, then posts a layout pass that
 * reads the anchor's window position and the hint views' measured heights. show places the overlay
 * over the activity's decor view, and clicking the end button dismisses it.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabefen.fmctv.R;

/**
 * 会议界面内的白板分享引导提示
 */
public class WhiteboardGuidePopup extends PopupWindow implements View.OnClickListener {

    /* 擦除提示指示图 */
    private ImageView eraseImage;
    /* 退出标记提示指示图 */
    private ImageView outMarkImage;
    /* 擦除提示文字 */
    private TextView eraseText;
    /* 白板标记提示文字 */
    private TextView markText;
    /* 退出标记提示文字 */
    private TextView outMarkText;
    /* 结束引导按钮 */
    private Button endButton;

    /**
     * Reused buffer for the anchor's x and y coordinates in the window.
     */
    private int[] windowLocation = new int[2];

    private Activity activity;
    private View anchorView;

    public WhiteboardGuidePopup(Activity context, View anchorView) {
        this.activity = context;
        this.anchorView = anchorView;

        setFullscreenSize();

        initViews();
        bindEndButton();
    }

    private void setFullscreenSize() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.popupwindow_wb_guide, null);
        setContentView(contentView);

        outMarkImage = contentView.findViewById(R.id.wb_guide_out_mark_image);
        eraseImage = contentView.findViewById(R.id.wb_guide_erase_image);
        outMarkText = contentView.findViewById(R.id.wb_guide_out_mark_text);
        markText = contentView.findViewById(R.id.wb_guide_mark_text);
        eraseText = contentView.findViewById(R.id.wb_guide_erase_text);
        endButton = contentView.findViewById(R.id.wb_guide_end_btn);
    }

    private void bindEndButton() {
        endButton.setOnClickListener(this);
        // Posted so it runs after layout, when getHeight returns measured sizes rather than 0.
        endButton.post(new Runnable() {
            @Override
            public void run() {
                layoutGuideViews();
            }
        });
    }

    private void layoutGuideViews() {
        int shareButtonSpace = (int) (this.activity.getResources().getDimension(R.dimen.share_button_space));
        int buttonWidth = (int) (this.activity.getResources().getDimension(R.dimen.wb_button_width));

        RelativeLayout.LayoutParams params;
        anchorView.getLocationInWindow(windowLocation);

        params = (RelativeLayout.LayoutParams) outMarkImage.getLayoutParams();
        params.leftMargin = windowLocation[0];
        // The bottom of the exit-mark image lines up with the anchor's y plus one button width,
        // and the exit text sits directly above that image.
        params.topMargin = windowLocation[1] + buttonWidth - outMarkImage.getHeight();
        outMarkImage.setLayoutParams(params);
        int outMarkImageTop = params.topMargin;

        params = (RelativeLayout.LayoutParams) outMarkText.getLayoutParams();
        params.topMargin = outMarkImageTop - outMarkText.getHeight();
        outMarkText.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) markText.getLayoutParams();
        // Centres the mark text on the second button. Example: anchor y 100, button width 80 and
        // spacing 20 give a centre of 240, minus half the text height.
        params.topMargin = windowLocation[1] + buttonWidth * 3 / 2 + shareButtonSpace - markText.getHeight() / 2;
        markText.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) eraseText.getLayoutParams();
        // Places the erase text below the erase image, measured from the third button's top at y
        // plus twice the sum of width and spacing.
        params.topMargin = windowLocation[1] + (buttonWidth + shareButtonSpace) * 2 + eraseImage.getHeight();
        eraseText.setLayoutParams(params);
    }

    public void show() {
        // Covers the whole window from its top-left corner.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.START | Gravity.TOP, 0, 0);
    }

    @Override
    public void onClick(View v) {
        /* 关闭白板分享提示引导操作界面 */
        dismiss();
    }
}
