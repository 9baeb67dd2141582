/*
 * Asks the server whether a newer app version exists. It posts the app key, the current version
 * name and the fixed language "zh_cn" as JSON in a "content" form field to the base URL plus
 * "/checkUpdate". The reply is parsed with Gson into UpdateRespone and routed to hasUpdate or
 * noUpdate. A request failure also calls noUpdate, with the request's error code, so that method
 * receives either the server's flag or an error code.
 */
package com.drabefen.libumsm.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.drabefen.libumsm.data.UmsInit;
import com.drabefen.libumsm.http.UmsRequest;
import com.drabefen.libumsm.utils.UmsVersionUtils;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UmsUpdateManager {

    public static void checkUpdate(Context context, final UpdateCallback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        // getUpdateBody throws before any request when no app key is set. The base URL is not
        // checked here, so an unset one makes the URL start with "null".
        builder.add("content", getUpdateBody(context));
        final String url = UmsInit.getBaseUrl() + "/checkUpdate";
        new UmsRequest().post(url, builder.build(), new UmsRequest.RequestCallback() {
            @Override
            public void onSucceed(Object data) {
                UpdateRespone res = new Gson().fromJson((String) data, UpdateRespone.class);
                // Only hasNewVersion decides the branch; otherwise the server's flag is passed on
                // as the code.
                if (res.hasNewVersion) {
                    callback.hasUpdate(res);
                } else {
                    callback.noUpdate(res.flag);
                }
            }

            @Override
            public void onFailure(int error) {
                callback.noUpdate(error);
            }
        });
    }

    private static String getUpdateBody(Context context) {
        if (TextUtils.isEmpty(UmsInit.getAppKey())) {
            throw new NullPointerException("未初始化APP KEY");
        }
        JSONObject object = new JSONObject();
        // This stays null if a put throws.
        String res = null;
        try {
            object.put("appkey", UmsInit.getAppKey());
            object.put("curversion", UmsVersionUtils.getVersionName(context));
            object.put("lang", "zh_cn");
            res = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public interface UpdateCallback {
        void hasUpdate(UpdateRespone updateInfo);

        void noUpdate(int code);
    }

    /**
     * Gson fills these public fields by matching the JSON key names; keys missing from the reply
     * leave 0, null or false.
     */
    public class UpdateRespone {
        public int flag;
        public String msg;
        public String title;
        public String desc;
        public String newVersion;
        public String updateUrl;
        public boolean optionalUpdate;
        public boolean hasNewVersion;
    }
}
