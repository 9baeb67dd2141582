package com.drabefen.manager.model;

/**
 * What the meeting screen shows: product type, layout, number of video windows, full-screen state,
 * active data and the room's name, id and invitation code. MeetingModel hands out clones.
 */
public class MeetingInfo implements Cloneable {

    public MeetingModel.ProductType productType = MeetingModel.ProductType.PRODUCT_TYPE_NORMAL;
    public MeetingModel.LayoutType layoutType = MeetingModel.LayoutType.VIDEO_LAYOUT;
    public int videoNumber;
    public String roomName;
    public long roomID;
    public MeetingModel.FullType fullType = MeetingModel.FullType.NOT_FULL_SCREEN;
    public MeetingModel.DataActive dataActive = MeetingModel.DataActive.DATA_DEFAULT;
    public String inviteCode;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "MeetingInfo{" +
                "productType=" + productType +
                ", layoutType=" + layoutType +
                ", videoNumber=" + videoNumber +
                ", roomName='" + roomName + '\'' +
                ", roomID=" + roomID +
                ", fullType=" + fullType +
                ", dataActive=" + dataActive +
                ", inviteCode='" + inviteCode + '\'' +
                '}';
    }
}
