/*
 * Holds the state of one shared whiteboard: its document and page data, the rendered bitmap's size
 * and format, rotation, scale mode and drawing helpers. When document data arrives, the page count
 * is stored. If pages are present, a sample size is derived from the first page, and point
 * coordinates are shrunk in place to match a downsampled bitmap. Given a bitmap and a view rect,
 * the rotated bitmap is split into vertical screens, and a scroll fraction is computed for each
 * screen. Changing the rotation or scale mode raises a redraw flag, which the caller clears after
 * drawing, and resets scrolling to the first screen.
 */
package com.drabefen.manager.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.drabefen.manager.util.FileShareUtils;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.adaptor.WbData;

import java.util.ArrayList;
import java.util.List;

public class WhiteBoard extends BaseShareBean {

    protected WbData.PWBData pwbData = null;
    protected WbData.WBPageData wbPageData = null;
    protected int totalPage = 1;
    protected int currentPage = 1;

    protected String localPath = null;
    protected Bitmap bitmap = null;
    protected int bitmapWidth;
    protected int bitmapHeight;
    protected String fileFormat;

    protected boolean isBitmapDragTop = false;
    protected boolean isBitmapDragBottom = false;
    protected boolean isBitmapDragLeft = false;
    protected boolean isBitmapDragRight = false;

    // whiteBoard unit graphicsObj
    protected List<Point> pointList = new ArrayList<>();
    protected WBGraphics.WBGraphicsObj wbGraphicsObj = null;
    protected android.graphics.Rect rect = null;
    protected Canvas canvas = null;
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected Point firstPoint = null;
    protected Point secondPoint = null;
    protected float scale = 1.0f;
    /**
     * Divisor applied to every point of point graphics in setPwbData; it stays 1, meaning no
     * scaling, until a document with pages is set.
     */
    protected double inSampleSize = 1;
    protected int whiteBoardBackgroundColor = Color.WHITE;
    /**
     * Raised by setDegrees or setScaleMode only when the value actually changes; cleared only by
     * setShouldRedrawFalse.
     */
    private boolean shouldRedraw = false;
    private int degrees = 0;
    /**
     * Last rotation seen by setDegrees or isDegreesChanged, so a rotation change is reported once.
     */
    private int previousDegrees = 0;
    private int scaleMode = 0;
    /**
     * Number of vertical screens the rotated bitmap needs in the view rect, paired with the
     * zero-based currentScreen index below.
     */
    private int screens = 1;
    private int currentScreen = 0;
    /**
     * Fraction of the rotated bitmap height that lies above the top of the current screen.
     */
    private float scrollPercentage = 0.0f;

    /**
     * Starts with id -1 and the whiteboard data type, so the manager's type-based lookups classify
     * it as a whiteboard.
     */
    public WhiteBoard() {
        id = -1;
        type = RoomWndState.DataType.DATA_TYPE_WB;
        firstPoint = new Point(0, 0);
        secondPoint = new Point(0, 0);
    }

    private void calculateSampleSize() {
        // Only the first page's size is used, so every page's points are divided by the same
        // sample size; decodeMode 0 selects the memory-based calculation and any other value the
        // screen-based one.
        final WbData.WBPageData wbPage = pwbData.document.pageVector[0];
        inSampleSize = WhiteBoardOperation.decodeMode == 0 ?
                FileShareUtils.calculateSampleForMemory(wbPage.pageSize.cx, wbPage.pageSize.cy) :
                FileShareUtils.calculateSampleForScreen(wbPage.pageSize.cx, wbPage.pageSize.cy);
    }

    private boolean isPageVectorEmpty() {
        return (pwbData.document.pageVector == null || pwbData.document.pageVector.length <= 0);
    }

    /**
     * Recomputes screens only and leaves currentScreen and scrollPercentage untouched; does
     * nothing unless both a bitmap and a rect are set.
     */
    public void calScreens() {
        if (bitmap != null && rect != null) {
            float viewDegree, bitmapDegree = 0;

            // At multiples of 180 degrees, including negative ones, width stays horizontal; at
            // other angles width and height swap, so the ratio below is rotated height over
            // rotated width.
            if (Math.abs(getDegrees()) % 180 == 0) {
                viewDegree = bitmap.getWidth();
                bitmapDegree = bitmap.getHeight();
            } else {
                viewDegree = bitmap.getHeight();
                bitmapDegree = bitmap.getWidth();
            }

            float rectLH = bitmapDegree / viewDegree;
            float rectNewLH = (float) rect.height() / rect.width();

            // Example: a 1000x3000 bitmap at 0 degrees gives 3.0 and a 1000x1500 rect gives 1.5,
            // so screens = ceil(2.0) = 2; a bitmap proportionally shorter than the rect gives a
            // quotient below 1, which rounds up to 1.
            if (rectLH != rectNewLH) {
                screens = (int) Math.ceil(rectLH / rectNewLH);
            } else {
                screens = 1;
            }
        }
    }

