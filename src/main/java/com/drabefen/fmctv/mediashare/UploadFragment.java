/*
 * Renders one of three upload stages and forwards button clicks. The presenter drives it through
 * the PromptContract.View methods: showNotice and clearStatus show the upload stage with or
 * without progress, showSpannableText shows the queue stage, and showToast shows the convert
 * stage. File names come from UploadFileModel or the caller and are quoted and shortened by
 * quoteFileName. Focus moves to the close button shortly after the page resumes or is unhidden.
 */
package com.drabefen.fmctv.mediashare;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.contract.PromptContract;
import com.drabefen.fmctv.dialog.ShareSwitchDialog;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.model.UploadFileModel;

/**
 * Shows the upload, queue and convert stages of a file upload. Close clicks go to the presenter
 * set through accept.
 */
public class UploadFragment extends BaseFragment implements View.OnClickListener, PromptContract.View {

    private ImageButton closeButton, switchButton;

    private View uploadLayout, uploadInfoLayout,
            queueLayout, convertLayout;

    private ImageView uploadGif, convertGif, queueGif;

    private TextView titleText, speedText, timeText, queueTitleText,
            convertTitleText;

    private ProgressBar progressBar;

    private PromptContract.Presenter listener;

    private ShareSwitchDialog switchDialog;

    /**
     * The name is split at its last '.'. A name with no '.' has an empty suffix.
     * Example: ("report.final.pdf", 5) gives "“repor... .pdf”".
     */
    private String quoteFileName(String fileName, int length) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) dot = fileName.length();
        String suffix = fileName.substring(dot);
        fileName = fileName.substring(0, dot);
        // Only the base name counts toward length and can be cut; the suffix, dot included, is
        // always kept whole. Example: ("notes", 25) gives “notes”.
        if (fileName.length() > length) {
            return "“" + fileName.substring(0, length) + "... " + suffix + "”";
        }
        return "“" + fileName + suffix + "”";
    }

    private void focusCloseButton() {
        // Focus is requested 200 ms later through the button's message queue, not at once.
        closeButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.requestFocus();
            }
        }, 200);
    }

    /**
     * Stage 1 is upload, 2 is queue and 3 is convert. For those values exactly one layout is
     * visible, and any other value hides all three.
     */
    private void showStage(int stage) {
        uploadLayout.setVisibility(
                stage == 1
                        ? View.VISIBLE : View.GONE);

        queueLayout.setVisibility(
                stage == 2
                        ? View.VISIBLE : View.GONE);

        convertLayout.setVisibility(
                stage == 3
                        ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_upload, null);

        bindViews(fragmentView);
        // Runs on every view creation, so each new view gets its own listeners, GIF loads and a
        // new switch dialog.
        initData();
        initListeners();

        return fragmentView;
    }

    @Override
    public void showSpannableText(SpannableString ss) {
        // The queue message arrives already styled and is set as is.
        showStage(2);
        queueTitleText.setText(ss);
    }

    @Override
    public void accept(PromptContract.Presenter listener) {
        this.listener = listener;
    }

    @Override
    public void showNotice(String speed, String times, int progress) {
        showStage(1);
        // Progress is read against the maximum of 100 set in initData. The title is aligned to the
        // start here, and clearStatus centres it.
        progressBar.setVisibility(View.VISIBLE);
        uploadInfoLayout.setVisibility(View.VISIBLE);
        String fileName = UploadFileModel.getInstance().getCurFileName();

        titleText.setGravity(Gravity.START);
        titleText.setText(getString(R.string.upload_uploading_document)
                + quoteFileName(fileName, 25));
        speedText.setText(speed);
        timeText.setText(times);
        progressBar.setProgress(progress);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Runs when a parent shows this page through a fragment transaction, such as
            // MeetingShareFragment.showFragment.
            focusCloseButton();
        }
    }

    @Override
    public void showToast(String fileName) {
        // Switches to the convert stage instead of showing a toast; the name is cut at 20
        // characters.
        showStage(3);
        convertTitleText.setText(getString(R.string.upload_converting) + quoteFileName(fileName, 20));
    }

    @Override
    protected void initData() {
        // Progress values passed to showNotice are therefore read as percentages from 0 to 100.
        progressBar.setMax(100);

        switchDialog = new ShareSwitchDialog(getActivity());

        // The GIF loads are skipped when getActivity() is null, but switchDialog has already been created by
        // then.
        if (getActivity() == null) return;
        Glide.with(getActivity())
                .load(Integer.valueOf(R.drawable.upload_upload)).into(uploadGif);
        Glide.with(getActivity())
                .load(Integer.valueOf(R.drawable.upload_convert)).into(convertGif);
        Glide.with(getActivity())
                .load(Integer.valueOf(R.drawable.upload_queue)).into(queueGif);
    }

    @Override
    protected void initListeners() {
        closeButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
    }

    @Override
    protected void bindViews(View rootView) {
        closeButton = rootView.findViewById(R.id.upload_close_button);
        switchButton = rootView.findViewById(R.id.upload_switch_button);

        uploadLayout = rootView.findViewById(R.id.upload_layout);
        uploadInfoLayout = rootView.findViewById(R.id.upload_info_layout);
        queueLayout = rootView.findViewById(R.id.queue_layout);
        convertLayout = rootView.findViewById(R.id.convert_layout);

        uploadGif = rootView.findViewById(R.id.upload_gif_view);
        convertGif = rootView.findViewById(R.id.convert_gif_view);
        queueGif = rootView.findViewById(R.id.queue_gif_view);

        titleText = rootView.findViewById(R.id.upload_title_textView);
        speedText = rootView.findViewById(R.id.upload_speed_textView);
        timeText = rootView.findViewById(R.id.upload_time_textView);

        queueTitleText = rootView.findViewById(R.id.queue_title_textView);
        convertTitleText = rootView.findViewById(R.id.convert_title_textView);

        progressBar = rootView.findViewById(R.id.upload_progressBar);
    }

    @Override
    public void showStatus(String status) {
        // Toasts are dropped while the fragment has no activity.
        if (getActivity() != null)
            ToastUtils.showLong(getActivity(), status);
    }

    @Override
    public void clearStatus() {
        // Shows the upload stage without the progress bar or the speed and time row, and centres
        // the title.
        showStage(1);

        progressBar.setVisibility(View.GONE);
        uploadInfoLayout.setVisibility(View.GONE);
        titleText.setGravity(Gravity.CENTER);

        String fileName = UploadFileModel.getInstance().getCurFileName();
        titleText.setText(getString(R.string.upload_uploading_document)
                + quoteFileName(fileName, 25));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_close_button:
                // listener must already be set through accept; otherwise a close click throws
                // NullPointerException.
                listener.onPrepared();
                break;
            case R.id.upload_switch_button:
                // The dialog was built in initData with the activity current at that time.
                switchDialog.show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        focusCloseButton();
    }

}
