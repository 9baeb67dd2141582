package com.drabefen.nativeapi.interfaces;

/**
 * Uploads a local document to the room's file server, which converts it to page pictures and saves
 * it in the room's file list.
 */
public class RemoteFileConvert {

    public native boolean init(RemoteFileConvertNotify notify);

    /**
     * Returns the job's file id, 0 when it cannot start. format and size are the page pictures'
     * format ("jpg") and size.
     */
    public native long convert(String parentGuid, String path, boolean saveToRoom, String format, int size);

    public native void cancel(long fileId);

    public native void release();
}
