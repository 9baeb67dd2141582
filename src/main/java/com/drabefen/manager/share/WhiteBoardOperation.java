package com.drabefen.manager.share;

import android.graphics.Point;

import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.interfaces.MultiWhiteBoard;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing on the shown page of a board. A stroke is willDraw, drawing..., drawed, in the page's
 * coordinates at the decoded picture's scale; drawed sends it to the engine, which reports the
 * page's marks back. Tool 7 is the pen, tool 2 the eraser (removes the marks the stroke touches).
 */
public class WhiteBoardOperation {

    public static final int TOOL_ERASER = 2;
    public static final int TOOL_PEN = 7;

    /**
     * How pages are decoded: 0 sampled to a memory budget, otherwise to the screen.
     */
    public static int decodeMode = 0;

    /**
     * Scale mode given to boards that have none yet (2 fit page, 3 fit width).
     */
    private static int scaleMode = WhiteBoardModel.SCALE_FIT_WIDTH;

    private WhiteBoardOperation() {
    }

    public static void setScaleMode(int mode) {
        scaleMode = mode;
    }

    static int getScaleMode() {
        return scaleMode;
    }

    /**
     * Clears the marks of the board's shown page.
     */
    public static void removeAllWBObjects(WhiteBoard wb) {
        if (wb == null) {
            return;
        }
        MultiWhiteBoard.getInstance().removeAllGraphics(wb.getId(), wb.getCurrentPage());
    }

    public static void willDraw(WhiteBoard wb, int tool, int color, byte width, int x, int y) {
        if (wb == null) {
            return;
        }
        WBGraphics.WBPointGraphics stroke = new WBGraphics.WBPointGraphics();
        stroke.tool = tool;
        stroke.color = color;
        stroke.width = width;
        wb.wbGraphicsObj = stroke;
        wb.pointList.clear();
        wb.pointList.add(new Point(x, y));
    }

    public static void drawing(WhiteBoard wb, int tool, int x, int y) {
        if (wb == null || wb.wbGraphicsObj == null) {
            return;
        }
        wb.pointList.add(new Point(x, y));
    }

    /**
     * Ends the stroke; send false drops it.
     */
    public static void drawed(WhiteBoard wb, int tool, boolean send) {
        if (wb == null || wb.wbGraphicsObj == null) {
            return;
        }
        WBGraphics.WBPointGraphics stroke = (WBGraphics.WBPointGraphics) wb.wbGraphicsObj;
        List<Point> points = new ArrayList<>(wb.pointList);
        wb.wbGraphicsObj = null;
        wb.pointList.clear();
        if (!send) {
            return;
        }
        if (tool == TOOL_ERASER) {
            erase(wb, points, Math.max(stroke.width, 1) * 2 + 10);
            return;
        }
        // The engine keeps the page's own coordinates, undoing the decoded picture's sampling.
        Point[] pagePoints = new Point[points.size()];
        for (int i = 0; i < pagePoints.length; i++) {
            pagePoints[i] = new Point((int) (points.get(i).x * wb.inSampleSize),
                    (int) (points.get(i).y * wb.inSampleSize));
        }
        stroke.point = pagePoints;
        MultiWhiteBoard.getInstance().addGraphics(wb.getId(), wb.getCurrentPage(), stroke);
    }

    /**
     * Removes every mark of the shown page with a point within reach of the eraser's path.
     */
    private static void erase(WhiteBoard wb, List<Point> path, int reach) {
        if (wb.wbPageData == null) {
            return;
        }
        for (WBGraphics.WBGraphicsObj obj : wb.wbPageData.graphicsobjList) {
            if (obj instanceof WBGraphics.WBPointGraphics && touches((WBGraphics.WBPointGraphics) obj, path, reach)) {
                MultiWhiteBoard.getInstance().removeGraphics(wb.getId(), wb.getCurrentPage(), obj.objId);
            }
        }
    }

    private static boolean touches(WBGraphics.WBPointGraphics mark, List<Point> path, int reach) {
        if (mark.point == null) {
            return false;
        }
        for (Point p : mark.point) {
            for (Point e : path) {
                long dx = p.x - e.x;
                long dy = p.y - e.y;
                if (dx * dx + dy * dy <= (long) reach * reach) {
                    return true;
                }
            }
        }
        return false;
    }
}
