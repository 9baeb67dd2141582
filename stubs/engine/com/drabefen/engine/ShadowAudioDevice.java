/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): AudioDevice's
 * natives. addSource hands out a new playback source for received share audio.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.AudioDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioDevice.class)
public class ShadowAudioDevice {

    private static int nextHandle = 1;

    @Implementation
    protected int addSource() {
        synchronized (ShadowAudioDevice.class) {
            return nextHandle++;
        }
    }
}
