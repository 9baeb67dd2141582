package com.drabefen.nativeapi.adaptor;

/**
 * 会议室能力配置
 */
public class RoomConfig {
    /**
     * 1 when the product has video.
     */
    public int enableVideo;
    public int videoWidth;
    public int videoHeight;
}
