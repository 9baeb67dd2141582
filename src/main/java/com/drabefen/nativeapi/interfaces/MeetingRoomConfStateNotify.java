package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.ChatMsgInfo;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.VoteInfo;

/**
 * Callbacks of the room, registered with MeetingRoomConfState.initAction. They may arrive on any
 * thread.
 */
public interface MeetingRoomConfStateNotify {

    /**
     * The room is entered: room info, local user and the users present have been reported.
     */
    void onInitMeetingCompleted();

    /**
     * state: 0 reconnecting, 1 reconnected, 2 closed.
     */
    void onSessionStateChanged(int state, long userId);

    void onUserKicked(long kickerUserId);

    void onRoomClosed(int reason);

    void onUserEnter(RoomUserInfo userInfo);

    void onUserLeave(long userId);

    /**
     * updateType is one bit of the user update types (16 audio, 32 video, 64 main speaker,
     * 1024 name, 8192 right); userInfo is the user's new state.
     */
    void onUserStateChanged(int updateType, RoomUserInfo userInfo);

    void onWndState(RoomWndState roomWndState, boolean isNewProtocol);

    void onChatMsg(ChatMsgInfo chatMsgInfo);

    void onRoomEnableChat(boolean enable);

    void onRoomEnableP2PChat(boolean enable);

    void onRoomEnablePubChat(boolean enable);

    void onUserEnableChat(long userId, boolean enable);

    void onStartQuickRollCall(long rollCallId, String rollCallCode, long countdownSeconds);

    void onStopQuickRollCall(long rollCallId, String rollCallCode);

    void onRoomEnableVoiceMotivation(boolean enable);

    void onInvitationCode(String invitationCode);

    void onStartVote(long srcUserId, VoteInfo voteInfo);

    void onStopVote(long srcUserId, long voteId);

    void onCloseVote(long srcUserId, long voteId);

    void onBrdVoteResult(long creatorId, VoteInfo voteInfo);
}
