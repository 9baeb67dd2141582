/*
 * Room description read from the server. It has getters only, so its values come from
 * deserialization. The fixed serialVersionUID lets screens pass it along as Serializable. Its
 * inviteList holds ResInviteInfo, which is also Serializable, and the field is declared ArrayList
 * rather than List so its declared type is serializable too.
 */
package com.drabefen.http.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 服务器返回的会议室信息（Gson），在界面之间以 Serializable 传递
 */
public class ResRoomInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int roomId;
    private String roomName;
    private int curUserCount;
    private int maxUserCount;
    private String verifyMode;
    private String attendInviteURL;
    private ArrayList<ResInviteInfo> inviteList;

    public int getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getCurUserCount() {
        return curUserCount;
    }

    public int getMaxUserCount() {
        return maxUserCount;
    }

    public String getVerifyMode() {
        return verifyMode;
    }

    public String getAttendInviteURL() {
        return attendInviteURL;
    }

    public ArrayList<ResInviteInfo> getInviteList() {
        return inviteList;
    }
}
