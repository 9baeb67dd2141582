/*
 * Requests the entrance config and relays the first result to the caller, with a 5000 ms timeout
 * posted on the main looper. Each request cancels the previous one, then posts the timeout and
 * only then starts the new EntranceConfig. The proxy removes the timeout and releases the
 * EntranceConfig on success or failure. When the timeout fires first, the request is cancelled and
 * the caller gets failure code 666.
 */
package com.drabefen.manager.model;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.interfaces.EntranceConfig;
import com.drabefen.nativeapi.interfaces.EntranceConfigNotify;

/**
 * 获取登录页面config
 * 当不需要获取时, 调用cancel(不会回调{@link EntranceConfigNotify}中的方法);
 * 当获取config成功/失败时, 回调{@link EntranceConfigNotify}中的相应方法
 */
public final class EntranceConfigModel {

    private static EntranceConfigModel instance = new EntranceConfigModel();
    private EntranceConfig entranceConfig = null;
    /**
     * In milliseconds, as passed to postDelayed.
     */
    int timeOut = 5000;// 超时时间
    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static EntranceConfigModel getInstance() {
        return instance;
    }

    private EntranceConfigModel() {
    }

    private void release() {
        if (entranceConfig != null) {
            entranceConfig.release();
            entranceConfig = null;
        }
    }

    public void cancel() {
        // 移除未触发的超时回调
        handler.removeCallbacksAndMessages(null);
        release();
    }

    public void requestEntranceConfig(EntranceConfigNotify notify) {
        cancel();
        ProxyEntranceConfigNotify proxyNotify = new ProxyEntranceConfigNotify(notify);
        handler.postDelayed(proxyNotify.runnable, timeOut);
        entranceConfig = new EntranceConfig();
        entranceConfig.requestEntranceConfig(proxyNotify);
    }

    private class ProxyEntranceConfigNotify implements EntranceConfigNotify {
        /**
         * Calls cancel before reporting, so the timed-out request is released and no other posted
         * callback stays pending.
         */
        public Runnable runnable = new Runnable() {
            @Override
            public void run() {
                cancel();
                if (notify != null) {
                    notify.onEntranceConfigFailed(666);
                }
            }
        };

        private EntranceConfigNotify notify;
        ProxyEntranceConfigNotify(EntranceConfigNotify notify ) {
            this.notify = notify;
        }

        @Override
        public void onEntranceConfigFailed(int err) {
            // The timeout is removed first, so the caller does not also get code 666 later.
            handler.removeCallbacks(runnable);
            release();
            if (notify != null) {
                notify.onEntranceConfigFailed(err);
            }
        }

        @Override
        public void onEntranceConfigRep(String entranceConfig, String signature) {
            handler.removeCallbacks(runnable);
            release();
            if (notify != null) {
                notify.onEntranceConfigRep(entranceConfig, signature);
            }
        }
    }
}
