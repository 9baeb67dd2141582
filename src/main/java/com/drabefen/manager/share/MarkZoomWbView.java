/*
 * onTouch is the entry point for every touch. With no board it declines the event; otherwise it
 * routes by isMark to mark or zoomOrTurn, then redraws and consumes the event. mark maps each
 * point into page coordinates and drives one stroke through WhiteBoardOperation. zoomOrTurn keeps
 * downX, startDistance, startScale and zooming across the events of one gesture, and either writes
 * the board's scale or turns its page through WhiteBoardModel.
 */
package com.drabefen.manager.share;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * The board view of the share page. While isMark is set, a touch draws with the pen (draw model
 * 7) or erases (2) on the shown page; otherwise two fingers zoom the page (up to maxScale times)
 * and, for the main speaker, a sideways swipe turns it.
 */
public class MarkZoomWbView extends WhiteBoardView implements View.OnTouchListener {

    public boolean isMark = false;

    private final int maxScale;
    private int color = Color.RED;
    private byte strokeWidth = 4;
    private int drawModel = WhiteBoardOperation.TOOL_PEN;

    private float downX;
    private float startDistance;
    private float startScale;
    private boolean zooming;

    public MarkZoomWbView(Context context, int maxScale) {
        super(context);
        // Kept at least 1 so the clamp range [1, maxScale] is never empty; 0 becomes 1, which
        // leaves no room to zoom in.
        this.maxScale = Math.max(1, maxScale);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(byte strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setDrawModel(int drawModel) {
        this.drawModel = drawModel;
    }

    /**
     * The touch point in the shown page's coordinates.
     */
    private int[] toPage(float x, float y) {
        // pageMatrix maps page to view, so its inverse undoes scale and offset: with scale 2 and
        // offset (10, 0), view point (30, 40) becomes page point (10, 20).
        Matrix inverse = new Matrix();
        pageMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return new int[]{Math.round(point[0]), Math.round(point[1])};
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WhiteBoard wb = whiteBoard;
        if (wb == null) {
            return false;
        }
        if (isMark) {
            mark(wb, event);
        } else {
            zoomOrTurn(wb, event);
        }
        invalidate();
        return true;
    }

    private void mark(WhiteBoard wb, MotionEvent event) {
        int[] p = toPage(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                WhiteBoardOperation.willDraw(wb, drawModel, color, strokeWidth, p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                WhiteBoardOperation.drawing(wb, drawModel, p[0], p[1]);
                break;
            // A lift adds the last point and then closes the stroke with true; a cancel closes it
            // with false and adds no point.
            case MotionEvent.ACTION_UP:
                WhiteBoardOperation.drawing(wb, drawModel, p[0], p[1]);
                WhiteBoardOperation.drawed(wb, drawModel, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                WhiteBoardOperation.drawed(wb, drawModel, false);
                break;
            default:
                break;
        }
    }

    private void zoomOrTurn(WhiteBoard wb, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Each new gesture starts as not zooming, so its lift may turn the page.
                zooming = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger sets the zoom base; a third finger does not reset it.
                if (event.getPointerCount() == 2) {
                    zooming = true;
                    startDistance = distance(event);
                    startScale = wb.scale;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && event.getPointerCount() >= 2 && startDistance > 0) {
                    // Scale follows the finger spread from the base: a base of 1.5 with the spread
                    // going from 200 to 300 px gives 2.25, then clamped to [1, maxScale].
                    float scale = startScale * distance(event) / startDistance;
                    wb.scale = Math.max(1f, Math.min(maxScale, scale));
                }
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // A turn needs a gesture with no zoom and a sideways move of more than a quarter
                // of the width (over 270 px on 1080); a leftward move (dx < 0) goes forward.
                if (!zooming && Math.abs(dx) > getWidth() / 4f
                        && WhiteBoardModel.getInstance().isMainSpeakerOrMark()) {
                    turnPage(wb, dx < 0);
                }
                break;
            default:
                break;
        }
    }

    private void turnPage(WhiteBoard wb, boolean forward) {
        WhiteBoardModel model = WhiteBoardModel.getInstance();
        if (forward) {
            // A turn refused at either end tells the listener, if one is set.
            if (!model.nextPage(wb.getId()) && pageTopOrBottomListener != null) {
                pageTopOrBottomListener.isBottomLastPage();
            }
        } else if (!model.previousPage(wb.getId()) && pageTopOrBottomListener != null) {
            pageTopOrBottomListener.isTopFirstPage();
        }
    }
}
