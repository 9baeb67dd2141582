package com.drabefen.manager.share;

import com.drabefen.nativeapi.adaptor.RoomWndState;

/**
 * A user's media share (a played file) in the data area, with whether its audio and video
 * streams are being received.
 */
public class MediaShareBean extends BaseShareBean {
    private final long userId;
    boolean openingAudio;
    boolean openingVideo;

    public MediaShareBean(long id, long userId, String title) {
        this.id = id;
        this.userId = userId;
        this.title = title;
        this.type = RoomWndState.DataType.DATA_TYPE_MEDIASHARE;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isOpeningAudio() {
        return openingAudio;
    }

    public boolean isOpeningVideo() {
        return openingVideo;
    }
}
