/*
 * Bridges OkHttp's background callbacks to the owning BaseHttpRequest: each outcome is moved onto
 * the main thread and passed, together with the original request, to handlerFail or handleMessage.
 */
package com.drabefen.http.base;

import com.drabefen.log.Logger;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

class BaseHttpRequestCallback implements Callback {

    final BaseHttpRequest outer;
    final Request request;

    BaseHttpRequestCallback(BaseHttpRequest outer, Request request) {
        this.outer = outer;
        this.request = request;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        final String exception = e.getMessage();
        Logger.debug(BaseHttpRequest.TAG, "exception : " + e.toString());
        Logger.info(BaseHttpRequest.TAG, "错误信息 : " + exception);
        outer.runOnUiThread(() -> {
            // A TLS handshake failure reports ERROR_HAND_SHAKE_CERT; any other I/O error reports
            // ERROR_NET; both carry the exception message.
            if (e instanceof SSLHandshakeException) {
                outer.handlerFail(request.url().toString(),
                        BaseHttpRequest.ERROR_HAND_SHAKE_CERT, exception);
            } else {
                outer.handlerFail(request.url().toString(), BaseHttpRequest.ERROR_NET, exception);
            }
        });
        if (!call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        final int code = response.code();
        // The body is read here on the OkHttp thread, because Android forbids network reads on the
        // main thread, and only the finished string is handed over.
        final String result = response.body().string();
        Logger.info(BaseHttpRequest.TAG, "code : " + code);
        Logger.info(BaseHttpRequest.TAG, "result : " + result);
        outer.runOnUiThread(() -> outer.handleMessage(request, code, result));
        response.body().close();
        if (!call.isCanceled()) {
            call.cancel();
        }
    }
}
