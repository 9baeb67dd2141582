/*
 * Downloads a URL into a local file with OkHttp on an AsyncTask worker and reports byte progress
 * and the final result through DownCallback. AsyncTask delivers both callbacks on the main thread.
 * down() deletes any existing target file and starts a new task, and cancelDown() stops the
 * current one. The volatile mCall field is shared between the worker and the canceller, so a
 * cancel from another thread can end the copy loop in saveFile.
 */
package com.drabefen.libumsm.manager;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UmsDownManager {

    /**
     * Holds only the most recently started task. A second down() replaces it without cancelling
     * the earlier one, so cancelDown reaches only the latest.
     */
    private DownloadTask downloadTask;

    public static UmsDownManager createDownManager() {
        return new UmsDownManager();
    }

    private UmsDownManager() {

    }

    /**
     * An empty URL, a null file or a null callback throws NullPointerException. The existing file
     * is deleted first, and the result of that delete is ignored.
     */
    public void down(String URL, File mFile, DownCallback mCallback) {
        if (TextUtils.isEmpty(URL) || mFile == null || mCallback == null) {
            throw new NullPointerException("传入的参数不能为空!");
        }
        if (mFile.exists()) {
            mFile.delete();
        }
        downloadTask = new DownloadTask(URL, mFile, mCallback);
        // AsyncTask.execute must be called from the main thread.
        downloadTask.execute();
    }

    /**
     * The HTTP call is cancelled first so the read loop stops, then the task itself is cancelled.
     * A cancelled AsyncTask skips onPostExecute, so complete is not delivered after this.
     */
    public void cancelDown() {
        if (downloadTask != null) {
            downloadTask.cancelCall();
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    private class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        private DownCallback mCallback;
        private volatile Call mCall;
        private File mFile;
        private String URL;

        protected DownloadTask(String URL, File mFile, DownCallback mCallback) {
            this.URL = URL;
            this.mFile = mFile;
            this.mCallback = mCallback;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Response response = null;
            Call call = null;
            try {
                // Each download builds a new client with 30-second timeouts and sends "connection:
                // close".
                call = getClient().newCall(new Request.Builder()
                        .addHeader("connection", "close")
                        .url(URL)
                        .get()
                        .build());
                // The call is published to the volatile field so that cancelCall, running on
                // another thread, can reach it.
                mCall = call;
                response = call.execute();
                // Only status 200 saves the body. Any other status, and any exception including
                // one from a cancelled call, ends in false.
                if (response.code() == 200) {
                    return saveFile(response, mFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    // For a non-200 reply this is the only place the body gets closed; saveFile
                    // closes its own stream too.
                    response.body().close();
                }
                // After a normal finish the call is cancelled and the field cleared, so a later
                // cancelCall finds nothing to do.
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                    mCall = null;
                }
            }
            return false;
        }

        public void cancelCall() {
            // Copies the volatile field into a local first, because the worker can set it to null
            // between the check and the cancel.
            Call call = mCall;
            if (call != null && !call.isCanceled()) {
                call.cancel();
                mCall = null;
            }
        }

        private boolean saveFile(Response response, File file) {
            FileOutputStream fos = null;
            InputStream is = response.body().byteStream();
            // Progress is published once per chunk of up to 2048 bytes; for example, a 5000-byte
            // body gives totals 0, 2048, 4096 and 5000.
            byte[] buffer = new byte[2048];
            int len;
            long total = 0;
            // contentLength returns -1 when the server sends no length, so totalProgress can be
            // -1.
            long length = response.body().contentLength();
            publishProgress(0L, length);
            try {
                fos = new FileOutputStream(file);
                while ((len = is.read(buffer)) != -1) {
                    // a cancelled download stops writing but still counts as finished
                    Call call = mCall;
                    if (call == null || call.isCanceled()) {
                        break;
                    }
                    total += len;
                    fos.write(buffer, 0, len);
                    publishProgress(total, length);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // The first value is the bytes written so far, the second the expected total.
            mCallback.progress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A false result can leave a partial file or no file at all.
            mCallback.complete(success, mFile);
        }

        private OkHttpClient getClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            return builder.build();
        }

    }

    public interface DownCallback {
        void progress(long progress, long totalProgress);

        void complete(boolean success, File file);
    }
}
