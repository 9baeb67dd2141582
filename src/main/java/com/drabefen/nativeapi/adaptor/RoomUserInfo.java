package com.drabefen.nativeapi.adaptor;

/**
 * 会议室用户信息
 */
public class RoomUserInfo {
    public long userID;
    public String strUserName;
    public String strNickName;
    /**
     * 1 is listener, 2 attender, 3 chair.
     */
    public byte userRight;
    public byte dataState;
    public AudioChannel audioChannel;
    public VideoChannelManager vclmgr;
    /**
     * Screen sharing: 0 none, 2 sharing; vncAudioId is the shared screen's sound (0 none).
     */
    public byte vncState;
    public byte vncAudioId;
    /**
     * Media share (a file played to the room): 0 none, 1 paused, 2 playing, with its audio and
     * video stream ids (0 none).
     */
    public byte mediaShareState;
    public byte mediaShareAudioId;
    public byte mediaShareVideoId;
    /**
     * What the user joined from: 0 a meeting client, 1 a telephone (dial-in), 2 the virtual user of
     * a casting device, which shares the screen cast to it.
     */
    public byte terminalType;
}
