/*
 * Holds one audio channel's state as a single public byte.
 */
package com.drabefen.nativeapi.adaptor;

/**
 * 音频通道
 */
public class AudioChannel {
    public byte state;
}
