package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.VideoChannel;

/**
 * The engine's list of the users in the current room.
 */
public class UserManager {
    private static UserManager instance = null;

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * null when no room is entered.
     */
    public native RoomUserInfo getLocalUser();

    public native long getLocalUserID();

    public native RoomUserInfo getUser(long userId);

    /**
     * Writes one video channel (device, state, operation) of a user to the room.
     */
    public native void writeUserVideoInfo(long userId, VideoChannel videoChannel);
}
