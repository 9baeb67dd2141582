package com.drabefen.nativeapi.adaptor;

/**
 * 视频通道
 */
public class VideoChannel {
    public byte id;
    public String name;
    public int capDevIndex;
    public byte operation;
    /**
     * See {@link State}.
     */
    public byte state;
    public boolean hasVideo;
    /**
     * 2 while video is being received.
     */
    public byte recvVideo;
}
