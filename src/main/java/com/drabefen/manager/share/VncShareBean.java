package com.drabefen.manager.share;

import com.drabefen.nativeapi.adaptor.RoomWndState;

/**
 * A shared screen in the data area. Ids: 1 the virtual (casting) user's screen, 2 this device's
 * own screen being sent, 3 another user's screen.
 */
public class VncShareBean extends BaseShareBean {
    long userId;
    /**
     * The sharer's audio stream; 0 or -1 when there is none.
     */
    byte audioId;
    boolean isOpeningAudio;

    public VncShareBean(long id, long userId, String title) {
        this.id = id;
        this.userId = userId;
        this.title = title;
        this.type = RoomWndState.DataType.DATA_TYPE_APPSHARE;
    }

    public long getUserId() {
        return userId;
    }
}
