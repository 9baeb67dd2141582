package com.drabefen.nativeapi.adaptor;

import android.graphics.Point;

/**
 * Marks drawn on a whiteboard page, in page coordinates.
 */
public class WBGraphics {

    public static class WBGraphicsObj {
        /**
         * Given by the engine when the mark is added; unique within its board.
         */
        public long objId;
        /**
         * The drawing tool (7 pen).
         */
        public int tool;
        public int color;
        public byte width;
    }

    /**
     * A stroke through its points.
     */
    public static class WBPointGraphics extends WBGraphicsObj {
        public Point[] point;
    }
}
