/*
 * Draws the shown page by building one matrix that maps page pixels to view pixels, then drawing
 * the background, the bitmap, the stored marks and the live stroke through it. onDraw rebuilds
 * that matrix on every pass from the board's degrees, scale mode, zoom and scroll, so pageMatrix
 * always reflects the last frame.
 */
package com.drabefen.manager.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.drabefen.nativeapi.adaptor.WBGraphics;

import java.util.List;

/**
 * Draws a board's shown page: its picture (white for a blank page), turned by the board's degrees,
 * fitted to the view by its scale mode (2 the whole page, 3 the width, scrolled by screens) and
 * zoomed by its scale, with the page's marks and the stroke being drawn on top.
 */
public class WhiteBoardView extends View {

    public interface PageTopOrBottomListener {
        void isBottomLastPage();

        void isTopFirstPage();
    }

    protected WhiteBoard whiteBoard;
    protected PageTopOrBottomListener pageTopOrBottomListener;
    /**
     * Page coordinates to view coordinates, as last drawn.
     */
    protected final Matrix pageMatrix = new Matrix();
    private final Paint pagePaint = new Paint();
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WhiteBoardView(Context context) {
        super(context);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public WhiteBoard getWhiteBoard() {
        return whiteBoard;
    }

    public void setWhiteBoard(WhiteBoard whiteBoard) {
        this.whiteBoard = whiteBoard;
        invalidate();
    }

    public void setPageTopOrBottomListener(PageTopOrBottomListener listener) {
        this.pageTopOrBottomListener = listener;
    }

    /**
     * Maps the page (width x height, before turning) into the view.
     */
    private void layoutPage(WhiteBoard wb, int width, int height) {
        int degrees = wb.getDegrees();
        // At 90 or 270 degrees the page's width and height swap on screen.
        boolean turned = degrees % 180 != 0;
        float shownWidth = turned ? height : width;
        float shownHeight = turned ? width : height;
        // Fits the width first; only scale mode 2 also limits by height. For example, a 1000x500
        // page turned 90 degrees in a 1080x1920 view gives 1080/500 = 2.16, then min(2.16,
        // 1920/1000) = 1.92.
        float scale = getWidth() / shownWidth;
        if (wb.getScaleMode() == WhiteBoardModel.SCALE_FIT_PAGE) {
            scale = Math.min(scale, getHeight() / shownHeight);
        }
        scale *= wb.getScale();
        // Centres horizontally: (1080 - 500 * 1.92) / 2 = 60 in the example.
        float left = (getWidth() - shownWidth * scale) / 2;
        // Fit-page centres vertically; any other mode scrolls by a fraction of the scaled height,
        // so 0.5 of a 2000-pixel page gives top = -1000.
        float top = wb.getScaleMode() == WhiteBoardModel.SCALE_FIT_PAGE
                ? (getHeight() - shownHeight * scale) / 2
                : -wb.getScrollPercentage() * shownHeight * scale;
        pageMatrix.reset();
        // Rotation is about the origin, so each turn is followed by a shift that brings the page
        // back to positive coordinates. For example, at 90 degrees x' = -y, so adding height puts
        // x' in [0, height].
        pageMatrix.postRotate(degrees);
        if (degrees == 90) {
            pageMatrix.postTranslate(height, 0);
        } else if (degrees == 180) {
            pageMatrix.postTranslate(width, height);
        } else if (degrees == 270) {
            pageMatrix.postTranslate(0, width);
        }
        // Scale comes after the rotation and shift and before centring, so left and top are in
        // view pixels.
        pageMatrix.postScale(scale, scale);
        pageMatrix.postTranslate(left, top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        WhiteBoard wb = whiteBoard;
        if (wb == null) {
            return;
        }
        // Records the view bounds before the size check, so they stay current even when nothing
        // can be drawn.
        wb.rect = new Rect(0, 0, getWidth(), getHeight());
        int width = wb.getBitmapWidth();
        int height = wb.getBitmapHeight();
        // Returns before setShouldRedrawFalse when the page has no size or the view is not laid
        // out yet.
        if (width <= 0 || height <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        layoutPage(wb, width, height);
        canvas.save();
        // From here everything is drawn in page pixels; restore at the end undoes the matrix.
        canvas.concat(pageMatrix);
        pagePaint.setColor(wb.whiteBoardBackgroundColor);
        // The background fills the whole page area, so a page without a bitmap still shows in the
        // board's colour.
        canvas.drawRect(0, 0, width, height, pagePaint);
        if (wb.bitmap != null) {
            canvas.drawBitmap(wb.bitmap, 0, 0, null);
        }
        if (wb.wbPageData != null) {
            for (WBGraphics.WBGraphicsObj obj : wb.wbPageData.graphicsobjList) {
                if (obj instanceof WBGraphics.WBPointGraphics) {
                    Point[] points = ((WBGraphics.WBPointGraphics) obj).point;
                    drawStroke(canvas, obj, points == null ? new Point[0] : points);
                }
            }
        }
        // The stroke still being drawn comes from pointList, on top of the stored marks.
        if (wb.wbGraphicsObj != null) {
            List<Point> points = wb.pointList;
            drawStroke(canvas, wb.wbGraphicsObj, points.toArray(new Point[0]));
        }
        canvas.restore();
        wb.setShouldRedrawFalse();
    }

    private void drawStroke(Canvas canvas, WBGraphics.WBGraphicsObj obj, Point[] points) {
        // Eraser strokes are never painted.
        if (points.length == 0 || obj.tool == WhiteBoardOperation.TOOL_ERASER) {
            return;
        }
        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        // A single point gets a 0.1-pixel segment so the round cap shows a dot.
        if (points.length == 1) {
            path.lineTo(points[0].x + 0.1f, points[0].y);
        }
        // A colour of 0 is drawn as red, and width is at least 1.
        markPaint.setColor(obj.color == 0 ? Color.RED : obj.color);
        markPaint.setStrokeWidth(Math.max(obj.width, 1));
        canvas.drawPath(path, markPaint);
    }
}
