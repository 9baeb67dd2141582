package com.drabefen.nativeapi.interfaces;

/**
 * 内核消息: sets up delivery of the engine's messages to Java. MeetingCore.init calls both after
 * initJNI.
 */
public class MeetingCoreMessage {
    private static MeetingCoreMessage instance = new MeetingCoreMessage();

    public static native void initMessageHandler();

    public native void init();

    private MeetingCoreMessage() {
    }

    public static MeetingCoreMessage getInstance() {
        return instance;
    }
}
