/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * ConfDataContainer's natives for start-up, the login cache, the current room and video
 * parameters. State lives in Engine.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.adaptor.VideoParam;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConfDataContainer.class)
public class ShadowConfDataContainer {

    /**
     * MeetingCore.init passes (library dir, config.xml text, config dir, log dir).
     */
    @Implementation
    protected boolean init(String logFullName, String roomDir, String path, String createSite) {
        return Engine.init(roomDir, path);
    }

    @Implementation
    protected void setLoginInfoToCache(LoginParam loginParam) {
        Engine.setLoginCache(loginParam);
    }

    @Implementation
    protected LoginParam getLoginInfoFromCache() {
        return Engine.getLoginCache();
    }

    @Implementation
    protected void setLoginNetworkParamToCache(NetworkParam networkParam) {
        Engine.setNetworkCache(networkParam);
    }

    @Implementation
    protected NetworkParam getLoginNetworkParamFromCache() {
        return Engine.getNetworkCache();
    }

    @Implementation
    protected void saveLoginParamFromCache() {
        Engine.saveLoginCache();
    }

    @Implementation
    protected RoomInfo getCurrentRoomInfo() {
        return Engine.getCurrentRoom();
    }

    @Implementation
    protected boolean setCurrentRoomInfo(RoomInfo roomInfo) {
        return Engine.setCurrentRoom(roomInfo);
    }

    @Implementation
    protected boolean setCurrentRoomInfoByRoomID(long roomID, String roomNodeID) {
        return Engine.setCurrentRoomById(roomID, roomNodeID);
    }

    /**
     * The room's file list (its file server, kept by ShareEngine).
     */
    @Implementation
    protected FileListItem[] getRoomFileList() {
        return ShareEngine.roomFileList();
    }

    /**
     * Ends a user's media share in the room.
     */
    @Implementation
    protected void stopMediaShare(long userId) {
        MeetingRoom.mediaShare(userId, (byte) 0, (byte) 0, (byte) 0);
    }

    @Implementation
    protected void applyVideoParam(VideoParam videoParam) {
        Engine.applyVideoParam(videoParam);
    }
}
