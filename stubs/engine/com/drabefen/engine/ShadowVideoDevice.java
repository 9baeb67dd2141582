/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * VideoDevice's natives, the local camera frames handed to the engine. The stand-in sends them
 * to no one: no other client of the room sees video.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.VideoDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoDevice.class)
public class ShadowVideoDevice {

    @Implementation
    protected void writeVideoSample(long timeStamp, byte[] data, int length) {
    }

    @Implementation
    protected void clearVideoDevice() {
    }
}
