/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * MultiWhiteBoard's natives, the room's whiteboards. State lives in ShareEngine; answers come
 * through the MultiWhiteBoardNotify given to init.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.interfaces.MultiWhiteBoard;
import com.drabefen.nativeapi.interfaces.MultiWhiteBoardNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every native here forwards to one static ShareEngine method with its arguments unchanged, so
 * board ids and pages are ShareEngine's, shared by every instance.
 */
@Implements(MultiWhiteBoard.class)
public class ShadowMultiWhiteBoard {

    @Implementation
    protected boolean init(MultiWhiteBoardNotify notify, String cacheDir) {
        return ShareEngine.initBoards(notify, cacheDir);
    }

    @Implementation
    protected long openNew() {
        return ShareEngine.openNew();
    }

    @Implementation
    protected long openFromServer(FileListItem item) {
        return ShareEngine.openFromServer(item);
    }

    @Implementation
    protected long openPicture(String path, int width, int height) {
        return ShareEngine.openPicture(path, width, height);
    }

    @Implementation
    protected void close(long wbId) {
        ShareEngine.close(wbId);
    }

    @Implementation
    protected void setCurrentPage(long wbId, int pageIndex) {
        ShareEngine.setCurrentPage(wbId, pageIndex);
    }

    @Implementation
    protected void addGraphics(long wbId, int pageIndex, WBGraphics.WBGraphicsObj graphics) {
        ShareEngine.addGraphics(wbId, pageIndex, graphics);
    }

    @Implementation
    protected void removeGraphics(long wbId, int pageIndex, long objId) {
        ShareEngine.removeGraphics(wbId, pageIndex, objId);
    }

    @Implementation
    protected void removeAllGraphics(long wbId, int pageIndex) {
        ShareEngine.removeAllGraphics(wbId, pageIndex);
    }

    @Implementation
    protected void release() {
        ShareEngine.releaseBoards();
    }
}
