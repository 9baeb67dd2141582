/*
 * Singleton, created on the first getInstance call, whose native methods manage remote video
 * renders. addRemoteRender returns an id that the other methods take to move the render to another
 * surface, change its display mode, pause it or remove it.
 */
package com.drabefen.nativeapi.interfaces;

import android.view.SurfaceView;

/**
 * Renders of remote video into surfaces.
 */
public class VideoRenderManager {
    private static VideoRenderManager instance = null;

    public static VideoRenderManager getInstance() {
        if (instance == null) {
            instance = new VideoRenderManager();
        }
        return instance;
    }

    /**
     * Returns the render id, used by the other methods.
     */
    public native long addRemoteRender(long userId, byte mediaId, SurfaceView surfaceView, VideoRenderNotify notify);

    /**
     * Moves an existing render to a new surface and notify while keeping its id.
     */
    public native void setRemoteRenderWnd(long renderId, SurfaceView surfaceView, VideoRenderNotify notify);

    public native void setRemoteRenderDisplayMode(long renderId, int mode);

    public native void pauseRender(long renderId, boolean pause);

    public native void removeRemoteRender(long renderId);
}
