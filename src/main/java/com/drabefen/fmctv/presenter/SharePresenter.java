package com.drabefen.fmctv.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.contract.PromptContract;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.util.HandlerUtils;

import java.util.Locale;

/**
 * Shows the progress of a local document's upload and conversion (UploadFileModel) on the upload
 * page, on the main thread; the page's close button cancels the upload.
 */
public class SharePresenter implements PromptContract.Presenter, UploadFileModel.UploadStateListener {

    private final PromptContract.View view;
    private final Activity activity;
    private long lastBytes;
    private long lastTime;
    private long speed;

    public SharePresenter(PromptContract.View view, Activity activity) {
        this.view = view;
        this.activity = activity;
        view.accept(this);
        UploadFileModel.getInstance().setUploadStateListener(this);
    }

    /**
     * The close button: the upload is cancelled for the server too.
     */
    @Override
    public void onPrepared() {
        UploadFileModel.getInstance().cancel(true);
    }

    @Override
    public void openFail(boolean afterConvert) {
        status(afterConvert ? R.string.open_file_over_count : R.string.open_fail);
    }

    /**
     * A failure the model tries again (flag set, job still running) is not told yet.
     */
    @Override
    public void convertFail(boolean isTimeout) {
        if (!isTimeout || !UploadFileModel.getInstance().isStart()) {
            status(R.string.upload_convert_fail);
        }
    }

    @Override
    public void updateConvertInfo(final String fileName) {
        HandlerUtils.postToMain(() -> view.showToast(fileName));
    }

    /**
     * "N file(s) ahead of yours" with the number highlighted.
     */
    @Override
    public void updateQueueInfo(final int queueSize) {
        HandlerUtils.postToMain(() -> {
            String number = String.valueOf(queueSize);
            String text = activity.getString(R.string.upload_queue_ahead, number);
            SpannableString spannable = new SpannableString(text);
            int start = text.indexOf(number);
            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), start, start + number.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            view.showSpannableText(spannable);
        });
    }

    /**
     * A failure the model tries again (flag set, job still running) is not told yet. Status 5: the
     * server refuses a file this large.
     */
    @Override
    public void uploadFail(boolean isTimeout, int errorState) {
        if (!isTimeout || !UploadFileModel.getInstance().isStart()) {
            status(errorState == 5 ? R.string.upload_server_file_too_big : R.string.upload_fail);
        }
    }

    /**
     * total -1: the upload is starting. Otherwise the page shows the speed since the last report,
     * the time left at that speed and the percentage sent.
     */
    @Override
    public void updateUploadInfo(final long total, final long progress) {
        HandlerUtils.postToMain(() -> {
            long now = SystemClock.elapsedRealtime();
            if (total < 0) {
                lastBytes = 0;
                lastTime = now;
                speed = 0;
                view.clearStatus();
                return;
            }
            if (now > lastTime && progress >= lastBytes) {
                speed = (progress - lastBytes) * 1000 / (now - lastTime);
            }
            lastBytes = progress;
            lastTime = now;
            int percent = total > 0 ? (int) (progress * 100 / total) : 0;
            String left = speed > 0 ? formatTime((total - progress) / speed) : "--:--";
            view.showNotice(formatSize(speed) + "/s", left, percent);
        });
    }

    private void status(final int resId) {
        HandlerUtils.postToMain(() -> view.showStatus(activity.getString(resId)));
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return bytes / 1024 + "KB";
        }
        return String.format(Locale.US, "%.1fMB", bytes / 1024.0 / 1024.0);
    }

    private static String formatTime(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
