/*
 * Builds JSON payloads about the device, a crash or a custom event, and posts each as one form
 * field to a path under the configured base URL. Each public post method first checks its
 * arguments and the base URL. It then calls its private builder, which returns null when no app
 * key is set, and stops with a logged error on an empty result. The server reply is only logged,
 * so callers get no result back.
 */
package com.drabefen.libumsm.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.drabefen.libumsm.data.UmsInit;
import com.drabefen.libumsm.utils.UmsPrintUtils;
import com.drabefen.libumsm.utils.UmsSysUtils;
import com.drabefen.libumsm.utils.UmsVersionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UmsCollect {
    private static String TAG = UmsCollect.class.getSimpleName();

    public static void postClientData(final Context context) {
        // With no base URL set via UmsInit.setBaseUrl, the method logs an error and returns
        // without sending anything.
        if (TextUtils.isEmpty(UmsInit.getBaseUrl())) {
            UmsPrintUtils.e(TAG, "未初始化BASE_URL!");
            return;
        }
        final String baseUrl = UmsInit.getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            UmsPrintUtils.e(TAG, "未初始化BASE_URL!");
            return;
        }
        // A missing app key makes getClientData return null, which TextUtils.isEmpty treats as
        // empty, so no request is made.
        String clientData = getClientData(context);
        if (TextUtils.isEmpty(clientData)) {
            UmsPrintUtils.e(TAG, "采集设备信息失败! 无法获取到设备信息");
            return;
        }
        // The whole JSON string travels in a single form field named "content"; all three posts in
        // this class use this same shape.
        FormBody body = new FormBody.Builder()
                .add("content", clientData)
                .build();
        // The endpoint is the base URL with "/postClientData" appended, so a base URL that already
        // ends in a slash produces a double slash.
        new UmsRequest().post(baseUrl + "/postClientData", body, new UmsRequest.RequestCallback() {
            @Override
            public void onSucceed(Object data) {
                // The cast assumes the request callback delivers the response as a String; any
                // other type would throw ClassCastException here.
                UmsPrintUtils.v(TAG, "采集设备信息成功! " + (String) data);
            }

            @Override
            public void onFailure(int error) {
                UmsPrintUtils.e(TAG, "采集设备信息失败! 错误代码:" + error);
            }
        });
    }

    /**
     * Reads the version, device and system details on every call, so each payload reflects the
     * state at send time. If a put throws, the exception is printed and the keys added before it
     * are still returned.
     */
    private static String getClientData(Context context) {
        String appKey = UmsInit.getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            UmsPrintUtils.e(TAG, "未初始化appkey");
            return null;
        }

        String version = UmsVersionUtils.getVersionName(context);
        String deviceId = UmsSysUtils.getDeviceID(context);
        // The time is the raw millisecond count as a decimal string, unlike the crash payload,
        // which sends a formatted date.
        String time = System.currentTimeMillis() + "";
        String os_version = UmsSysUtils.getOSVersion();
        String language = UmsSysUtils.getLanguage();
        String resolution = UmsSysUtils.getResolution(context);
        String mccmnc = UmsSysUtils.getMccmnc(context);
        String network = UmsSysUtils.getNetworkType(context);
        String devicename = Build.MODEL;
        String latitude = UmsSysUtils.getLatitude(context);
        String longitude = UmsSysUtils.getLongitude(context);
        JSONObject content = new JSONObject();
        try {
            content.put("appkey", appKey);
            content.put("version", version);
            content.put("deviceId", deviceId);
            content.put("time", time);
            // The platform is a fixed literal, not read from the device.
            content.put("platform", "Android");
            content.put("os_version", os_version);
            content.put("language", language);
            content.put("resolution", resolution);
            content.put("mccmnc", mccmnc);
            content.put("network", network);
            content.put("devicename", devicename);
            content.put("latitude", latitude);
            content.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Fails fast when the context is null, the time is negative or any string is empty; each of
     * these cases logs an error and sends nothing.
     */
    public static void postCrashInfo(final Context context, final long time, final String crashAddress, final String crashFile, final String crashDesc, final String downloadURL) {
        if (context == null || time < 0 || TextUtils.isEmpty(crashAddress) || TextUtils.isEmpty(crashFile) || TextUtils.isEmpty(crashDesc) || TextUtils.isEmpty(downloadURL)) {
            UmsPrintUtils.e(TAG, "传入参数不能为空！");
            return;
        }
        String baseUrl = UmsInit.getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            UmsPrintUtils.e(TAG, "未初始化BASE_URL!");
            return;
        }
        // Returns null only when the app key is missing; the argument checks above already covered
        // the caller's values.
        String crashInfo = getCrashInfo(context, time, crashAddress, crashFile, crashDesc, downloadURL);
        if (TextUtils.isEmpty(crashInfo)) {
            UmsPrintUtils.e(TAG, "崩溃信息采集失败！");
            return;
        }
        FormBody body = new FormBody.Builder()
                .add("content", crashInfo)
                .build();
        new UmsRequest().post(baseUrl + "/postCrashInfo", body, new UmsRequest.RequestCallback() {
            @Override
            public void onSucceed(Object data) {
                UmsPrintUtils.v(TAG, "崩溃信息上传成功!" + (String) data);
            }

            @Override
            public void onFailure(int error) {
                UmsPrintUtils.e(TAG, "崩溃信息上传失败! 错误代码:" + error);
            }
        });
    }

    /**
     * Builds the crash JSON from the app key, version and device ID plus the caller's crash fields
     * passed through unchanged.
     */
    private static String getCrashInfo(Context context, long time, String crashAddress, String crashFile, String crashDesc, String downloadURL) {
        String appKey = UmsInit.getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            UmsPrintUtils.e(TAG, "未初始化appkey");
            return null;
        }
        String version = UmsVersionUtils.getVersionName(context);
        String deviceId = UmsSysUtils.getDeviceID(context);
        // The formatter uses the device's default time zone and locale, so the same time value can
        // give different strings on different devices.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date(time));
        JSONObject content = new JSONObject();
        try {
            content.put("appkey", appKey);
            content.put("version", version);
            content.put("deviceId", deviceId);
            content.put("time", date);
            content.put("crashAddress", crashAddress);
            content.put("crashFile", crashFile);
            content.put("crashDesc", crashDesc);
            content.put("downloadURL", downloadURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Needs only a non-null context and a non-empty event code, then follows the same base URL,
     * build and post steps as the other two uploads.
     */
    public static void postEvent(Context context, String eventCode) {
        if (context == null || TextUtils.isEmpty(eventCode)) {
            UmsPrintUtils.e(TAG, "传入参数不能为空!");
            return;
        }
        String baseUrl = UmsInit.getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            UmsPrintUtils.e(TAG, "未初始化BASE_URL!");
            return;
        }
        String eventData = getEventData(context, eventCode);
        if (TextUtils.isEmpty(eventData)) {
            UmsPrintUtils.e(TAG, "事件采集失败!");
            return;
        }
        FormBody body = new FormBody.Builder()
                .add("content", eventData)
                .build();
        new UmsRequest().post(baseUrl + "/postEvent", body, new UmsRequest.RequestCallback() {
            @Override
            public void onSucceed(Object data) {
                UmsPrintUtils.v(TAG, "事件采集成功!" + (String) data);
            }

            @Override
            public void onFailure(int error) {
                UmsPrintUtils.e(TAG, "采集设备信息失败! 错误代码:" + error);
            }
        });
    }

    /**
     * Returns null when no app key is set, which makes postEvent log an error and stop.
     */
    private static String getEventData(Context context, String eventCode) {
        String appKey = UmsInit.getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            UmsPrintUtils.e(TAG, "未初始化appkey");
            return null;
        }
        String version = UmsVersionUtils.getVersionName(context);
        String deviceId = UmsSysUtils.getDeviceID(context);
        String time = System.currentTimeMillis() + "";
        JSONObject content = new JSONObject();
        try {
            // This payload spells the key "appKey", while the device and crash payloads use
            // "appkey", so the server receives them as different field names.
            content.put("appKey", appKey);
            content.put("version", version);
            content.put("deviceId", deviceId);
            content.put("time", time);
            // The caller's event code is sent unchanged under "event_code".
            content.put("event_code", eventCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content.toString();
    }
}
