/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): MeetingCore's
 * natives. State lives in Engine.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.MeetingCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeetingCore.class)
public class ShadowMeetingCore {

    /**
     * The engine starts afresh.
     */
    @Implementation
    protected static void initJNI() {
        Engine.reset();
    }
}
