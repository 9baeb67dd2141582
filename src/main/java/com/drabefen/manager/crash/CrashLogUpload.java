package com.drabefen.manager.crash;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.drabefen.log.Logger;
import com.drabefen.manager.util.CommonConstants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the crash logs left by earlier runs. The Java crash files and native crash dumps are
 * zipped into HSTLOG_CACHE_DIR under a name made from the last crash time and written to the
 * crash upload directory (an ftp:// or http(s):// URL, from the CrashUploadParam or the "ftpDir"
 * of the network.xml asset). After a successful upload the logs and the zip are deleted and, when
 * asked, the prepared crash report (AnalysisCrashInfoUpload) is sent, whose download URL points at
 * the zip. A zip left behind by an interrupted run is unpacked back by AnalysisCrashInfoUpload.
 */
public class CrashLogUpload {

    private static final String TAG = "CrashLogUpload";
    private static final int TIMEOUT_MS = 15000;

    /**
     * The meeting core's own log directory.
     */
    public static final String PLATFORM_FRONT_DIR =
            Environment.getExternalStorageDirectory().getPath() + File.separator + "HSTLog";

    /**
     * Told whether the crash logs were uploaded.
     */
    public interface UploadCallback {
        void onUploadFinished(boolean uploaded);
    }

    /**
     * Blocks while it uploads, so call it off the main thread. Nothing happens when there are no
     * crash logs or no upload directory.
     */
    public void uploadCrashLog(Context context, boolean isUploadCrashInfo, String assertName,
                               CrashUploadParam param, UploadCallback callback) {
        boolean uploaded = false;
        try {
            uploaded = upload(context, isUploadCrashInfo, assertName, param);
        } catch (Exception e) {
            Logger.error(TAG, "crash log upload failed", e);
        }
        if (callback != null) {
            callback.onUploadFinished(uploaded);
        }
    }

    private boolean upload(Context context, boolean isUploadCrashInfo, String assertName,
                           CrashUploadParam param) throws IOException {
        List<File> logs = new ArrayList<>();
        collectFiles(new File(CrashHandler.HSTLOG_CRASH_DIR), logs);
        collectFiles(new File(CrashHandler.HSTLOG_NATIVE_CRASH_PATH), logs);
        if (logs.isEmpty()) {
            Logger.info(TAG, "no crash logs to upload");
            return false;
        }
        String ftpDir = param != null ? param.ftpCrashDir : readFtpDir(context, assertName);
        if (TextUtils.isEmpty(ftpDir)) {
            Logger.warn(TAG, "no crash upload directory, " + logs.size() + " crash logs kept");
            return false;
        }

        long crashTime = CrashLogUtil.getCrashTime(context);
        if (crashTime < 0) {
            for (File log : logs) {
                crashTime = Math.max(crashTime, log.lastModified());
            }
        }
        File cacheDir = new File(CrashHandler.HSTLOG_CACHE_DIR);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.warn(TAG, "cannot create " + cacheDir);
            return false;
        }
        File archive = new File(cacheDir, archiveName(crashTime));
        ZipUtil.packEntries(logs.toArray(new File[0]), archive);

        String url = archiveUrl(ftpDir, crashTime);
        if (!send(archive, url)) {
            archive.delete();
            return false;
        }
        Logger.info(TAG, "crash logs uploaded to " + url);
        for (File log : logs) {
            log.delete();
        }
        archive.delete();
        if (isUploadCrashInfo) {
            new AnalysisCrashInfoUpload().postCrashRequest();
        }
        return true;
    }

    /**
     * The name of the zip holding the crash logs of the crash at crashTime.
     */
    static String archiveName(long crashTime) {
        return CrashLogUtil.getCrashDirName(crashTime) + ".zip";
    }

    /**
     * Where the zip of the crash at crashTime goes in the upload directory.
     */
    static String archiveUrl(String ftpDir, long crashTime) {
        return (ftpDir.endsWith("/") ? ftpDir : ftpDir + "/") + archiveName(crashTime);
    }

    private static void collectFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, out);
            } else if (child.length() > 0) {
                out.add(child);
            }
        }
    }

    /**
     * Writes the file to the URL: an FTP store, or an HTTP PUT that must answer 2xx.
     */
    private static boolean send(File file, String url) {
        HttpURLConnection http = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            if (connection instanceof HttpURLConnection) {
                http = (HttpURLConnection) connection;
                http.setRequestMethod("PUT");
                http.setRequestProperty("Content-Type", "application/zip");
                http.setFixedLengthStreamingMode(file.length());
            }
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            if (http != null) {
                int code = http.getResponseCode();
                return code >= 200 && code < 300;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "upload to " + url + " failed: " + e);
            return false;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private static String readFtpDir(Context context, String assertName) {
        if (context == null || TextUtils.isEmpty(assertName)) {
            return null;
        }
        try (InputStream in = context.getAssets().open(assertName)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "utf-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ftpDir".equals(parser.getName())) {
                    return parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "cannot read ftpDir from " + assertName + ": " + e);
        }
        return null;
    }

    /**
     * Writes this app's system log (logcat) to the file; where logcat can't be run, the app's own
     * log files instead. Returns whether the file got any content.
     */
    public static boolean printLog2File(Context context, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (dumpLogcat(file) && file.length() > 0) {
            return true;
        }
        return copyAppLogs(file) && file.length() > 0;
    }

    private static boolean dumpLogcat(File file) {
        List<String> command = new ArrayList<>();
        command.add("logcat");
        command.add("-d");
        command.add("-v");
        command.add("threadtime");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            command.add("--pid=" + android.os.Process.myPid());
        }
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * The Logger files, oldest first (the rolled file, then the current one).
     */
    private static boolean copyAppLogs(File file) {
        File[] logs = new File(CommonConstants.getDeviceLogDir()).listFiles();
        if (logs == null || logs.length == 0) {
            return false;
        }
        java.util.Arrays.sort(logs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        try (OutputStream out = new FileOutputStream(file)) {
            for (File log : logs) {
                if (log.isFile()) {
                    try (InputStream in = new FileInputStream(log)) {
                        copy(in, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
