/*
 * Serializable holder for a meeting room's numeric id and name, read through two getters.
 */
package com.drabefen.fmctv.model;

import java.io.Serializable;

public class MeetingRoomInfo implements Serializable{
    private int roomId;
    private String roomName;

    public int getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

}
