/*
 * start() hands the work to ThreadPoolManager. upload() resolves the target folder and builds a
 * zip in the crash cache directory from whichever log paths exist. put() then streams that zip to
 * the folder URL. Any exception, or a status outside 2xx, counts as failure. The temporary zip is
 * deleted whether or not the upload worked. Only the callback set at the moment the job finishes
 * is told, posted through HandlerUtils.
 */
package com.drabefen.fmctv.util;

import android.text.TextUtils;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.filetransfer.ZipArchiver;
import com.drabefen.manager.config.ServerConfig;
import com.drabefen.manager.crash.CrashHandler;
import com.drabefen.manager.crash.CrashLogUpload;
import com.drabefen.manager.model.ThreadPoolManager;
import com.drabefen.manager.util.CommonConstants;
import com.drabefen.manager.util.HandlerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reports the logs to the platform: on a pool thread the same logs the USB export takes (crash
 * logs, the meeting core's and the app's log folders, the audio/video core log and the system
 * log) are zipped and written with HTTP PUT to the log upload folder that network.xml names
 * ("ftpDir") as HST_TVLOG<yyyyMMddHHmmss>.zip. The callback hears the outcome on the main thread.
 */
public class LogUploader {
    private static final String TAG = "LogUploader";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Read from the pool thread without locking. Setting it to null before the job ends means
     * nobody is told.
     */
    private UploadCallback callback;

    public interface UploadCallback {
        void onUploadSuc();

        void onUploadFailed();
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void start() {
        ThreadPoolManager.getInstance().execute(() -> {
            // Stays false when upload() throws, so exceptions are reported through onUploadFailed.
            boolean uploaded = false;
            try {
                uploaded = upload();
            } catch (Exception e) {
                Logger.error(TAG, "log report failed", e);
            }
            // Copied to a local variable once, so that the null check and the posted method use
            // the same object.
            UploadCallback target = callback;
            if (target != null) {
                HandlerUtils.postToMain(uploaded ? target::onUploadSuc : target::onUploadFailed);
            }
        });
    }

    private boolean upload() throws IOException {
        // An empty or missing "ftpDir" entry ends the upload as a failure before any zip is built.
        String dir = ServerConfig.getAddress(HstApplication.getContext(), "ftpDir");
        if (TextUtils.isEmpty(dir)) {
            Logger.warn(TAG, "no log upload folder");
            return false;
        }
        // The name is built from the local clock to the second, so two reports in the same second
        // share a name.
        String name = "HST_TVLOG" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(System.currentTimeMillis()) + ".zip";
        File cacheDir = new File(CrashHandler.HSTLOG_CACHE_DIR);
        // Creates the cache folder if needed, because the zip is written there before upload.
        cacheDir.mkdirs();
        File archive = new File(cacheDir, name);
        try {
            ZipArchiver.ZipBuilder builder = new ZipArchiver.ZipBuilder().setBaseName(archive.getPath());
            for (String path : new String[]{CrashHandler.HSTLOG_CRASH_DIR, CrashLogUpload.PLATFORM_FRONT_DIR,
                    CommonConstants.getDeviceLogDir(), CommonConstants.HSTAvcoreLog}) {
                File log = new File(path);
                // Missing log paths are skipped, so the archive holds only the logs that exist on
                // this device.
                if (log.exists()) {
                    builder.addFile(log);
                }
            }
            File androidLog = new File(CrashHandler.ANDROID_DEVICE_LOG);
            // The system log is added only when printLog2File reports that it wrote the file.
            if (CrashLogUpload.printLog2File(HstApplication.getContext(), androidLog)) {
                builder.addFile(androidLog);
            }
            // A failed zip skips the upload, and the finally block still removes any partial
            // archive.
            if (!builder.build().zip()) {
                return false;
            }
            // A slash is added only when the folder lacks one: "…/logs" and "…/logs/" both give
            // "…/logs/<name>". Surrounding spaces are trimmed first.
            return put(archive, dir.trim().endsWith("/") ? dir.trim() + name : dir.trim() + "/" + name);
        } finally {
            // Runs on every path, including early returns and exceptions, so archives do not
            // accumulate in the cache folder.
            archive.delete();
        }
    }

    private static boolean put(File file, String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            http.setDoOutput(true);
            http.setRequestMethod("PUT");
            http.setRequestProperty("Content-Type", "application/zip");
            // With the fixed length known, the body streams straight to the socket instead of
            // being buffered in memory first.
            http.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = http.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            int code = http.getResponseCode();
            Logger.info(TAG, "logs reported to " + url + ": " + code);
            // Calling getResponseCode first waits for the server, within the 15 s read timeout;
            // only 200–299 counts as success.
            return code >= 200 && code < 300;
        } finally {
            // Releases the connection whether the write, the response or the status check failed.
            http.disconnect();
        }
    }
}
