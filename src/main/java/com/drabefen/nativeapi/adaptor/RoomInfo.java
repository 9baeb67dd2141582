package com.drabefen.nativeapi.adaptor;

/**
 * 会议室信息
 */
public class RoomInfo {
    public long roomID;
    public String roomName;
    public String roomNodeID;
    public int curUserCount;
    public int maxUserCount;
    /**
     * The enable flags below are 1 when on.
     */
    public int enableChat;
    public int enableP2PChat;
    public int enablePubChat;
    public int enableVoiceMotivation;
}
