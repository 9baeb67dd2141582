/*
 * Carries a room's layout between Java and the engine through public fields that callers set and
 * read directly. The three nested area classes each copy every field in their own clone, and the
 * outer clone calls them. A copy therefore shares no nested object or array with the original, and
 * null parts stay null. The enums tie names to wire numbers, while the int fields hold raw
 * numbers, so turning a constant into a field value means calling getValue, not using ordinal.
 */
package com.drabefen.nativeapi.adaptor;

/**
 * Window state of a room as the engine carries it: layout mode, the full-screen area, the split
 * (video) area and the tab (data) area. Enum values are the numbers sent over the wire.
 */
public class RoomWndState implements Cloneable {

    public int layoutMode;
    public int screenID;
    public FullArea fullArea;
    public DataBlock fullDataBlock;
    public AreaData splitArea;
    public AreaData tabArea;

    public static class FullArea implements Cloneable {
        public byte[] idSet;
        public int style;
        public long userData;

        @Override
        public FullArea clone() {
            FullArea copy = new FullArea();
            // The copy gets a new array, so changing the copy's ids leaves the original's
            // untouched.
            copy.idSet = idSet == null ? null : idSet.clone();
            copy.style = style;
            copy.userData = userData;
            return copy;
        }
    }

    public static class DataBlock implements Cloneable {
        public int dataType;
        public long dataID;
        public long userData;

        @Override
        public DataBlock clone() {
            DataBlock copy = new DataBlock();
            copy.dataType = dataType;
            copy.dataID = dataID;
            copy.userData = userData;
            return copy;
        }
    }

    public static class AreaData implements Cloneable {
        public int id;
        public int style;
        public long userData;
        public DataBlock[] dataBlockList;

        @Override
        public AreaData clone() {
            AreaData copy = new AreaData();
            copy.id = id;
            copy.style = style;
            copy.userData = userData;
            // A null list stays null. Otherwise the copy gets a new array of the same length with
            // each block cloned and null slots kept; for example, three blocks give three fresh
            // copies.
            if (dataBlockList != null) {
                copy.dataBlockList = new DataBlock[dataBlockList.length];
                for (int i = 0; i < dataBlockList.length; i++) {
                    copy.dataBlockList[i] = dataBlockList[i] == null ? null : dataBlockList[i].clone();
                }
            }
            return copy;
        }
    }

    public enum LayoutMode {
        /**
         * The wire value differs from the ordinal: LAYOUT_MODE_NORMAL has ordinal 0 but value 1.
         */
        LAYOUT_MODE_NORMAL(1), LAYOUT_MODE_DATA(2), LAYOUT_MODE_VIDEO(3);

        private final int value;

        LayoutMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The value is the number of video windows; picture-in-picture counts as 3, auto as 0.
     */
    public enum SplitStyle {
        /**
         * The constants are declared out of value order: SPLIT_STYLE_AUTO has ordinal 4 but value
         * 0, and SPLIT_STYLE_P_IN_P has ordinal 5 but value 3.
         */
        SPLIT_STYLE_1(1), SPLIT_STYLE_2(2), SPLIT_STYLE_4(4), SPLIT_STYLE_6(6), SPLIT_STYLE_AUTO(0),
        SPLIT_STYLE_P_IN_P(3);

        private final int value;

        SplitStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AreaLayoutStyle {
        /**
         * Values run from 1 to 3, each one above its constant's ordinal.
         */
        AREA_LAYOUT_STYLE_SPLIT(1), AREA_LAYOUT_STYLE_TABLE(2), AREA_LAYOUT_STYLE_TILED(3);

        private final int value;

        AreaLayoutStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values agree with the ordinals of MeetingModel.DataActive.
     */
    public enum DataType {
        /**
         * No constant has the value 3, so a raw 3 maps to none of them.
         */
        DATA_TYPE_WB(1), DATA_TYPE_APPSHARE(2), DATA_TYPE_MEDIASHARE(4), DATA_TYPE_VOTE(5),
        DATA_TYPE_VIDEO(6);

        private final int value;

        DataType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Deep copy: the areas and block arrays are copied too.
     */
    @Override
    public Object clone() {
        // The copy is built field by field rather than through super.clone, so no
        // CloneNotSupportedException can arise; the return type stays Object, so callers must
        // cast.
        RoomWndState copy = new RoomWndState();
        copy.layoutMode = layoutMode;
        copy.screenID = screenID;
        copy.fullArea = fullArea == null ? null : fullArea.clone();
        copy.fullDataBlock = fullDataBlock == null ? null : fullDataBlock.clone();
        copy.splitArea = splitArea == null ? null : splitArea.clone();
        copy.tabArea = tabArea == null ? null : tabArea.clone();
        return copy;
    }
}
