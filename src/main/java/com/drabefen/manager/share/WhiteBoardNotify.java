/*
 * Relays each whiteboard engine callback to the WhiteBoardModel singleton by posting a lambda to
 * the main thread, so the model's handlers all run there in posting order. The callbacks return at
 * once and do no work of their own on the caller's thread.
 */
package com.drabefen.manager.share;

import com.drabefen.manager.util.HandlerUtils;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.adaptor.WbData;
import com.drabefen.nativeapi.interfaces.MultiWhiteBoardNotify;

/**
 * Hands the whiteboard engine's callbacks, from whatever thread they come, to WhiteBoardModel on
 * the main thread.
 */
public class WhiteBoardNotify implements MultiWhiteBoardNotify {

    /**
     * Called inside each posted lambda, so the instance used is whichever singleton is current
     * when the task runs, not when the callback arrived.
     */
    private static WhiteBoardModel model() {
        return WhiteBoardModel.getInstance();
    }

    @Override
    public void onWbOpened(long wbId, WbData.PWBData data) {
        HandlerUtils.postToMain(() -> model().onWbOpened(wbId, data));
    }

    @Override
    public void onWbLoading(long wbId) {
        HandlerUtils.postToMain(() -> model().onWbLoading(wbId));
    }

    @Override
    public void onWbLoaded(long wbId, WbData.PWBData data) {
        HandlerUtils.postToMain(() -> model().onWbLoaded(wbId, data));
    }

    @Override
    public void onWbLoadFailed(long wbId, int error) {
        HandlerUtils.postToMain(() -> model().onWbLoadFailed(wbId));
    }

    @Override
    public void onWbClosed(long wbId) {
        HandlerUtils.postToMain(() -> model().onWbClosed(wbId));
    }

    @Override
    public void onWbPageChanged(long wbId, int pageIndex) {
        HandlerUtils.postToMain(() -> model().onWbPageChanged(wbId, pageIndex));
    }

    @Override
    public void onWbGraphicsChanged(long wbId, int pageIndex, WBGraphics.WBGraphicsObj[] graphics) {
        HandlerUtils.postToMain(() -> model().onWbGraphicsChanged(wbId, pageIndex, graphics));
    }
}
