/*
 * Holds one room info in an eagerly created singleton; the volatile field lets a value set on one
 * thread be read on another, and it is null until first set.
 */
package com.drabefen.fmctv.model;

/**
 * 刚创建的会议室：CreateActivity 存入，MeetInfoActivity 启动时读取。
 */
public class RoomInfoManager {

    private static final RoomInfoManager INSTANCE = new RoomInfoManager();

    private volatile MeetingRoomInfo roomInfo;

    private RoomInfoManager() {
    }

    public static RoomInfoManager getInstance() {
        return INSTANCE;
    }

    public MeetingRoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(MeetingRoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }
}
