/*
 * Asks the native ClientUpdate whether the client needs an update and posts the answer, none or a
 * version with its download list, to the main thread, where the native object is released before
 * the listener hears it. checkUpdate releases the one ClientUpdate before each new check, and
 * clearListener stops the answers without stopping the check.
 */
package com.drabefen.fmctv.fsutils;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.interfaces.ClientUpdate;
import com.drabefen.nativeapi.interfaces.ClientUpdateNotify;

/**
 * 配置中心不可用时的升级检查：通过底层 ClientUpdate 向用户设置的登录服务器查询。
 * 底层在自己的线程回答，结果在主线程回调 {@link UpdateListener}。
 */
public class UpdateChecker {

    public interface UpdateListener {
        void onNotUpdateNeeded();

        void onUpdateAvailable(boolean forceUpdate, String version, String[] serverList);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ClientUpdate clientUpdate = new ClientUpdate();
    private UpdateListener listener;

    private final ClientUpdateNotify notify = new ClientUpdateNotify() {
        @Override
        public void onNoUpdate() {
            handler.post(() -> {
                // Released even when no listener is set.
                clientUpdate.release();
                if (listener != null) {
                    listener.onNotUpdateNeeded();
                }
            });
        }

        @Override
        public void onUpdate(boolean mustUpdate, String upgradeVersion, String[] downloadUrl) {
            handler.post(() -> {
                clientUpdate.release();
                if (listener != null) {
                    listener.onUpdateAvailable(mustUpdate, upgradeVersion, downloadUrl);
                }
            });
        }
    };

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    public void checkUpdate() {
        // Releases any earlier check on this same object first.
        clientUpdate.release();
        clientUpdate.checkUpdate(notify);
    }
}
