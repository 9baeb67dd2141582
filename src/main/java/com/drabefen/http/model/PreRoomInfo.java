package com.drabefen.http.model;

/**
 * Gson model of the room-info answer read before joining a room: the company that owns the room.
 */
public class PreRoomInfo {

    private int companyId;

    public int getCompanyId() {
        return companyId;
    }
}
