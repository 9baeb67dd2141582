package com.drabefen.nativeapi.adaptor;

import java.util.ArrayList;
import java.util.List;

/**
 * A whiteboard's document as the whiteboard engine reports it: its pages, each with its size, its
 * background picture (none for a blank page) and the marks drawn on it.
 */
public class WbData {

    public static class WBSize {
        public int cx;
        public int cy;
    }

    public static class WBPageData {
        /**
         * 1 for the first page.
         */
        public int pageIndex;
        public WBSize pageSize = new WBSize();
        /**
         * Local path of the page's picture; null for a blank page.
         */
        public String imagePath;
        public List<WBGraphics.WBGraphicsObj> graphicsobjList = new ArrayList<>();
    }

    public static class WBDocument {
        /**
         * The document's guid in the room's file list; empty for a blank board or a local picture.
         */
        public String fileGuid;
        public String fileName;
        public int pageCount;
        public WBPageData[] pageVector;
    }

    public static class PWBData {
        public WBDocument document = new WBDocument();
    }
}
