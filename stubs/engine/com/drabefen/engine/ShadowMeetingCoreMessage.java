/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * MeetingCoreMessage's natives. The stand-in answers on the main looper, so there is no message
 * thread to set up.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.MeetingCoreMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeetingCoreMessage.class)
public class ShadowMeetingCoreMessage {

    @Implementation
    protected static void initMessageHandler() {
    }

    @Implementation
    protected void init() {
    }
}
