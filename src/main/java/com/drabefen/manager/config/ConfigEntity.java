/*
 * Plain mutable holder of saved settings, with public fields and no logic, so any code holding it
 * can change a setting directly. Fields that are never filled keep the Java defaults of null, 0 or
 * false.
 */
package com.drabefen.manager.config;

/**
 * The saved settings that ConfigService loads from and writes to SharedPreferences.
 */
public class ConfigEntity {
    public String name;
    public String password;
    public long roomID;
    public String strRoomNodeID;
    public boolean isSaveNameAndPw;
    public boolean isSaveDefaultServer;
    public String serverIp;
    public String serverIpHistory;
    public boolean serverLoginMode;
    public String meetingId;
    public String nickname;
    public String roomName;
    public boolean showOfflineUser;
    public String audioNCodec;
    public int codec;
    public String videoSize;
    public String serverVideoSize;
    public int videoModel;
    public int videoFrameRate;
    public int videoBitrate;
    public boolean isStartByParam;
    public boolean isNormalExit;
    public boolean isLoginByRoomID;
    public boolean isConfigValid;
    public boolean showSysTime;
    public boolean denoise;
    public boolean upsideDown;
    public int encoderMode;
}
