/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * VideoDevice's natives, the local camera frames handed to the engine (counted by MeetingRoom).
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.VideoDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoDevice.class)
public class ShadowVideoDevice {

    @Implementation
    protected void writeVideoSample(long timeStamp, byte[] data, int length) {
        if (data != null && length > 0) {
            MeetingRoom.videoSample();
        }
    }

    @Implementation
    protected void clearVideoDevice() {
        MeetingRoom.clearVideoSamples();
    }
}
