package com.drabefen.manager.model;

import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.VideoChannel;
import com.drabefen.nativeapi.adaptor.VideoChannelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A user in the room, as a snapshot of the engine's RoomUserInfo. Each state update builds a new
 * object, so a held BaseUser keeps the state it had when it was reported. The kind (chair,
 * attender, listener) comes from the user's right.
 */
public abstract class BaseUser {

    /**
     * Main-speaker (dataState) and speech (audioChannel.state) values.
     */
    static final int STATE_NONE = 0;
    static final int STATE_WAIT = 1;
    static final int STATE_DONE = 2;

    protected final RoomUserInfo userInfo;
    private boolean localUser;
    private boolean poll;

    protected BaseUser(RoomUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    void setLocalUser(boolean localUser) {
        this.localUser = localUser;
    }

    public long getUserID() {
        return userInfo.userID;
    }

    /**
     * The nickname, or the account name when no nickname was given.
     */
    public String getNickName() {
        if (userInfo.strNickName == null || userInfo.strNickName.isEmpty()) {
            return userInfo.strUserName;
        }
        return userInfo.strNickName;
    }

    public boolean isLocalUser() {
        return localUser;
    }

    public abstract boolean isChair();

    public abstract boolean isAttender();

    public abstract boolean isListener();

    public boolean isTelephoneUser() {
        return userInfo.terminalType == 1;
    }

    public boolean isMainSpeakerDone() {
        return userInfo.dataState == STATE_DONE;
    }

    public boolean isMainSpeakerWait() {
        return userInfo.dataState == STATE_WAIT;
    }

    public boolean isMainSpeakerNone() {
        return userInfo.dataState == STATE_NONE;
    }

    private int speechState() {
        return userInfo.audioChannel == null ? STATE_NONE : userInfo.audioChannel.state;
    }

    public boolean isVncDone() {
        return userInfo.vncState == STATE_DONE;
    }

    public boolean isVncNone() {
        return userInfo.vncState == STATE_NONE;
    }

    public byte getVncAudioId() {
        return userInfo.vncAudioId;
    }

    /**
     * Changes this snapshot only; the room is told through VncRecvModel / VncSendModel.
     */
    public void setVncState(byte state) {
        userInfo.vncState = state;
    }

    /**
     * 0 none, 1 paused, 2 playing.
     */
    public byte getMediaShareState() {
        return userInfo.mediaShareState;
    }

    public boolean isMediaShareDone() {
        return userInfo.mediaShareState == STATE_DONE;
    }

    public boolean isMediaSharePause() {
        return userInfo.mediaShareState == 1;
    }

    public byte getMediaShareAudioId() {
        return userInfo.mediaShareAudioId;
    }

    public byte getMediaShareVideoId() {
        return userInfo.mediaShareVideoId;
    }

    public boolean isSpeechDone() {
        return speechState() == STATE_DONE;
    }

    public boolean isSpeechWait() {
        return speechState() == STATE_WAIT;
    }

    public boolean isSpeechNone() {
        return speechState() == STATE_NONE;
    }

    /**
     * True while any of the user's cameras is broadcast.
     */
    public boolean isVideoDone() {
        return getVideoManager().hasStateDone();
    }

    /**
     * True while any of the user's video is being received.
     */
    public boolean hasWatchVideo() {
        return getVideoManager().isRecvVideo();
    }

    /**
     * Set locally while the user's video is shown without being broadcast (polling).
     */
    public boolean isPoll() {
        return poll;
    }

    public void setPollState(boolean poll) {
        this.poll = poll;
    }

    /**
     * Listeners may not speak.
     */
    public boolean checkAudioPermission() {
        return !isListener();
    }

    /**
     * The chair and the main speaker may switch other users' microphones and cameras.
     */
    public boolean checkControlRemotePermission() {
        return isChair() || isMainSpeakerDone();
    }

    /**
     * The chair and the main speaker may manage other users in the user list.
     */
    public boolean checkHighestPermission() {
        return isChair() || isMainSpeakerDone();
    }

    public boolean isAudioDeviceConnected() {
        return userInfo.audioChannel != null;
    }

    public boolean isVideoDeviceConnected() {
        for (VideoChannel channel : getVideoChannelList()) {
            if (channel.hasVideo) {
                return true;
            }
        }
        return false;
    }

    public VideoChannelManager getVideoManager() {
        if (userInfo.vclmgr == null) {
            userInfo.vclmgr = new VideoChannelManager();
        }
        return userInfo.vclmgr;
    }

    /**
     * A copy of the user's video channels.
     */
    public List<VideoChannel> getVideoChannelList() {
        return new ArrayList<>(getVideoManager().getChannelList());
    }

    RoomUserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getUserID() + ", " + getNickName() + "}";
    }
}
