/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * VideoRenderManager's natives, remote video renders (kept by MeetingRoom).
 */
package com.drabefen.engine;

import android.view.SurfaceView;

import com.drabefen.nativeapi.interfaces.VideoRenderManager;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoRenderManager.class)
public class ShadowVideoRenderManager {

    @Implementation
    protected long addRemoteRender(long userId, byte mediaId, SurfaceView surfaceView, VideoRenderNotify notify) {
        // The SurfaceView is dropped and no video is ever drawn; only the render's record is kept,
        // whereas the engine's render shows the user's video in that view.
        return MeetingRoom.addRender(userId, mediaId, notify);
    }

    @Implementation
    protected void setRemoteRenderWnd(long renderId, SurfaceView surfaceView, VideoRenderNotify notify) {
        MeetingRoom.Render render = MeetingRoom.render(renderId);
        if (render != null) {
            render.notify = notify;
        }
    }

    @Implementation
    protected void setRemoteRenderDisplayMode(long renderId, int mode) {
        MeetingRoom.Render render = MeetingRoom.render(renderId);
        if (render != null) {
            render.displayMode = mode;
        }
    }

    @Implementation
    protected void pauseRender(long renderId, boolean pause) {
        MeetingRoom.Render render = MeetingRoom.render(renderId);
        if (render != null) {
            render.paused = pause;
        }
    }

    @Implementation
    protected void removeRemoteRender(long renderId) {
        MeetingRoom.removeRender(renderId);
    }
}
