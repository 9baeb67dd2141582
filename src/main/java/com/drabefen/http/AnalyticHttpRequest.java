/*
 * Sends the analytics and config-center HTTP calls. Each method picks an endpoint from a
 * ServerConfig key or from a base URL the caller passes in. It serializes its DTO with Gson into a
 * JSON or form body and hands the request to the inherited httpRequest with a short timeout. Each
 * instance method first stores the listener through setHttpResult, so the base class's response
 * routing (resCode checks, failure codes) reports back through it on the main thread. These calls
 * go straight to httpRequest rather than through saveRequest, so no replay state is recorded for
 * them. uploadDeviceInfoIfNeed adds a local cache on top, sending device info only when it differs
 * from the copy the server last acknowledged.
 */
package com.drabefen.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabefen.log.Logger;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.config.ServerConfig;
import com.drabefen.manager.model.configCenter.ConfigLocalRequestDto;
import com.drabefen.manager.model.configCenter.ConfigNetRequestDto;
import com.drabefen.manager.model.configCenter.DeviceInfo;
import com.drabefen.manager.model.configCenter.DeviceInfoRequestDto;
import com.drabefen.manager.model.configCenter.ServerAddressRequestDto;
import com.drabefen.manager.model.updatecenter.UpdateRequestDto;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.IoUtils;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * @describe 统计分析模块
 */
public class AnalyticHttpRequest extends BaseHttpRequest {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Resolved when the class loads, so BaseApplication must already hold a context at that point;
     * the file holds the DeviceInfo last confirmed as uploaded.
     */
    private static final String DEVICE_INFO_FILE = BaseApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + "DeviceInfo.obj";
    /**
     * Appended to the caller's base URL in getServerAddress: the public path is used when
     * ServerManager reports isCurFMServer, the private one otherwise.
     */
    private static final String CONFIG_SERVER_ADDRESS_PUBLIC = "/conf/v2/servers/addresses";
    private static final String CONFIG_SERVER_ADDRESS_PRIVATE = "/fmapi/servers/addresses";

