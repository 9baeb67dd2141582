package com.drabefen.nativeapi.adaptor;

/**
 * A chat message as the engine reports it. dstUserId 0 means everyone.
 */
public class ChatMsgInfo {
    public long srcUserId;
    public long dstUserId;
    public byte[] msg;
    public ChatProxyUser srcRealUser;
    public ChatProxyUser dstRealUser;
}
