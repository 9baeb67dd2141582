package com.drabefen.nativeapi.interfaces;

/**
 * The local video capture device as the engine sees it.
 */
public class VideoDevice {
    private static VideoDevice instance = null;

    public static VideoDevice getInstance() {
        if (instance == null) {
            instance = new VideoDevice();
        }
        return instance;
    }

    /**
     * One preview frame (timeStamp in ms, frame bytes in the applied VideoParam's colour space).
     */
    public native void writeVideoSample(long timeStamp, byte[] data, int length);

    public native void clearVideoDevice();
}
