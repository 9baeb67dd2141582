/*
 * Downloads a url to a file on OkHttp's background thread, writing to a numbered ".part" file and
 * renaming it to the target only after a complete download that is still current. The static
 * currentCall marks the one live download: start cancels the previous one, and the progress posts,
 * the rename and finish() check their call before acting, so a cancelled or replaced download
 * stops updating the dialog and never reaches the listener. Progress and the single result are
 * posted to the main thread.
 */
package com.drabefen.fmctv.fsutils;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.fmctv.view.DownloadDialog;
import com.drabefen.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载升级安装包：把 url 的内容写入文件，进度（0-100）显示在 DownloadDialog 上。
 * 同一时间只有一个下载；结果在主线程回调，取消后不再回调。
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";

    public interface DownloadListener {
        void onSuccess();

        void onFailure();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Call currentCall;
    /**
     * Gives each start its own part name, e.g. "app.apk.1.part" then "app.apk.2.part", so a
     * cancelled download still finishing its last write never shares a file with the next one.
     */
    private static long partSeq;

    public static synchronized void start(String url, final File file, final DownloadDialog dialog,
                                          final DownloadListener listener) {
        cancel();
        final Call call;
        try {
            // OkHttp rejects an unparsable url with IllegalArgumentException; the failure is still
            // posted so the listener hears back.
            call = new OkHttpClient().newCall(new Request.Builder().url(url).get().build());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "bad url " + url);
            MAIN.post(listener::onFailure);
            return;
        }
        // Set before enqueue so the callbacks can recognise their call as current.
        currentCall = call;
        final File part = new File(file.getPath() + "." + (++partSeq) + ".part");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                Logger.error(TAG, "download failed: " + e.getMessage());
                // Cancellation also lands here; finish() drops it because the call is cancelled.
                finish(call, false, listener);
            }

            @Override
            public void onResponse(Call c, Response response) {
                boolean ok = false;
                try {
                    // A non-2xx response is not saved and counts as a failure.
                    ok = response.isSuccessful() && save(call, response, part, dialog);
                } catch (IOException e) {
                    Logger.error(TAG, "download failed: " + e.getMessage());
                } finally {
                    response.close();
                }
                if (ok) {
                    // Same monitor as start and cancel, so currentCall cannot change between the
                    // check and the rename.
                    synchronized (FileDownloader.class) {
                        ok = currentCall == call && !call.isCanceled() && part.renameTo(file);
                    }
                }
                if (!ok) {
                    // Any failure, including a cancel, removes the partial file.
                    part.delete();
                }
                finish(call, ok, listener);
            }
        });
    }

    public static synchronized void cancel() {
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
    }

    private static boolean save(Call call, Response response, File file, final DownloadDialog dialog)
            throws IOException {
        // contentLength is -1 when the server gives no length; then no progress is shown.
        long total = response.body().contentLength();
        long done = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked between reads, so a cancel stops writing within one 8 KB buffer and
                // skips the rename.
                if (call.isCanceled()) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // E.g. 4,096,000 of 8,192,000 bytes gives 50; posting only on change keeps it
                    // to at most 101 posts.
                    final int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        MAIN.post(() -> {
                            // Checked again when the post runs, since a cancel may come after it
                            // was queued.
                            if (!call.isCanceled()) {
                                dialog.updateProgress(percent);
                            }
                        });
                    }
                }
            }
        }
        return true;
    }

    private static void finish(final Call call, final boolean ok, final DownloadListener listener) {
        MAIN.post(() -> {
            synchronized (FileDownloader.class) {
                // Only the current, uncancelled call answers and clears currentCall.
                if (call.isCanceled() || currentCall != call) {
                    return;
                }
                currentCall = null;
            }
            if (ok) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        });
    }
}
