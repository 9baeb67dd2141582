package com.drabefen.nativeapi.interfaces;

/**
 * Told when a received shared screen has drawn its first frame. May be called on any thread.
 */
public interface VncViewMPNotify {
    void onVncViewMPNotify(long userId, long event);
}
