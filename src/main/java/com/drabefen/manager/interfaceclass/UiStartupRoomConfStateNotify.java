/*
 * Wraps a StartupRoomConfStateNotify so that no callback is forwarded directly. Each one is posted
 * as a UiRunnable through a BaseUiHandler built from the given activity reference, and the
 * runnable then calls the wrapped notify. Arguments are captured as final locals and passed on
 * unchanged when the runnable runs.
 */
package com.drabefen.manager.interfaceclass;

import android.app.Activity;

import com.drabefen.nativeapi.interfaces.StartupRoomConfStateNotify;

import java.lang.ref.WeakReference;

/**
 * 在主线程中回调{@link StartupRoomConfStateNotify}的接口代理类。
 */
public class UiStartupRoomConfStateNotify implements StartupRoomConfStateNotify {
    /**
     * Target of every posted callback; the constructor rejects null, so the runnables dereference
     * it without checks.
     */
    private volatile StartupRoomConfStateNotify notify;

    private BaseUiHandler uiHandler;

    public UiStartupRoomConfStateNotify(StartupRoomConfStateNotify notify,
                                        WeakReference<Activity> activityRef) {

        if (notify == null) {
            throw new IllegalArgumentException("the notify must not be null");
        }

        this.notify = notify;

        // One handler per wrapper, shared by every callback.
        uiHandler = new BaseUiHandler(activityRef);
    }

    @Override
    public void inputRoomPassword(final boolean isFrontVerify) {
        uiHandler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                notify.inputRoomPassword(isFrontVerify);
            }
        });
    }

    @Override
    public void onActionResult(final int result) {
        uiHandler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                notify.onActionResult(result);
            }
        });
    }

    @Override
    public void onNeedUpdate(final boolean mustUpdate,
                             final String upgradeVersion, final String[] downloadUrl) {

        uiHandler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                // The downloadUrl array is passed by reference, so changes made to it before the
                // runnable runs are seen by notify.
                notify.onNeedUpdate(mustUpdate, upgradeVersion, downloadUrl);
            }
        });
    }

    @Override
    public void onSessionClosed() {
        uiHandler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                notify.onSessionClosed();
            }
        });
    }

    @Override
    public void onSessionCreateFailed() {
        uiHandler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                notify.onSessionCreateFailed();
            }
        });
    }

    @Override
    public void onState(final int state) {
        uiHandler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                notify.onState(state);
            }
        });
    }

    @Override
    public void onUserCancel() {
        uiHandler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                notify.onUserCancel();
            }
        });
    }
}
