/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): MultiAvmp's
 * natives, receiving users' media streams into renders (kept by MeetingRoom).
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.MultiAvmp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MultiAvmp.class)
public class ShadowMultiAvmp {

    @Implementation
    protected void startRecvMedia(long userId, byte mediaType, byte mediaId, long renderId) {
        MeetingRoom.startReceiving(userId, mediaType, mediaId, renderId);
    }

    @Implementation
    protected void stopRecvMedia(long userId, byte mediaType, byte mediaId) {
        MeetingRoom.stopReceiving(userId, mediaType, mediaId);
    }

    @Implementation
    protected void pauseRecvMedia(long userId, byte mediaType, byte mediaId, boolean pause) {
        for (MeetingRoom.Render render : MeetingRoom.renders()) {
            if (render.userId == userId && render.mediaId == mediaId && mediaType == 2) {
                render.paused = pause;
            }
        }
    }
}
