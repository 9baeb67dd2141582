package com.drabefen.manager.share;

import com.drabefen.nativeapi.adaptor.RoomWndState;

/**
 * One shared item of the room's data area (whiteboard, document, desktop, media, vote): its id,
 * title, data type and whether it is the one shown.
 */
public class BaseShareBean {
    protected long id;
    protected String title;
    protected RoomWndState.DataType type = RoomWndState.DataType.DATA_TYPE_WB;
    protected boolean show;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RoomWndState.DataType getType() {
        return type;
    }

    public void setType(RoomWndState.DataType type) {
        this.type = type;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * The block that describes this item in the room's tab area.
     */
    public RoomWndState.DataBlock toDataBlock() {
        RoomWndState.DataBlock block = new RoomWndState.DataBlock();
        block.dataType = type.getValue();
        block.dataID = id;
        return block;
    }
}
