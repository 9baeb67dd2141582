/*
 * Plain mutable holder of audio parameters in public fields, with no logic; values stay exactly as
 * assigned.
 */
package com.drabefen.nativeapi.adaptor;

/**
 * 音频参数
 */
public class AudioParam {
    public int encoderID;
    public int agc;
    public int ans;
    public int aec;
    public int vad;
    public int fec;
    public int audioEngine;
    public int capDevIndex;
    public int playDevIndex;
    public int capVolume;
    public int playVolume;
    public boolean capVolumeAutoAdjust;
}
