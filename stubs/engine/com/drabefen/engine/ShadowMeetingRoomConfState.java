/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * MeetingRoomConfState's natives, the room the client is in. State lives in MeetingRoom; each
 * request is answered through the room callbacks that initAction registered.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfStateNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every native here forwards to one static MeetingRoom method, so all room state is shared through
 * MeetingRoom rather than held by this instance.
 */
@Implements(MeetingRoomConfState.class)
public class ShadowMeetingRoomConfState {

    @Implementation
    protected boolean initAction(MeetingRoomConfStateNotify notify) {
        return MeetingRoom.attach(notify);
    }

    @Implementation
    protected void release() {
        MeetingRoom.detach();
    }

    @Implementation
    protected void exitMainMeetingRoom() {
        MeetingRoom.exit();
    }

    @Implementation
    protected void wndState(RoomWndState roomWndState, boolean broadcast) {
        MeetingRoom.layout(roomWndState);
    }

    @Implementation
    protected void kickUser(long chairUserId, long userId) {
        MeetingRoom.kick(chairUserId, userId);
    }

    @Implementation
    protected void closeRoom(int reason, String message) {
        MeetingRoom.closeByLocal(reason);
    }

    @Implementation
    protected void ackQuickRollCall(long userId, long rollCallId, String rollCallCode) {
        MeetingRoom.ackRollCall(userId, rollCallId, rollCallCode);
    }

    @Implementation
    protected void roomEnableVoiceMotivation(boolean enable) {
        MeetingRoom.voiceMotivation(enable);
    }

    @Implementation
    protected void userAudioState(long userId, byte channelId, byte state) {
        MeetingRoom.audio(userId, channelId, state);
    }

    @Implementation
    protected void userVideoState(long userId, byte channelId, byte state) {
        MeetingRoom.video(userId, channelId, state);
    }

    @Implementation
    protected void userDataState(long userId, byte state) {
        MeetingRoom.mainSpeaker(userId, state);
    }

    @Implementation
    protected void userVNCState(long userId, byte state) {
        MeetingRoom.vnc(userId, state, (byte) 0);
    }

    @Implementation
    protected void chatMsg(long srcUserId, long dstUserId, String message) {
        MeetingRoom.chat(srcUserId, dstUserId, message);
    }
}
