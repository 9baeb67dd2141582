/*
 * Read-only invite entry carried in ResRoomInfo's inviteList; it is Serializable with a fixed
 * serialVersionUID so it can travel with that room between screens.
 */
package com.drabefen.http.model;

import java.io.Serializable;

/**
 * 会议室邀请码（Gson）。userRight：2 参会者，3 主持人；expires：失效时刻，毫秒
 */
public class ResInviteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inviteCode;
    private int userRight;
    private long expires;

    public String getInviteCode() {
        return inviteCode;
    }

    public int getUserRight() {
        return userRight;
    }

    public long getExpires() {
        return expires;
    }
}
