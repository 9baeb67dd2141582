/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): VncViewMP's
 * natives, hosting this device's screen and viewing a remote user's. State lives in ShareEngine.
 */
package com.drabefen.engine;

import android.view.SurfaceView;

import com.drabefen.nativeapi.interfaces.VncViewMP;
import com.drabefen.nativeapi.interfaces.VncViewMPNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(VncViewMP.class)
public class ShadowVncViewMP {

    @Implementation
    protected void startVncHostWithMode(int width, int height, int quality) {
        ShareEngine.startHost(width, height, quality);
    }

    @Implementation
    protected void setVncConfigWithMode(int width, int height, int quality) {
        ShareEngine.configHost(width, height, quality);
    }

    @Implementation
    protected void stopVncHost() {
        ShareEngine.stopHost();
    }

    @Implementation
    protected void setData(byte[] rgba) {
        ShareEngine.frame(rgba);
    }

    /**
     * The rows are packed (rowStride pixels each in the buffer) into one frame.
     */
    @Implementation
    protected void setBuff(ByteBuffer buffer, int width, int height, int rowStride) {
        byte[] frame = new byte[width * height * 4];
        for (int row = 0; row < height; row++) {
            buffer.position(row * rowStride * 4);
            buffer.get(frame, row * width * 4, width * 4);
        }
        ShareEngine.frame(frame);
    }

    @Implementation
    protected void startVncMP(long userId, SurfaceView surfaceView, VncViewMPNotify notify) {
        ShareEngine.startViewer(userId, surfaceView, notify);
    }

    @Implementation
    protected void stopVncViewMP() {
        ShareEngine.stopViewer();
    }

    @Implementation
    protected void setView(SurfaceView surfaceView) {
        ShareEngine.setViewerSurface(surfaceView);
    }
}
