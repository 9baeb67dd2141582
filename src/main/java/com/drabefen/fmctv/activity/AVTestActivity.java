/*
 * Menu screen with two focusable rows: one opens the microphone test, the other opens the video
 * preview. onCreate inflates the layout and then calls initViews, initValues and initListeners in
 * that order, because the listeners are attached to views that initViews looks up. Clicking the
 * video row checks that a camera exists and then that camera permission is held. If permission is
 * missing, the click requests it with code 2001, and onRequestPermissionsResult opens the preview
 * once it is granted. Focus changes recolor a row's text and swap its arrow icon so the focused
 * row stands out.
 */
package com.drabefen.fmctv.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.model.CameraDeviceController;

public class AVTestActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * The row containers are the click and focus targets; the text and image views inside them are
     * only restyled when focus changes.
     */
    RelativeLayout micTestView, videoTestView;
    TextView micTestTextView, videoTestTextView;
    ImageView micTestImageView, videoTestImageView;

    @Override
    protected void initListeners() {
        micTestView.setOnClickListener(this);
        videoTestView.setOnClickListener(this);
        micTestView.setOnFocusChangeListener(this);
        videoTestView.setOnFocusChangeListener(this);
    }

    @Override
    protected void initValues() {

    }

    @Override
    protected void initViews() {
        micTestView = (RelativeLayout) findViewById(R.id.rl_mic_test);
        videoTestView = (RelativeLayout) findViewById(R.id.rl_video_test);
        micTestTextView = (TextView) findViewById(R.id.tv_audio_test);
        videoTestTextView = (TextView) findViewById(R.id.tv_video_test);
        micTestImageView = (ImageView) findViewById(R.id.iv_mic);
        videoTestImageView = (ImageView) findViewById(R.id.iv_video);
    }

    @Override
    public void onClick(View v) {
        // Stays null only on paths that return before startActivity: the default branch and the
        // two early returns in the video case. startActivity therefore always receives a real
        // intent.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_mic_test:
                intent = new Intent(this, MicEnergyActivity.class);
                break;
            case R.id.rl_video_test:
                // A missing camera is checked before permission. With no device, the camera
                // receiver's count is set to 0, a toast is shown, and no permission request is made.
                if (CameraDeviceController.getInstance().checkCameraEnable()) {
                    if (CameraDeviceController.isCameraGranted(this)) {
                        intent = new Intent(AVTestActivity.this, VideoPreviewActivity.class);
                    } else {
                        // Request code 2001 must match the check in onRequestPermissionsResult.
                        // Returning here skips startActivity; the preview opens later from the
                        // permission callback instead.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2001);
                        ToastUtils.showShort(this, getString(R.string.preview_camere_premission_fail));
                        return;
                    }

                } else {
                    HstApplication.getInstance().getCameraReceiver().setCameraCount(0);
                    ToastUtils.showShort(this, getString(R.string.meeting_video_test_no_camera));
                    return;
                }

                break;
            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avtest);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A focused row gets the darker text color and the focused arrow, and losing focus
        // restores white text and the normal arrow. Views with any other id are ignored.
        switch (v.getId()) {
            case R.id.rl_mic_test:
                if (hasFocus) {
                    micTestTextView.setTextColor(getResources().getColor(R.color.textcolor_54667a));
                    micTestImageView.setImageDrawable(getResources().getDrawable(R.drawable.setting_item_arrow_focused));

                } else {
                    micTestTextView.setTextColor(getResources().getColor(R.color.white));
                    micTestImageView.setImageDrawable(getResources().getDrawable(R.drawable.setting_item_arrow_normal));
                }
                break;
            case R.id.rl_video_test:
                if (hasFocus) {
                    videoTestTextView.setTextColor(getResources().getColor(R.color.textcolor_54667a));
                    videoTestImageView.setImageDrawable(getResources().getDrawable(R.drawable.setting_item_arrow_focused));
                } else {
                    videoTestTextView.setTextColor(getResources().getColor(R.color.white));
                    videoTestImageView.setImageDrawable(getResources().getDrawable(R.drawable.setting_item_arrow_normal));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the result of the 2001 request, made from the video row or from the rationale
        // dialog, is handled here.
        if (requestCode == 2001) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as a denial. The preview opens only when the single requested permission was
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(AVTestActivity.this, VideoPreviewActivity.class);
                startActivity(intent);
            } else {
                // Android returns false here when the user has chosen not to be asked again, and
                // then nothing more is shown. Otherwise the dialog's OK button requests again with
                // the same code, which brings control back to this method.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    //android 6.0以上涉及到权限的需要先申请权限再调用
                    new AlertDialog.Builder(AVTestActivity.this)
                            .setMessage(R.string.preview_need_camera)
                            .setPositiveButton(getString(R.string.global_ok), (DialogInterface dialog, int which) ->
                                    ActivityCompat.requestPermissions(AVTestActivity.this, new String[]{Manifest.permission.CAMERA}, 2001))
                            .setNegativeButton(getString(R.string.global_no), null)//设置取消按钮
                            .create()
                            .show();
                }
            }

        }

    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
