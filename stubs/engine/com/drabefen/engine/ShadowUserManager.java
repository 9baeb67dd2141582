/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * UserManager's natives, the users of the room the client is in (kept by MeetingRoom).
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.VideoChannel;
import com.drabefen.nativeapi.interfaces.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UserManager.class)
public class ShadowUserManager {

    @Implementation
    protected RoomUserInfo getLocalUser() {
        return MeetingRoom.localUser();
    }

    @Implementation
    protected long getLocalUserID() {
        return MeetingRoom.localUserId();
    }

    @Implementation
    protected RoomUserInfo getUser(long userId) {
        return MeetingRoom.user(userId);
    }

    @Implementation
    protected void writeUserVideoInfo(long userId, VideoChannel videoChannel) {
        MeetingRoom.writeVideoChannel(userId, videoChannel);
    }
}
