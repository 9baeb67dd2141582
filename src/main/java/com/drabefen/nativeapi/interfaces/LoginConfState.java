/*
 * Binds a native login flow to a UI callback. initAction stores the returned handle, and release
 * destroys it once and resets it to 0.
 */
package com.drabefen.nativeapi.interfaces;

/**
 * 登陆
 */
public class LoginConfState {
    private int objId = 0;

    public native void cancelLogin();

    public native void cheakUpdate();

    public native void destroy(int i);

    public native void loginServer();

    public native int setUICallBack(LoginConfStateNotify loginConfStateNotify);

    public native void startSelectRoom();

    public void initAction(LoginConfStateNotify actionNotify) {
        this.objId = setUICallBack(actionNotify);
    }

    public void release() {
        if (this.objId != 0) {
            destroy(this.objId);
            this.objId = 0;
        }
    }
}