    /**
     * 判断如果设备信息变更上传
     * @param networkId
     */
    public static void uploadDeviceInfoIfNeed(long networkId) {
        // A fresh DeviceInfo carries the current values to compare against the saved copy.
        DeviceInfo deviceInfo = new DeviceInfo();
        Logger.debug(TAG, deviceInfo.toString());

        DeviceInfo savedDeviceInfo = null;
        // A missing or unreadable file, or an object of another type, leaves savedDeviceInfo null,
        // which under the equals contract compares false, so a first run goes on to upload.
        Object object = IoUtils.readObject(new File(DEVICE_INFO_FILE));
        if (object != null && object instanceof DeviceInfo) {
            savedDeviceInfo = (DeviceInfo) object;
        }
        if (deviceInfo.equals(savedDeviceInfo)) {
            Logger.debug(TAG, "old and new info equal, return");
            return;
        }
        Logger.debug(TAG, savedDeviceInfo != null ? savedDeviceInfo.toString() : "savedDeviceInfo is null");
        DeviceInfoRequestDto deviceInfoRequestDto = new DeviceInfoRequestDto(networkId);
        // A new instance per upload means this listener does not replace the one held by any other
        // request object.
        new AnalyticHttpRequest().uploadDeviceInfo(deviceInfoRequestDto, new HttpResult() {
            @Override
            public void onSuccess(String url, String responseContent) {
                try {
                    Gson gson = new Gson();
                    Logger.debug(TAG, "responseContent = " + responseContent);
                    // The body is read as a flat string map; a body that is not such an object
                    // throws into the catch, leaving the file unchanged so the next call tries
                    // again.
                    Map<String, String> resultMap = gson.fromJson(responseContent, new TypeToken<Map<String, String>>() {}.getType());
                    if (resultMap != null && resultMap.get("code") != null && resultMap.get("code").equals("0")) {
                        Logger.info(TAG, "upload device info success");
                        // Saving only after code "0" means a rejected upload is retried on the
                        // next call, because the stored copy still differs from the current info.
                        IoUtils.writeObject(deviceInfo, new File(DEVICE_INFO_FILE));
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
            }

            @Override
            public void onFailure(String url, int failCode, String failMsg) {
                // Nothing is written on failure, so the next call sends the info again.
                Logger.info(TAG, "upload is error = " + failCode);
            }
        });
    }

    /**
     * 获取配置中心配置
     *
     * @param listener http回调接口
     * @param requestDto 配置中心请求dto
     * @param url 公有云，私有云地址
     */
    public void getLocalConfigFromConfigCenter(HttpResult listener, ConfigLocalRequestDto requestDto, String url) {
        // With no listener nothing is sent; with a null requestDto the listener is still stored,
        // but no request goes out and no callback fires.
        if (null == listener) {
            return;
        }
        setHttpResult(listener);
        if (null == requestDto) {
            return;
        }
        String path;
        // With isCurFMServer, the key resolves to the whole address; otherwise the private key's
        // value is appended to the caller's url.
        if (ServerManager.getInstance().isCurFMServer()) {
            path = ServerConfig.getAddress("CONFIG_QUERY_LOCALFEATURES");
        } else {
            path = url + ServerConfig.getAddress("PRIVATE_CONFIG_LOCALFEATURES");
        }
        Request.Builder builder = new Request.Builder();
        // OkHttp's url() throws IllegalArgumentException for a malformed address; catching it
        // turns that into onFailure with code -1 and an empty message instead of an uncaught
        // exception.
        try {
            builder.url(path);
        } catch (IllegalArgumentException e) {
            listener.onFailure(path, -1, new String());
            return;
        }
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("connection", "close");
        Gson gson = new Gson();
        String json = gson.toJson(requestDto);
        builder.post(RequestBody.create(JSON, json));
        // The three-second value is applied to connect, read and write alike by getOkHttpClient.
        httpRequest(builder.build(), 3 * 1000);
    }

    /**
     * 获取配置中心网络相关配置
     *
     * @param listener   http回调接口
     * @param requestDto 配置中心请求dto
     * @param url 公有云，私有云地址
     */
    public void getNetConfigFromConfigCenter(HttpResult listener, ConfigNetRequestDto requestDto, String url) {
        if (null == listener) {
            return;
        }

        setHttpResult(listener);

        if (null == requestDto) {
            return;
        }

        String path;

        // Same flow as getLocalConfigFromConfigCenter, but with the net-feature address keys.
        if (ServerManager.getInstance().isCurFMServer()) {
            path = ServerConfig.getAddress("CONFIG_QUERY_NETFEATURES");
        } else {
            path = url + ServerConfig.getAddress("PRIVATE_CONFIG_NETFEATURES");
        }

        Request.Builder builder = new Request.Builder();
        try {
            builder.url(path);
        } catch (IllegalArgumentException e) {
            listener.onFailure(path, -1, new String());
            return;
        }
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("connection", "close");
        Gson gson = new Gson();
        String json = gson.toJson(requestDto);
        builder.post(RequestBody.create(JSON, json));
        httpRequest(builder.build(), 3 * 1000);
    }

    /**
     * 获取当前会议室信息
     * @param listener http回调接口
     * @param roomId 当前会议室Id
     */
    public void getRoomInfo(HttpResult listener, String roomId) {
        if (null == listener) {
            return;
        }
        setHttpResult(listener);
        // roomId travels as a form field; the address comes only from ServerConfig, with no caller
        // base URL.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("roomId", roomId);
        String path = ServerConfig.getAddress("INTERFACE_QUERY_MEETINGROOMINFO_NEW");
        Request.Builder builder2 = new Request.Builder();
        // This builder only checks that the path parses; the request that is sent is built from
        // builder1.
        try {
            builder2.url(path);
        } catch (IllegalArgumentException e) {
            listener.onFailure(path, -1, new String());
            return;
        }
        Request.Builder builder1 = new Request.Builder().url(path);
        FormBody body = builder.build();
        if (body != null) {
            builder1.post(body);
        }
        // getHeader receives the full URL, so it never equals the login path. It yields Basic
        // credentials only when the URL contains /open/, and otherwise the bearer token, which is
        // an empty value before any login.
        builder1.addHeader(AUTHORIZATION_HEAD, getHeader(path));
        // Two-second timeout, the shortest in this class.
        httpRequest(builder1.build(), 2 * 1000);
    }

    /**
     * 上传设备信息
     *
     * @param info 设备信息Dto
     * @param listener http回调接口
     */
    public void uploadDeviceInfo(DeviceInfoRequestDto info, HttpResult listener) {
        // Both arguments are required; if either is null, the listener is not stored and nothing
        // is sent.
        if (null == info || null == listener) {
            return;
        }

        setHttpResult(listener);

        Gson gson = new Gson();
        String json = gson.toJson(info);
        Logger.debug(TAG, json);
        String url = ServerConfig.getAddress("ANALYSIS_POST_DEVICES");
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(url);
        } catch (IllegalArgumentException e) {
            listener.onFailure(url, -1, new String());
            return;
        }
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("connection", "close");
        builder.post(RequestBody.create(JSON, json));
        // Fifteen seconds, longer than the three seconds used by the config-center calls.
        httpRequest(builder.build(), 15 * 1000);
    }

    /**
     * 获取服务器地址
     *
     * @param config 服务器地址请求dto
     * @param listener http回调接口
     * @param url 公有云，私有云地址
     */
    public void getServerAddress(HttpResult listener, ServerAddressRequestDto config, String url) {
        if (null == listener) {
            return;
        }
        setHttpResult(listener);
        if (null == config) {
            return;
        }
        String path;
        // The address is the url argument plus a fixed suffix with no ServerConfig lookup, so a
        // trailing slash on url would give a double slash in the path.
        if (ServerManager.getInstance().isCurFMServer()) {
            path = url + CONFIG_SERVER_ADDRESS_PUBLIC;
        } else {
            path = url + CONFIG_SERVER_ADDRESS_PRIVATE;
        }
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(path);
        } catch (IllegalArgumentException e) {
            listener.onFailure(path, -1, new String());
            return;
        }
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("connection", "close");
        Gson gson = new Gson();
        String json = gson.toJson(config);
        builder.post(RequestBody.create(JSON, json));
        httpRequest(builder.build(), 3 * 1000);
    }

