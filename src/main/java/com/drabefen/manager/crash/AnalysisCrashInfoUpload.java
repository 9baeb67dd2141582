/*
 * Builds a JSON crash report for the most recent crash and later posts it. uploadCrashInfo checks
 * external storage and the recorded crash time, unpacks any zipped logs from the cache directory
 * into the crash directory, and requires the crash log file for that time. It then loads network
 * settings once, builds the JSON and stores it in the static crashMessage, logging it in pieces.
 * postCrashRequest sends that message as the form field "content" to the ServerConfig address
 * "ANALYSIS_POST_CRASHINFO", then clears it. So uploadCrashInfo must run first, and because the
 * message is static, any instance can post it.
 */
package com.drabefen.manager.crash;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.drabefen.log.Logger;
import com.drabefen.manager.config.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.zeroturnaround.zip.ZipUtil;

/**
 * 崩溃日志的上传和分析
 */
public class AnalysisCrashInfoUpload {
    private static final String LOG_TAG = "CrashHandler";

    /**
     * These stay "0" unless setNetConfig copies them from a CrashUploadParam; the asset path does
     * not set them.
     */
    private String userId = "0";
    private String roomId = "0";
    private String companyId = "0";

    private String ftpDir;
    private String appKey;
    private String hstAnalysis;
    /**
     * Static, so a report built by one instance can be posted by another. Null means nothing is
     * pending.
     */
    private static String crashMessage = null;


    /**
     * The crash time is read again from CrashLogUtil, and the same value drives both the reported
     * time and the download URL.
     */
    private AnalysisCrashInfo getCrashInfo(Context context, File crashLogFile) {
        AnalysisCrashInfo info = new AnalysisCrashInfo();
        CrashInfo crashInfo = new CrashInfo();

        info.setAppKey(appKey);
        info.setVersion(CrashLogUtil.getAppVersionName());
        info.setDeviceId(crashInfo.getUniqueId(context));

        long crashTime = CrashLogUtil.getCrashTime(context);
        info.setTime(crashInfo.getCrashTime(crashTime));
        info.setCrashAddress(crashInfo.getCrashAddress(crashLogFile));
        info.setCrashFile(crashLogFile.getAbsolutePath());
        info.setCrashDesc(crashInfo.getCrashDesc(crashLogFile));
        info.setDownloadURL(crashInfo.getDownloadUrl(ftpDir, crashTime));

        return info;
    }