    /**
     * Also records screen as currentScreen and refreshes screens; without a bitmap or rect it
     * returns 0 and changes nothing.
     */
    public float calcScrollPercentage(int screen) {
        if (bitmap != null && rect != null) {
            currentScreen = screen;
            float viewDegree, bitmapDegree = 0;

            if (Math.abs(getDegrees()) % 180 == 0) {
                viewDegree = bitmap.getWidth();
                bitmapDegree = bitmap.getHeight();
            } else {
                viewDegree = bitmap.getHeight();
                bitmapDegree = bitmap.getWidth();
            }

            float rectLH = bitmapDegree / viewDegree;
            float rectNewLH = (float) rect.height() / rect.width();

            if (rectLH != rectNewLH) {
                screens = (int) Math.ceil(rectLH / rectNewLH);
            } else {
                screens = 1;
            }

            // A negative screen selects the last one.
            if (screen < 0) {
                screen = screens - 1;
                currentScreen = screens - 1;
            }

            // Earlier screens start a whole number of rect heights down, as a fraction of the
            // bitmap height: a ratio of 4.0 with a rect ratio of 1.5 gives 3 screens, and screen 1
            // starts at 1.5 / 4.0 = 0.375.
            if (screen < screens - 1) {
                float left = screen * rectNewLH;
                scrollPercentage = left / rectLH;
            } else if (screen == screens - 1 && screens != 1) { // In the last screen and multiple screens
                float bottom = rectLH - rectNewLH;
                scrollPercentage = bottom / rectLH;
            } else {
                // A single screen, or an index past the last, resets to the top.
                scrollPercentage = 0.0f;
                currentScreen = 0;
            }

            return scrollPercentage;
        }

        return 0.0f;
    }

    // get / set / is
    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public int getDegrees() {
        return degrees;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public WbData.PWBData getPwbData() {
        return pwbData;
    }

    public float getScale() {
        return scale;
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public int getScreens() {
        return screens;
    }

    public float getScrollPercentage() {
        // Recomputes instead of returning the cached field, so screens is refreshed and an
        // out-of-range currentScreen is reset to 0.
        return calcScrollPercentage(currentScreen);
    }

    public int getTotalPage() {
        return totalPage;
    }

    public boolean isAtFirstScreen() {
        return currentScreen == 0;
    }

    public boolean isAtLastScreen() {
        // With one screen, this and isAtFirstScreen are both true.
        return currentScreen == screens - 1;
    }

    public boolean isBitmapDragBottom() {
        return isBitmapDragBottom;
    }

    public boolean isBitmapDragTop() {
        return isBitmapDragTop;
    }

    public boolean isDegreesChanged() {
        // Reading consumes the change: previousDegrees is moved up to degrees, so a second call
        // returns false until degrees changes again.
        final int prevDegrees = previousDegrees;

        previousDegrees = degrees;

        return prevDegrees != degrees;
    }

    public boolean isShouldRedraw() {
        return shouldRedraw;
    }

    protected void setBackgroundColor(int bgColor) {
        this.whiteBoardBackgroundColor = bgColor;
    }

    protected void setCurrentPage(int currentPage) {
        // The page number is kept even when there is no page data to select from.
        this.currentPage = currentPage;
        if (pwbData == null || pwbData.document.pageVector == null) {
            return;
        }

        // Takes the first page whose pageIndex matches; if none matches, wbPageData keeps its
        // earlier page.
        for (WbData.WBPageData wbPageData : pwbData.document.pageVector) {
            if (wbPageData.pageIndex == currentPage) {
                this.wbPageData = wbPageData;
                break;
            }
        }
    }

    public void setDegrees(int degrees) {
        this.previousDegrees = this.degrees;
        if (degrees != this.degrees) {
            this.shouldRedraw = true;
        }
        this.degrees = degrees;

        // Recomputes screens for the new orientation, since a quarter turn swaps which side counts
        // as the height.
        calcScrollPercentage(0);

        // The reset to the top is explicit because calcScrollPercentage returns early when the
        // bitmap or rect is missing.
        this.currentScreen = 0;
        this.scrollPercentage = 0.0f;
    }

    protected void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    protected void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    protected void setPwbData(WbData.PWBData pwbData) {
        this.pwbData = pwbData;
        // An existing title is kept; the document file name only fills in a missing one.
        if (this.title == null) {
            this.title = pwbData.document.fileName;
        }
        // Set total page count, even pageVector is empty
        setTotalPage(pwbData.document.pageCount);
        if (isPageVectorEmpty()) {
            return;
        }
        calculateSampleSize();
        // A sample size of 1 or less leaves the coordinates unchanged.
        if (inSampleSize <= 1.0) {
            return;
        }
        // Recalculate the point array after the sample rate
        for (WbData.WBPageData pageData : this.pwbData.document.pageVector) {
            for (WBGraphics.WBGraphicsObj graphicsObj : pageData.graphicsobjList) {
                if (!(graphicsObj instanceof WBGraphics.WBPointGraphics)) {
                    continue;
                }
                WBGraphics.WBPointGraphics pointGraphics = (WBGraphics.WBPointGraphics) graphicsObj;
                if (pointGraphics.point != null) {
                    for (Point point : pointGraphics.point) {
                        // Points are scaled in place in the document data, truncating toward zero:
                        // with a sample size of 2, (301, 150) becomes (150, 75).
                        point.x = (int) (point.x / inSampleSize);
                        point.y = (int) (point.y / inSampleSize);
                    }
                }
            }
        }
    }

    public void setScaleMode(int scaleMode) {
        // A different mode flags a redraw, but every call returns to the first screen, even one
        // with the same mode.
        if (scaleMode != this.scaleMode) {
            this.shouldRedraw = true;
        }
        this.scaleMode = scaleMode;
        this.currentScreen = 0;
        this.scrollPercentage = 0.0f;
    }

    public void setScrollScreenBottom() {
        // Uses the screen count from the last calculation, so call calScreens or
        // calcScrollPercentage first after the bitmap, rect or rotation changes.
        currentScreen = screens - 1;
    }

    public void setScrollScreenTop() {
        currentScreen = 0;
    }

    public void setShouldRedrawFalse() {
        shouldRedraw = false;
    }

    protected void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