    /**
     * 检查客户端版本是否升级
     *
     * @param listener http回调接口
     * @param requestDto 升级请求dto
     * @param url 公有云，私有云地址
     */
    public void getUpdateRequest(HttpResult listener, UpdateRequestDto requestDto, String url) {
        if (null == listener) {
            return;
        }
        setHttpResult(listener);

        if (null == requestDto) {
            return;
        }
        Gson gson = new Gson();
        RequestBody requestBody;
        String path;
        // With isCurFMServer, the DTO's JSON goes as a single form field named content; otherwise
        // the same JSON is the raw body with the JSON media type.
        if (ServerManager.getInstance().isCurFMServer()) {
            path = ServerConfig.getAddress("ANALYSIS_CHECK_UPDATE");
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("content", gson.toJson(requestDto));
            requestBody = builder.build();
        } else {
            path = url + ServerConfig.getAddress("PRIVATE_CONFIG_CHECKUPDATE");
            String json = gson.toJson(requestDto);
            requestBody = RequestBody.create(JSON, json);
        }
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(path);
        } catch (IllegalArgumentException e) {
            listener.onFailure(path, -1, new String());
            return;
        }
        // Only the connection header is added here; the body's own media type describes the
        // content.
        builder.addHeader("connection", "close");
        builder.post(requestBody);
        httpRequest(builder.build(), 3 * 1000);
    }
}
