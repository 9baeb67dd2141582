/*
 * Plain holder of video encoding settings, returned by ConfConfig.readVideoParam; all fields are
 * public and start at Java's zero or false.
 */
package com.drabefen.nativeapi.adaptor;

/**
 * 视频参数
 */
public class VideoParam {
    public int width;
    public int heigth;
    public int frameRate;
    public int bitrate;
    public int encoderID;
    public int encoderMode;
    public int keyFrameInterval;
    public int videoCsp;
    public boolean vslip;
    public boolean autoAdjust;
    public boolean denoise;
    public boolean showSysTime;
    public int rotationAngle;
}
