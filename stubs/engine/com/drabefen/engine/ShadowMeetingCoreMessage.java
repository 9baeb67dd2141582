/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * MeetingCoreMessage's natives. State lives in Engine.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.MeetingCoreMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeetingCoreMessage.class)
public class ShadowMeetingCoreMessage {

    @Implementation
    protected static void initMessageHandler() {
        Engine.initMessages();
    }

    @Implementation
    protected void init() {
        Engine.initMessages();
    }
}
