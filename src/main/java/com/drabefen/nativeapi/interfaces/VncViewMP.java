package com.drabefen.nativeapi.interfaces;

import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * Screen sharing: hosting (sending this device's screen as RGBA frames) and viewing (drawing a
 * remote user's shared screen into a surface).
 */
public class VncViewMP {
    private static VncViewMP instance = null;

    public static synchronized VncViewMP getInstance() {
        if (instance == null) {
            instance = new VncViewMP();
        }
        return instance;
    }

    /**
     * quality: 0 favours definition, 1 frame rate.
     */
    public native void startVncHostWithMode(int width, int height, int quality);

    public native void setVncConfigWithMode(int width, int height, int quality);

    public native void stopVncHost();

    /**
     * One frame, rows packed (width * 4 bytes each).
     */
    public native void setData(byte[] rgba);

    /**
     * One frame; rowStride is in pixels.
     */
    public native void setBuff(ByteBuffer buffer, int width, int height, int rowStride);

    public native void startVncMP(long userId, SurfaceView surfaceView, VncViewMPNotify notify);

    public native void stopVncViewMP();

    /**
     * null when the surface is gone.
     */
    public native void setView(SurfaceView surfaceView);
}
