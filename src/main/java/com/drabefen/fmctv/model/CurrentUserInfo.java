/*
 * Serializable record of the signed-in user's company id, display name and level string.
 */
package com.drabefen.fmctv.model;

import android.text.TextUtils;

import java.io.Serializable;

public class CurrentUserInfo implements Serializable {

    private int companyId;

    /**
     * 登录信息
     */
    private String displayName;
    private String userLevel;

    public int getCompanyId() {
        return companyId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserLevel() {
        return userLevel;
    }

    /**
     * 该用户是否是管理员
     */
    public boolean isUserAdmin() {
        // Admin means a level of exactly "1" or "2"; null, empty or any other value is not admin.
        String userLevel = getUserLevel();
        if (!TextUtils.isEmpty(userLevel)
                && (userLevel.equals("2") || userLevel.equals("1"))) {
            return true;
        }
        return false;
    }
}
