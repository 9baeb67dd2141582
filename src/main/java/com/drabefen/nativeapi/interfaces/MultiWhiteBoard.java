package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.WBGraphics;

/**
 * The room's whiteboards: blank boards, documents from the room's file list and local pictures,
 * with their pages and marks. Requests are answered through the MultiWhiteBoardNotify given to
 * init.
 */
public class MultiWhiteBoard {
    private static MultiWhiteBoard instance = null;

    public static synchronized MultiWhiteBoard getInstance() {
        if (instance == null) {
            instance = new MultiWhiteBoard();
        }
        return instance;
    }

    /**
     * cacheDir: where the pages fetched from the file server are kept.
     */
    public native boolean init(MultiWhiteBoardNotify notify, String cacheDir);

    /**
     * Returns the new board's id.
     */
    public native long openNew();

    /**
     * Returns the new board's id, -1 when the file server cannot be reached or has no such file.
     */
    public native long openFromServer(FileListItem item);

    /**
     * A local picture of width x height pixels as a one-page board; returns its id, -1 on failure.
     */
    public native long openPicture(String path, int width, int height);

    public native void close(long wbId);

    public native void setCurrentPage(long wbId, int pageIndex);

    public native void addGraphics(long wbId, int pageIndex, WBGraphics.WBGraphicsObj graphics);

    public native void removeGraphics(long wbId, int pageIndex, long objId);

    public native void removeAllGraphics(long wbId, int pageIndex);

    public native void release();
}
