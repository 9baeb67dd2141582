/*
 * Connects one engine room to the app's singleton models. The constructor creates the room's
 * MeetingRoomConfState, hands it to each model that sends requests, then registers this object for
 * the room's callbacks. Each callback forwards its data to the model that owns that part of the
 * state. User callbacks reach two or more models in a fixed order, with UserModel's BaseUser
 * snapshot passed on to the video and share models. releaseObj ends the room's state and calls
 * releaseObj on the models, so a later room starts with fresh instances.
 */
package com.drabefen.manager.model;

import android.app.Activity;

import com.drabefen.log.Logger;
import com.drabefen.manager.share.MediaShareModel;
import com.drabefen.manager.share.VncRecvModel;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.nativeapi.adaptor.ChatMsgInfo;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.VoteInfo;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfStateNotify;

import java.lang.ref.WeakReference;

/**
 * The bridge between the engine's room and the models. It creates the room's
 * MeetingRoomConfState, hands it to the models that send requests, registers itself for the
 * room's callbacks and routes each callback to the model that owns it. releaseObj ends the room
 * and drops the models, so the next room starts with fresh ones.
 */
public class MeetingRoomNotify implements MeetingRoomConfStateNotify {

    private static final String TAG = "MeetingRoomNotify";

    /**
     * Held weakly so this object does not keep the screen alive; the shown code only reads it for
     * the log line in onInitMeetingCompleted.
     */
    private final WeakReference<? extends Activity> activity;
    private MeetingRoomConfState meetingRoomConfState;

    public MeetingRoomNotify(WeakReference<? extends Activity> activity) {
        this.activity = activity;
        // The models all receive the state before initAction registers this object. A callback
        // that arrives right after registration therefore finds every model already able to send
        // requests.
        meetingRoomConfState = new MeetingRoomConfState();
        MeetingModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        AudioModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        ChatModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        VoteModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        UserModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        VideoModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        CameraDeviceController.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        VncRecvModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        VncSendModel.getInstance().setMeetingRoomConfState(meetingRoomConfState);
        // A failed registration is only logged and construction goes on. The models keep the
        // state, but no room callbacks reach this object.
        if (!meetingRoomConfState.initAction(this)) {
            Logger.error(TAG, "room callbacks not registered");
        }
    }

    /**
     * Ends the room's callbacks and drops the models.
     */
    public void releaseObj() {
        // The null check means a second releaseObj call releases the state only once. The model
        // releases below still run on every call.
        if (meetingRoomConfState != null) {
            meetingRoomConfState.release();
            meetingRoomConfState = null;
        }
        MeetingModel.releaseObj();
        AudioModel.releaseObj();
        ChatModel.releaseObj();
        VoteModel.releaseObj();
        VideoModel.releaseObj();
        UserModel.releaseObj();
        VncRecvModel.releaseObj();
        VncSendModel.releaseObj();
        UploadFileModel.releaseObj();
        WhiteBoardModel.releaseObj();
        MediaShareModel.releaseObj();
    }

    @Override
    public void onInitMeetingCompleted() {
        Logger.info(TAG, "init meeting completed, activity " + (activity.get() != null));
        MeetingModel.getInstance().notifyInitMeetingCompleted();
    }

    @Override
    public void onSessionStateChanged(int state, long userId) {
        // Maps the engine's int to a SessionState by ordinal position. A negative value, or one at
        // or past the number of constants, falls back to CLOSED. For example, with five constants,
        // states 0 to 4 map directly and 5 becomes CLOSED.
        MeetingModel.SessionState[] states = MeetingModel.SessionState.values();
        MeetingModel.SessionState sessionState = state >= 0 && state < states.length
                ? states[state] : MeetingModel.SessionState.CLOSED;
        MeetingModel.getInstance().notifySessionStateChanged(sessionState, userId);
    }

    @Override
    public void onUserKicked(long kickerUserId) {
        MeetingModel.getInstance().notifyUserKicked(kickerUserId);
    }

    @Override
    public void onRoomClosed(int reason) {
        MeetingModel.getInstance().notifyRoomClosed(reason);
    }

