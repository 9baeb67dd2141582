/*
 * Base for the app's HTTP calls. Static settings (server addresses, OAuth id and value, language,
 * the login token) are loaded from an asset XML or setHttpInfo and shared by all instances, while
 * each instance holds its listener and the last request for replay. httpGet, httpPost, httpPut and
 * httpDelete record the request, build it with URL and headers from getBuilder, and enqueue it on
 * a fresh OkHttp client. BaseHttpRequestCallback posts the outcome to the main thread, where
 * handleMessage routes it: a login reply updates loginInfo, a 200 is unwrapped by resCode, and a
 * first 403 with a refresh token triggers a refresh and then a replay. Settings must be loaded
 * before any request, because URLs and Basic credentials are built from them.
 */
package com.drabefen.http.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.drabefen.log.Logger;
import com.drabefen.http.model.BaseResponse;
import com.drabefen.http.model.ResLoginInfo;
import com.drabefen.manager.config.ServerConfig;
import com.drabefen.manager.server.ServerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseHttpRequest {

    public final static String TAG = "BaseHttpNet";
    /**
     * Used by every path that gives no timeout: httpPut, httpGet, httpDelete, the replay and the
     * three-argument httpPost.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    // 网络错误
    public static final int ERROR_NET = -47;
    // 握手证书错误
    public static final int ERROR_HAND_SHAKE_CERT = 2002;

    protected static final String AUTHORIZATION_HEAD = "Authorization";
    /**
     * Tags stored in oldType; its initial value 0 matches none of them, so httpRequest() sends
     * nothing until a request has been saved.
     */
    private static final int HTTP_REQUEST_GET = 1;
    private static final int HTTP_REQUEST_POST = 2;
    private static final int HTTP_REQUEST_PUT = 3;
    private static final int HTTP_REQUEST_DELETE = 4;

    public interface HttpResult {
        void onSuccess(String url, String result);

        void onFailure(String url, int code, String result);
    }

    public interface OnBaseResponseListener {
        void onBaseResponse(BaseResponse response);
    }

    /**
     * Replay state, set by saveRequest for every non-login request and read by httpRequest() after
     * a token refresh.
     */
    private int oldType = 0;
    private FormBody oldBody = null;
    private HttpResult httpResult = null;
    /**
     * These are static, so every instance shares the addresses, the credentials and the token in
     * loginInfo; a login through one instance changes the headers sent by all.
     */
    private static String serveroauth = null;
    private static String acceptLanguage = null;
    private static String serverinterface = null;
    private static String oauthid = null;
    private static String oauthvalue = null;
    public static ResLoginInfo loginInfo = null;
    private String oldMethodPath = null;
    /**
     * Non-null only while a refresh POST is outstanding; handleMessage uses it to tell the refresh
     * reply apart from an ordinary login reply.
     */
    private Request refreshRequest = null;
    /**
     * Limits each saved request to one refresh attempt; saveRequest resets it when a new non-login
     * request is recorded.
     */
    private boolean tokenRefreshed = false;
    private OnBaseResponseListener baseResponseListener;

    public static final String METHOD_LOGIN = "/oauth2/token";
    public static final String METHOD_REQUEST_CONF_FEATURES = "/conf/v1/features/net";
    public static final String METHOD_REQUEST_CHECK_UPDATE = "/checkUpdate";
    public static final String METHOD_REGISTER_USER_A2 = "/open/users/A2";

    public static void setLanguage(String type) {
        acceptLanguage = type;
    }

    private static String configCenterUrl;
    private static String hstAnalysis;

    /**
     * Walks the XML events once; at each start tag whose name matches a known setting, nextText()
     * reads its text. Unknown tags are skipped and a repeated tag overwrites the earlier value. A
     * parse or I/O error, including a missing asset, is printed, and values read before it are
     * kept.
     */
    public static void setNetConfig(Context context, String assetFile) {
        try (InputStream inputStream = context.getAssets().open(assetFile)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(inputStream, "utf-8");
            int type = xmlPullParser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();
                        if (name.equals("serverOauth")) {
                            serveroauth = xmlPullParser.nextText();
                        } else if (name.equals("serverInterface")) {
                            serverinterface = xmlPullParser.nextText();
                        } else if (name.equals("oauthId")) {
                            oauthid = xmlPullParser.nextText();
                        } else if (name.equals("oauthValue")) {
                            oauthvalue = xmlPullParser.nextText();
                        } else if (name.equals("configCenterUrl")) {
                            configCenterUrl = xmlPullParser.nextText();
                        } else if (name.equals("hstAnalysis")) {
                            hstAnalysis = xmlPullParser.nextText();
                        }
                        break;
                    default:
                        break;
                }
                type = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input is ignored, keeping the previous interface address.
     */
    public static void updateServerinterface(String serviceIp) {
        if (TextUtils.isEmpty(serviceIp)) {
            return;
        }
        serverinterface = serviceIp;
    }

    /**
     * The login path, or any URL containing /open/, gets Basic client credentials; everything else
     * gets the bearer token.
     */
    protected String getHeader(String url) {
        if (url.equals(METHOD_LOGIN) || url.contains("/open/")) {
            return getAuthorization();
        } else {
            return getAccessToken();
        }
    }

    /**
     * Absolute URLs (anything starting with http, https included) pass through, and the three
     * named paths map to their own bases. Any other path is appended to serverinterface, so
     * /users/me becomes serverinterface + /users/me. A base that was never set concatenates as the
     * text null.
     */
    protected String getUrl(String methodPath) {
        String url;
        if (methodPath.startsWith("http")) {
            url = methodPath;
        } else if (methodPath.equals(METHOD_LOGIN)) {
            url = ServerConfig.getAddress("OAUTH_GET_TOKEN");
        } else if (methodPath.equals(METHOD_REQUEST_CONF_FEATURES)) {
            url = configCenterUrl + methodPath;
        } else if (methodPath.equals(METHOD_REQUEST_CHECK_UPDATE)) {
            url = hstAnalysis + methodPath;
        } else {
            url = serverinterface + methodPath;
        }
        return url;
    }

    private String getAuthorization() {
        // oauthid and oauthvalue must already be set through setNetConfig or setHttpInfo, or
        // concat throws NullPointerException. The id:value pair is Base64-encoded in the HTTP
        // Basic scheme.
        String tempText = oauthid.concat(":").concat(oauthvalue);
        byte[] textByte = tempText.getBytes();
        byte[] encodedText = Base64.encodeBase64(textByte);
        return "Basic " + new String(encodedText);
    }

    private String getAccessToken() {
        // Before any login, or after setHttpInfo clears loginInfo, an empty header value is
        // returned.
        if (loginInfo == null || loginInfo.getAccessToken() == null) {
            return "";
        }
        return "Bearer " + loginInfo.getAccessToken();
    }

    private Request.Builder getBuilder(String methodPath) {
        Request.Builder builder = new Request.Builder();
        String url = getUrl(methodPath);
        // url() is not guarded here, so a malformed address throws IllegalArgumentException out to
        // whoever called httpGet, httpPost, httpPut or httpDelete.
        builder.url(url);
        // The check-update path is sent with Accept JSON only, without an Authorization or
        // Accept-Language header.
        if (methodPath.equals(METHOD_REQUEST_CHECK_UPDATE)) {
            builder.addHeader("Accept", "application/json");
        } else {
            String header = getHeader(methodPath);
            builder.addHeader(AUTHORIZATION_HEAD, header);
            if (null != acceptLanguage) {
                builder.addHeader("Accept-Language", acceptLanguage);
            }
        }
        builder.addHeader("connection", "close");
        return builder;
    }

    protected void httpPost(HttpResult listener, String methodPath, FormBody body) {
        httpPost(listener, methodPath, body, DEFAULT_TIMEOUT);
    }

    protected void httpPost(HttpResult listener, String methodPath, FormBody body, int timeOutInMillis) {
        // Saving before sending lets handleMessage replay this exact request after a token
        // refresh.
        saveRequest(listener, methodPath, body, HTTP_REQUEST_POST);
        Request request = getBuilder(methodPath).post(body).build();
        httpRequest(request, timeOutInMillis);
    }

    protected void httpPut(HttpResult listener, String methodPath, FormBody body) {
        saveRequest(listener, methodPath, body, HTTP_REQUEST_PUT);
        Request request = getBuilder(methodPath).put(body).build();
        httpRequest(request);
    }

    protected void httpGet(HttpResult listener, String methodPath) {
        saveRequest(listener, methodPath, null, HTTP_REQUEST_GET);
        Request request = getBuilder(methodPath).get().build();
        httpRequest(request);
    }

    protected void httpDelete(HttpResult listener, String methodPath) {
        saveRequest(listener, methodPath, null, HTTP_REQUEST_DELETE);
        Request request = getBuilder(methodPath).delete().build();
        httpRequest(request);
    }

    private void saveRequest(HttpResult listener, String methodPath, FormBody body, int type) {
        // The listener is always replaced. The login path is excluded so that the refresh POST
        // does not overwrite the request waiting to be replayed, and tokenRefreshed is reset so
        // each new request may refresh once.
        httpResult = listener;
        // 刷新令牌时不保存原来请求，用刷新令牌代替
        if (!methodPath.equals(METHOD_LOGIN)) {
            tokenRefreshed = false;
            oldType = type;
            oldBody = body;
            oldMethodPath = methodPath;
        }
    }

    /**
     * Rebuilds the saved request through getBuilder, so the fresh bearer token from loginInfo goes
     * into its header; the replay uses the default timeout.
     */
    private void httpRequest() {
        Request.Builder builder = null;
        switch (oldType) {
            case HTTP_REQUEST_GET: {
                builder = getBuilder(oldMethodPath).get();
                break;
            }
            case HTTP_REQUEST_POST: {
                builder = getBuilder(oldMethodPath).post(oldBody);
                break;
            }
            case HTTP_REQUEST_PUT: {
                builder = getBuilder(oldMethodPath).put(oldBody);
                break;
            }
            case HTTP_REQUEST_DELETE: {
                builder = getBuilder(oldMethodPath).delete();
                break;
            }
        }
        // oldType still at 0 means nothing was saved, so nothing is sent.
        if (null != builder) {
            httpRequest(builder.build());
        }
    }

    /**
     * Builds a new client for every request, applying one timeout to connect, read and write. When
     * isCurFMServer is false, TLS uses the socket factory, trust manager and hostname verifier
     * from SSLSocketClient.
     */
    private OkHttpClient getOkHttpClient(int timeOut) {
        OkHttpClient client;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS);
        builder.readTimeout(timeOut, TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeOut, TimeUnit.MILLISECONDS);
        if (!ServerManager.getInstance().isCurFMServer()) {
            builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getTrustManager());
            builder.hostnameVerifier(SSLSocketClient.getHostnameVerifier());
        }
        client= builder.build();
        return client;
    }

    protected void httpRequest(Request request, int timeOutInMillis) {
        Logger.info(TAG, "start http request");
        OkHttpClient httpClient = getOkHttpClient(timeOutInMillis);
        Call call = httpClient.newCall(request);
        // enqueue runs the call on OkHttp's threads; the callback keeps this instance and the
        // request, so the reply updates this instance's state.
        call.enqueue(new BaseHttpRequestCallback(this, request));
    }

    protected void httpRequest(Request request) {
        httpRequest(request, DEFAULT_TIMEOUT);
    }

    /**
     * Never returns null. Missing fields come back as an empty string or 0 through optString and
     * optInt, and malformed JSON yields an object none of whose setters were called.
     */
    private ResLoginInfo parseLogin(String result) {
        ResLoginInfo login = new ResLoginInfo();
        try {
            JSONObject jsonObject = new JSONObject(result);
            login.setScope(jsonObject.optString("scope"));
            login.setAccessToken(jsonObject.optString("access_token"));
            login.setTokenType(jsonObject.optString("token_type"));
            login.setExpiresIn(jsonObject.optInt("expires_in"));
            login.setRefreshToken(jsonObject.optString("refresh_token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return login;
    }

    private BaseResponse parseResult(String result) {
        BaseResponse response = new BaseResponse();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Known keys fill their fields, and every other key is stored as result text, so when
            // several such keys exist the one iterated last is kept. A wrong type for resCode or
            // totalCount throws JSONException, which stops parsing and keeps the fields set so
            // far.
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals("resCode")) {
                    response.setResCode(jsonObject.getInt(key));
                } else if (key.equals("resMessage")) {
                    response.setResMessage(jsonObject.getString(key));
                } else if (key.equals("totalCount")) {
                    response.setTotalCount(jsonObject.getInt(key));
                } else if (key.equals("errorInfo")) {
                    response.setErrorInfo(jsonObject.optString(key).toString());
                } else {
                    response.setResult(jsonObject.opt(key).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    private void refreshToken() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("grant_type", "refresh_token");
        // Requires loginInfo to be non-null, which handleMessage checks before calling. The POST
        // goes through httpPost with the login path, so saveRequest leaves the saved request
        // intact, and refreshRequest lets handleMessage recognise the reply.
        builder.add("refresh_token", loginInfo.getRefreshToken());
        httpPost(httpResult, METHOD_LOGIN, builder.build());
    }

    public void handlerError(Context context, int errorCode, String errorMessage, int errorId) {
        Toast toast;
        // ERROR_NET shows the string resource errorId; any other code shows errorMessage as given.
        if (errorCode == ERROR_NET) {
            toast = Toast.makeText(context, errorId, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    //跟外部交互的回调函数
    public void setHttpResult(HttpResult listener) {
        httpResult = listener;
    }

    public void setHttpInfo(String serveroauth, String serverinterface,
                            String oauthid, String oauthvalue) {
        // Writes the shared static fields from an instance method. loginInfo is dropped, so later
        // requests carry an empty bearer header until a new login.
        BaseHttpRequest.serveroauth = serveroauth;
        BaseHttpRequest.serverinterface = serverinterface;
        BaseHttpRequest.oauthid = oauthid;
        BaseHttpRequest.oauthvalue = oauthvalue;
        BaseHttpRequest.loginInfo = null;
    }

    public void setOnBaseResponse(OnBaseResponseListener listener) {
        baseResponseListener = listener;
    }

    final void runOnUiThread(Runnable runnable) {
        // Every callback is posted here, so handleMessage, handlerFail and the listeners run on
        // the main thread one at a time.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    final void handleMessage(Request request, int code, String result) {
        Logger.info(TAG, "code : " + code + ", " + result);
        // 如果是刷新令牌，获取新令牌后重新请求原来请求
        String methodPath = request.url().toString();
        // Reply to a refresh POST: loginInfo is replaced even when the new token is empty. With a
        // token, the saved request is replayed; without one, the listener gets ERROR_NET.
        if (null != refreshRequest && methodPath.contains(METHOD_LOGIN)) {
            loginInfo = parseLogin(result);
            if (TextUtils.isEmpty(loginInfo.getAccessToken())) {
                handlerFail(methodPath, ERROR_NET, null);
            } else {
                httpRequest();
            }
            refreshRequest = null;
        } else if (methodPath.contains(METHOD_LOGIN) || result.contains("error_description")) {
            ResLoginInfo login = parseLogin(result);
            if (null != httpResult) {
                if (!TextUtils.isEmpty(login.getAccessToken())) {
                    loginInfo = login;
                    httpResult.onSuccess(methodPath, result);
                } else {
                    handlerFail(methodPath, code, result);
                }
            }
        } else if (code == HttpURLConnection.HTTP_OK) {
            handlerSuccess(methodPath, result);
        } else if (code == HttpURLConnection.HTTP_FORBIDDEN && !tokenRefreshed &&
                null != loginInfo && null != loginInfo.getRefreshToken()) {
            Logger.info(TAG, "refresh token");
            // 刷新过期令牌
            tokenRefreshed = true;
            refreshRequest = request;
            refreshToken();
        } else {
            // Every other status reports ERROR_NET with a null message, so the HTTP code itself is
            // not passed on.
            handlerFail(methodPath, ERROR_NET, null);
        }
    }

    /**
     * 拦截onSuccess，resCode为1或0时回调成功，否则回调失败
     */
    private void handlerSuccess(String methodPath, String curResult) {
        // The body {"resCode":1,"data":{...}} gives onSuccess the text of data, resCode 0 passes
        // the whole body, and any other value, such as 5, calls onFailure with 5 and resMessage.
        // When a listener is set, OnBaseResponseListener sees every parsed response first.
        if (null != httpResult) {
            BaseResponse baseResponse = parseResult(curResult);
            if (baseResponseListener != null) {
                baseResponseListener.onBaseResponse(baseResponse);
            }
            if (baseResponse.getResCode() == 1) {
                httpResult.onSuccess(methodPath, baseResponse.getResult());
            } else if (baseResponse.getResCode() == 0) {
                httpResult.onSuccess(methodPath, curResult);
            } else {
                handlerFail(methodPath, baseResponse.getResCode(), baseResponse.getResMessage());
            }
        }
    }

    final void handlerFail(String methodPath, int code, String result) {
        // The failure is dropped when no listener is set.
        if (null != httpResult) {
            httpResult.onFailure(methodPath, code, result);
        }
    }
}
