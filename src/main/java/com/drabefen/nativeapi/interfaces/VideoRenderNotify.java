package com.drabefen.nativeapi.interfaces;

/**
 * Told when a remote render has drawn its first frame. May be called on any thread.
 */
public interface VideoRenderNotify {
    void onVideoRenderNotify(long userId, long renderId);
}
