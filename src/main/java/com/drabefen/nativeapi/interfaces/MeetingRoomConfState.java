package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.VoteItemResult;

/**
 * The room the client is in. initAction registers the callbacks through which the engine reports
 * the room (users, layout, chat, roll call, session); the other methods are requests to the room,
 * answered through those callbacks.
 */
public class MeetingRoomConfState {

    public native boolean initAction(MeetingRoomConfStateNotify notify);

    public native void release();

    public native void exitMainMeetingRoom();

    public native void wndState(RoomWndState roomWndState, boolean broadcast);

    public native void kickUser(long chairUserId, long userId);

    public native void closeRoom(int reason, String message);

    public native void ackQuickRollCall(long userId, long rollCallId, String rollCallCode);

    public native void roomEnableVoiceMotivation(boolean enable);

    /**
     * state: 0 none, 1 waiting, 2 speaking.
     */
    public native void userAudioState(long userId, byte channelId, byte state);

    /**
     * state: 0 closed, 2 broadcasting.
     */
    public native void userVideoState(long userId, byte channelId, byte state);

    /**
     * Main-speaker state: 0 none, 1 waiting, 2 main speaker.
     */
    public native void userDataState(long userId, byte state);

    public native void userVNCState(long userId, byte state);

    public native void chatMsg(long srcUserId, long dstUserId, String message);

    public native void voteResult(long userId, long voteId, long creatorId, boolean anonymous,
                                  VoteItemResult[] results);

    public native void closeVote(long userId, long voteId);
}
