/*
 * Sends an asynchronous POST through one shared OkHttp client with 15-second connect, read and
 * write timeouts. It relays the outcome to a RequestCallback on the main thread through a Handler
 * on the main Looper. Each path ends in one onSucceed or onFailure post: -1 for a bad request or
 * no answer, the HTTP status for a non-2xx answer. A null callback drops the outcome.
 */
package com.drabefen.libumsm.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts to the analytics service. The answer comes back on the main thread: the body text on
 * HTTP 2xx, otherwise the HTTP status (or -1 when no answer came).
 */
public class UmsRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface RequestCallback {
        /**
         * @param data the response body, a String
         */
        void onSucceed(Object data);

        void onFailure(int error);
    }

    public void post(String url, RequestBody body, final RequestCallback callback) {
        Request request;
        try {
            // A bad or null url, or a missing body, makes the builder throw; catching here turns
            // that into the same -1 failure as a network error instead of throwing at the caller.
            request = new Request.Builder().url(url).post(body).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            deliverFailure(callback, -1);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, -1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, the non-2xx one included,
                // which gives the connection back to OkHttp.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        deliverFailure(callback, response.code());
                        return;
                    }
                    // The body is read here on OkHttp's worker thread, before posting, because
                    // string() does I/O; an absent body counts as empty text.
                    final String text = responseBody != null ? responseBody.string() : "";
                    if (callback != null) {
                        MAIN.post(() -> callback.onSucceed(text));
                    }
                } catch (IOException e) {
                    deliverFailure(callback, -1);
                }
            }
        });
    }

    private static void deliverFailure(final RequestCallback callback, final int error) {
        if (callback != null) {
            MAIN.post(() -> callback.onFailure(error));
        }
    }
}
