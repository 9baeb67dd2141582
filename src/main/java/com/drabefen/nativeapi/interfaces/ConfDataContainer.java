/*
 * Exposes one eagerly created instance whose other methods are all native bindings into the
 * conference core. They cover audio and video parameters, room info, cached login and network
 * settings, the room file list and per-user audio receive control. The private constructor leaves
 * getInstance as the only access path. These methods need the native libraries that
 * MeetingCore.init loads before it calls initJNI and then init here with its own arguments plus
 * the log directory path.
 */
package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.AudioParam;
import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.adaptor.VideoParam;

/**
 * 会议内容
 */
public class ConfDataContainer {
    /**
     * Created when the class loads; construction does no native work.
     */
    private static ConfDataContainer s_Container = new ConfDataContainer();

    public native void applyAudioParam(AudioParam audioParam);

    public native void applyVideoParam(VideoParam videoParam);

    public native void exitMeetingRoom();

    public native RoomInfo getCurrentRoomInfo();

    public native LoginParam getLoginInfoFromCache();

    public native NetworkParam getLoginNetworkParamFromCache();

    public native FileListItem[] getRoomFileList();

    public native VideoParam getVideoState(long j);

    @SuppressWarnings("unused")
    public native boolean init(String logFullName, String roomDir, String path, String createSite);

    public native void release();

    public native void saveLoginParamFromCache();

    public native void setAudioMute(boolean z);

    public native boolean setAudioPlayState(boolean z);

    public native boolean setCurrentRoomInfo(RoomInfo roomInfo);

    public native boolean setCurrentRoomInfoByRoomID(long j, String str);

    public native void setLoginInfoToCache(LoginParam loginParam);

    public native void setLoginNetworkParamToCache(NetworkParam networkParam);

    public native boolean startAudioCapture();

    public native void startRecvUserAudio(long j);

    public native void stopMediaShare(long j);

    public native void stopRecvUserAudio(long j);

    private ConfDataContainer() {
    }

    public static ConfDataContainer getInstance() {
        return s_Container;
    }
}
