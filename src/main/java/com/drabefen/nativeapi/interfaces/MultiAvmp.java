package com.drabefen.nativeapi.interfaces;

/**
 * Receiving of a user's media streams. mediaType: 1 audio, 2 video.
 */
public class MultiAvmp {
    private static MultiAvmp instance = null;

    public static MultiAvmp getInstance() {
        if (instance == null) {
            instance = new MultiAvmp();
        }
        return instance;
    }

    /**
     * renderId is the render (video) or source (audio) that receives the stream.
     */
    public native void startRecvMedia(long userId, byte mediaType, byte mediaId, long renderId);

    public native void stopRecvMedia(long userId, byte mediaType, byte mediaId);

    public native void pauseRecvMedia(long userId, byte mediaType, byte mediaId, boolean pause);
}
