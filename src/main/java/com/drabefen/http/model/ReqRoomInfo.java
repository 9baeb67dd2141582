/*
 * Parameters for creating or changing a meeting room. The numeric fields are boxed Integer and the
 * rest are String, so a field never set stays null, and null fields are not sent. The number
 * setters take a primitive int, so once set, a number can't be put back to null.
 */
package com.drabefen.http.model;

/**
 * 创建/修改会议室的请求参数；为 null 的字段不发送
 */
public class ReqRoomInfo {

    private Integer roomId;
    private String roomName;
    private Integer maxUserCount;
    private String verifyMode;
    private String ifChairPwd;
    /**
     * ifChairPwd pairs with chairPassword, and ifRoomPwd pairs with password; each flag is a
     * String, not a boolean, so its value is passed through exactly as given.
     */
    private String chairPassword;
    private String ifRoomPwd;
    private String password;

    public Integer getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public Integer getMaxUserCount() {
        return maxUserCount;
    }

    public void setMaxUserCount(int maxUserCount) {
        this.maxUserCount = maxUserCount;
    }

    public String getVerifyMode() {
        return verifyMode;
    }

    public void setVerifyMode(String verifyMode) {
        this.verifyMode = verifyMode;
    }

    public String getIfChairPwd() {
        return ifChairPwd;
    }

    public void setIfChairPwd(String ifChairPwd) {
        this.ifChairPwd = ifChairPwd;
    }

    public String getChairPassword() {
        return chairPassword;
    }

    public void setChairPassword(String chairPassword) {
        this.chairPassword = chairPassword;
    }

    public String getIfRoomPwd() {
        return ifRoomPwd;
    }

    public void setIfRoomPwd(String ifRoomPwd) {
        this.ifRoomPwd = ifRoomPwd;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