    /**
     * A JSONException is logged and the object built so far is still serialized, so keys after the
     * failing put are left out.
     */
    private String buildCrashJson(AnalysisCrashInfo crashInfo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("appkey", crashInfo.getAppKey());
            obj.put("version", crashInfo.getVersion());
            obj.put("deviceId", crashInfo.getDeviceId());
            obj.put("time", crashInfo.getTime());
            obj.put("crashAddress", crashInfo.getCrashAddress());
            obj.put("crashFile", crashInfo.getCrashFile());
            obj.put("crashDesc", crashInfo.getCrashDesc());
            obj.put("downloadURL", crashInfo.getDownloadURL());

            // 崩溃时的几个特殊参数
            obj.put("userId", userId);
            obj.put("roomId", roomId);
            obj.put("companyId", companyId);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "", e);
        }

        return obj.toString();
    }

    /**
     * Each early return leaves crashMessage as it was before, so a report from an earlier call can
     * still be posted.
     */
    public void uploadCrashInfo(Context context, String assertName, CrashUploadParam param) {
        if (!isExistSd()) {
            Logger.warn(LOG_TAG, "sd is not exist!");
            return;
        }

        long crashTime = CrashLogUtil.getCrashTime(context);
        Logger.warn(LOG_TAG, "getCrashTime : " + crashTime);
        if (crashTime < 0) {
            Logger.warn(LOG_TAG, "crashTime < 0 return");
            return;
        }

        String crashFileName = CrashLogUtil.getCrashFileName(crashTime);
        File crashLogFile = new File(CrashHandler.HSTLOG_CRASH_DIR + File.separator + crashFileName);

        File crashLogZipDir = new File(CrashHandler.HSTLOG_CACHE_DIR);
        if (crashLogZipDir.exists() && crashLogZipDir.isDirectory()) {
            File[] crashZipFiles = crashLogZipDir.listFiles();
            if (crashZipFiles == null) {
                Logger.warn(LOG_TAG, "crashLogZipDir listFile null so return");
                return;
            }

            for (int i = 0; i < crashZipFiles.length; i++) {
                File file = crashZipFiles[i];
                // Only non-empty regular files whose name contains "zip" are unpacked. Each one is
                // deleted whether unpacking worked or not, so a broken archive is not retried.
                if (file.isFile() && file.getName().contains("zip") && file.length() > 0) {
                    try {
                        ZipUtil.unpack(file, new File(CrashHandler.HSTLOG_CRASH_DIR));
                        Logger.debug(LOG_TAG, "unzip : " + file.getName());
                    } catch (Exception e) {
                        Logger.debug(LOG_TAG, "unzip : failed" + e);
                    }
                    file.delete();
                }
            }

        }
        // Checked after unpacking, so a log that existed only inside an archive is still found.
        if (!crashLogFile.exists()) {
            Logger.debug(LOG_TAG, "crashLogFile do not exists ");
            return;
        }


        // Settings load only while hstAnalysis or appKey is empty, so later calls on the same
        // instance reuse them, even if a different param is passed.
        if (TextUtils.isEmpty(hstAnalysis) || TextUtils.isEmpty(appKey)) {
            setNetConfig(context, assertName, param);
        }

        AnalysisCrashInfo crashInfo = getCrashInfo(context, crashLogFile);
        crashMessage = buildCrashJson(crashInfo);
        Logger.debug(LOG_TAG, crashMessage);
        logCompleteMsg(crashMessage);
        if (TextUtils.isEmpty(crashMessage)) {
            Logger.debug(LOG_TAG, "crash msg is null, so return");
            return;
        }
    }

    /**
     * True only when the storage state is MEDIA_MOUNTED; read-only or unmounted storage returns
     * false.
     */
    private boolean isExistSd() {
        String sdState = Environment.getExternalStorageState();
        return sdState.equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * 拆分输出长日志, 每段 2000 字符, 最多 100 段
     **/
    private void logCompleteMsg(String completeMsg) {
        // Slices are taken by index while the end bound grows by 2000. For a 4500-character
        // message this logs [0,2000), [2000,4000) and then [4000,4500) under the tags
        // CompleteMsg___0 to CompleteMsg___2. A message of 2000 characters or fewer is logged as
        // one piece. The loop stops after 100 pieces, so text past 200000 characters is not
        // logged.
        int index = 0;
        int maxLength = 2000;
        int num = 0;
        String newStr = null;


        while (num < 100) {
            if (completeMsg.length() > maxLength) {
                newStr = completeMsg.substring(index, maxLength);
                Logger.debug("CompleteMsg___" + num, newStr);
                num++;
                index = index + 2000;
                maxLength += 2000;
            } else {
                newStr = completeMsg.substring(index, completeMsg.length());
                Logger.debug("CompleteMsg___" + num, newStr);
                break;
            }
        }
    }


    /**
     * 将已生成的崩溃信息上传至服务器
     *
     * @return 是否发起了上传请求
     */
    public boolean postCrashRequest() {
        // Returns false when uploadCrashInfo has not built a message or the last one was already
        // posted.
        if (crashMessage == null) {
            return false;
        }

        okhttp3.FormBody.Builder formBodyBuilder = new okhttp3.FormBody.Builder();
        formBodyBuilder.add("content", crashMessage);
        okhttp3.FormBody body = formBodyBuilder.build();

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        // The URL comes from ServerConfig's stored value, or from network.xml, for this key.
        String url = ServerConfig.getAddress("ANALYSIS_POST_CRASHINFO");
        requestBuilder.url(url);
        requestBuilder.post(body);
        // Asks the server to close the connection after responding instead of keeping it alive.
        requestBuilder.addHeader("connection", "close");

        // 请求
        Logger.info(LOG_TAG, "start to report to analysis, url : " + hstAnalysis);
        runRequest(requestBuilder.build());
        // Cleared right after enqueueing, before any response, so a failed post is not sent again
        // and a second call returns false.
        crashMessage = null;
        return true;
    }


    /**
     * 请求服务器，并记录相应内容
     *
     * @param request 服务请求
     */
    private void runRequest(Request request) {
        // A new client is built per request. enqueue returns at once and runs the callbacks on
        // OkHttp's background threads.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(LOG_TAG, "failure", e);
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.debug(LOG_TAG, "success" + response.toString());
                // Closing the body releases the underlying connection.
                response.body().close();
                call.cancel();
            }
        });
    }

    /**
     * 设置崩溃上报的网络配置
     *
     * @param param 相关配置信息
     */
    private void setNetConfig(Context context, String assertName, CrashUploadParam param) {

        // A non-null param sets all six fields. Only when param is null is the asset named
        // assertName read, and that sets only ftpDir, appKey and hstAnalysis. On a parse error,
        // fields set before it keep their new values.
        if (param != null) {
            Logger.debug(LOG_TAG, param.toString());
            ftpDir = param.ftpCrashDir;
            appKey = param.appkey;
            hstAnalysis = param.analysisBaseUrl;
            userId = param.userId;
            roomId = param.roomId;
            companyId = param.companyId;
        } else {
            try (InputStream assetStream = context.getAssets().open(assertName)) {
                //获取xml pull解析器实例对象
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(assetStream, "utf-8");

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.equals("ftpDir")) {
                                ftpDir = parser.nextText();
                            } else if (name.equals("appKey")) {
                                appKey = parser.nextText();
                            } else if (name.equals("hstAnalysis")) {
                                hstAnalysis = parser.nextText();
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "", e);
            }
        }
    }
}
