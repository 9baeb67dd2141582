package com.drabefen.nativeapi.adaptor;

/**
 * 登录参数: the engine's login cache, read and written through JNI by these field names.
 */
public class LoginParam {
    public String lastUserName;
    public String userPassword;
    public String lastNickName;
    public String roomPassword;
    /**
     * 1 is an account login, 2 an anonymous one.
     */
    public int userLoginType;
    public boolean loginWithUnRegister;
    public long loginRoomID;
    /**
     * True when lastServerAddr is the server to log in to; false means the default server.
     */
    public boolean setServerAddr;
    public String lastServerAddr;
    public String loginAddrLink;
}