    @Override
    public void onUserEnter(RoomUserInfo userInfo) {
        // UserModel builds the new BaseUser from the engine data, and VideoModel gets that same
        // snapshot.
        BaseUser user = UserModel.getInstance().onUserEnter(userInfo);
        VideoModel.getInstance().onUserVideoChanged(user);
    }

    @Override
    public void onUserLeave(long userId) {
        // VideoModel is told before UserModel removes the user.
        VideoModel.getInstance().onUserLeave(userId);
        UserModel.getInstance().onUserLeave(userId);
    }

    @Override
    public void onUserStateChanged(int updateType, RoomUserInfo userInfo) {
        // A null result skips every follow-up model update. Otherwise video is refreshed on every
        // update type.
        BaseUser user = UserModel.getInstance().onUserStateChanged(updateType, userInfo);
        if (user != null) {
            VideoModel.getInstance().onUserVideoChanged(user);
        }
        // A VNC update goes to both the receive side and the send side. A media-share update goes
        // only to MediaShareModel.
        if (user != null && updateType == UserModel.UPDATE_VNC) {
            VncRecvModel.getInstance().updateVncState(user);
            VncSendModel.getInstance().updateSendVncState(user);
        } else if (user != null && updateType == UserModel.UPDATE_MEDIA_SHARE) {
            MediaShareModel.getInstance().updateMediaShareState(user);
        }
    }

    @Override
    public void onWndState(RoomWndState roomWndState, boolean isNewProtocol) {
        // The split area can be absent. In that case the video data blocks stay unchanged, but the
        // layout type is still updated from the window state.
        if (roomWndState.splitArea != null) {
            VideoModel.getInstance().onVideosDataBlock(roomWndState.splitArea.dataBlockList);
        }
        MeetingModel.getInstance().updateLayoutType(roomWndState, isNewProtocol);
    }

    @Override
    public void onChatMsg(ChatMsgInfo chatMsgInfo) {
        ChatModel.getInstance().onChatMsg(chatMsgInfo);
    }

    @Override
    public void onRoomEnableChat(boolean enable) {
        ChatModel.getInstance().onRoomEnableChat(enable);
    }

    @Override
    public void onRoomEnableP2PChat(boolean enable) {
        ChatModel.getInstance().onRoomEnableP2PChat(enable);
    }

    @Override
    public void onRoomEnablePubChat(boolean enable) {
        ChatModel.getInstance().onRoomEnablePubChat(enable);
    }

    @Override
    public void onUserEnableChat(long userId, boolean enable) {
        ChatModel.getInstance().onUserEnableChat(userId, enable);
    }

    @Override
    public void onStartQuickRollCall(long rollCallId, String rollCallCode, long countdownSeconds) {
        MeetingModel.getInstance().onStartQuickRollCall(rollCallId, rollCallCode, countdownSeconds);
    }

    @Override
    public void onStopQuickRollCall(long rollCallId, String rollCallCode) {
        MeetingModel.getInstance().onStopQuickRollCall(rollCallId, rollCallCode);
    }

    @Override
    public void onRoomEnableVoiceMotivation(boolean enable) {
        MeetingModel.getInstance().onRoomEnableVoiceMotivation(enable);
    }

    @Override
    public void onInvitationCode(String invitationCode) {
        MeetingModel.getInstance().setInvitationCode(invitationCode);
    }

    @Override
    public void onStartVote(long srcUserId, VoteInfo voteInfo) {
        VoteModel.getInstance().onStartVoteCallBack(srcUserId, voteInfo);
    }

    @Override
    public void onStopVote(long srcUserId, long voteId) {
        VoteModel.getInstance().onStopVoteCallBack(srcUserId, voteId);
    }

    @Override
    public void onCloseVote(long srcUserId, long voteId) {
        VoteModel.getInstance().onCloseVoteCallBack(srcUserId, voteId);
    }

    @Override
    public void onBrdVoteResult(long creatorId, VoteInfo voteInfo) {
        VoteModel.getInstance().onBrdVoteResultCallBack(creatorId, voteInfo);
    }
}
