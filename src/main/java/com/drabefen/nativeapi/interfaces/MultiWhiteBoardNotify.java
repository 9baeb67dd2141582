package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.adaptor.WbData;

/**
 * The room's whiteboards as the whiteboard engine reports them. May be called on any thread.
 */
public interface MultiWhiteBoardNotify {

    /**
     * A board is open in the room; data holds what is known so far (a document's pages come with
     * onWbLoaded).
     */
    void onWbOpened(long wbId, WbData.PWBData data);

    /**
     * A document's pages are being fetched from the file server.
     */
    void onWbLoading(long wbId);

    /**
     * A document's pages are all here: data holds them, each with its picture.
     */
    void onWbLoaded(long wbId, WbData.PWBData data);

    void onWbLoadFailed(long wbId, int error);

    void onWbClosed(long wbId);

    /**
     * pageIndex: 1 for the first page.
     */
    void onWbPageChanged(long wbId, int pageIndex);

    /**
     * The marks of a page after one was added or removed.
     */
    void onWbGraphicsChanged(long wbId, int pageIndex, WBGraphics.WBGraphicsObj[] graphics);
}
