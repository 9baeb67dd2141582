/*
 * A single channel state whose getValue gives the byte 2, for comparing with channel state bytes.
 */
package com.drabefen.nativeapi.adaptor;

/**
 * 视频通道状态
 */
public enum State {
    State_Done((byte) 2);

    private final byte value;

    State(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
