/*
 * Holds the current user's info in an eagerly created singleton with a volatile field, null until
 * set; getUserInfo and setUserInfo forward to the current-user methods, so both pairs read and
 * write the same field.
 */
package com.drabefen.fmctv.model;

/**
 * 当前登录用户的信息（登录后从平台获取）。set/getUserInfo 与 set/getCurrentUserInfo 是同一个值。
 */
public class UserInfoManager {

    private static final UserInfoManager INSTANCE = new UserInfoManager();

    private volatile CurrentUserInfo currentUserInfo;

    private UserInfoManager() {
    }

    public static UserInfoManager getInstance() {
        return INSTANCE;
    }

    public CurrentUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void setCurrentUserInfo(CurrentUserInfo currentUserInfo) {
        this.currentUserInfo = currentUserInfo;
    }

    /**
     * Same value as getCurrentUserInfo.
     */
    public CurrentUserInfo getUserInfo() {
        return getCurrentUserInfo();
    }

    public void setUserInfo(CurrentUserInfo userInfo) {
        setCurrentUserInfo(userInfo);
    }
}
