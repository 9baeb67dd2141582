/*
 * Turns pen positions reported by RenraDorModel into strokes on the shared white board. It is a
 * lazily created singleton that registers itself as a position listener when created and
 * unregisters in releaseObj. Each position is scaled to fit the board's displayed size at the
 * pen's aspect ratio, centred, and shifted by the board offset. A two-state stroke machine then
 * uses it: press-down starts or continues a stroke, and leave or suspend ends it.
 */
package com.drabefen.manager.renraDor;

import android.graphics.Color;

import cn.renrador.model.a;

import com.drabefen.manager.share.WhiteBoard;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.share.WhiteBoardOperation;
import com.drabefen.manager.share.WhiteBoardView;
import com.drabefen.manager.util.ScreenDeskUtil;

public class RenraDorWbPointConverter implements RenraDorModel.IPenPositionChangedListener {

    /**
     * These are the pen state bytes passed to onPenPositionChanged; the stroke logic ignores any
     * other value.
     */
    private static final int STATE_LEAVE      = 0;
    private static final int STATE_SUSPEND    = 16;
    private static final int STATE_PRESS_DOWN = 17;

    private static RenraDorWbPointConverter instance = null;
    // 1: 等待落笔, 0: 已落笔
    private int penAction = 1;

    /**
     * Must be set through setWhiteBoardView before positions arrive, because onPenPositionChanged
     * reads it without a check.
     */
    private WhiteBoardView whiteBoardView;
    private boolean canDraw = true;

    private int penColor = Color.BLACK;

    private RenraDorWbPointConverter() {
        RenraDorModel.getInstance().addPenPositionChangedListener(this);
    }

    public static RenraDorWbPointConverter getInstance() {
        if (instance == null) {
            instance = new RenraDorWbPointConverter();
        }
        return instance;
    }

    static void releaseObj() {
        if (instance != null) {
            instance.removeRenraDorListener();
            instance = null;
        }
    }

    private void removeRenraDorListener() {
        RenraDorModel.getInstance().removePenPositionChangedListener(this);
    }

    @Override
    public void onPenPositionChanged(int x, int y, int height, int width, byte state) {
        // Positions are dropped in back-desk mode, while drawing is disabled, or when this user is
        // neither main speaker nor marker. A stroke already started stays open until a later leave
        // or suspend gets through.
        if (ScreenDeskUtil.isBackDesk) {
            return;
        }

        if (!canDraw || !WhiteBoardModel.getInstance().isMainSpeakerOrMark()) {
            return;
        }
        a point = a.a(x, y, height, width, state);
        float rawX = point.c();
        float rawY = point.d();
        float scaleX, scaleY;
        WhiteBoard whiteBoard = whiteBoardView.getWhiteBoard();
        float wbWidth = whiteBoard.getBitmapWidth() * whiteBoard.getScale();
        float wbHeight = whiteBoard.getBitmapHeight() * whiteBoard.getScale();
        // The fit keeps the aspect ratio. When the pen area is relatively taller than the board,
        // the height fills and the width shrinks; otherwise the width fills. For example, a
        // 1600x900 board (ratio 1.78) and a 1000x1000 pen area (ratio 1.0) give 900x900, and X
        // gets (1600-900)/2 = 350 added to centre it.
        float whiteBoardRatio = wbWidth / wbHeight;
        float penRatio = rawX / rawY;
        if (penRatio <= whiteBoardRatio) {
            scaleX = rawX * wbHeight / rawY;
            scaleY = wbHeight;
        } else {
            scaleX = wbWidth;
            scaleY = rawY * wbWidth / rawX;
        }

        float penX = point.a(scaleX) + (wbWidth - scaleX) / 2 + whiteBoard.getOffsetX();
        float penY = point.b(scaleY) + (wbHeight - scaleY) / 2 + whiteBoard.getOffsetY();

        // The first press-down opens a stroke through willDraw with the current colour and the
        // fixed arguments 7 and 2. Later press-downs add points, and leave or suspend closes the
        // stroke with drawed. A leave with no open stroke changes nothing.
        if (penAction == 1 && state == STATE_PRESS_DOWN) {
            penAction = 0;
            WhiteBoardOperation.willDraw(whiteBoard, 7, penColor, (byte) 2, (int) penX, (int) penY);
        } else if (penAction == 0 && state == STATE_PRESS_DOWN) {
            WhiteBoardOperation.drawing(whiteBoard, 7, (int) penX, (int) penY);
        } else if (penAction == 0 && (state == STATE_LEAVE || state == STATE_SUSPEND)) {
            penAction = 1;
            WhiteBoardOperation.drawed(whiteBoard, 7, true);
        }
    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    /**
     * The colour is read only in willDraw, so a change made during a stroke takes effect on the
     * next stroke.
     */
    public void setColor(int color) {
        penColor = color;
    }

    public void setWhiteBoardView(WhiteBoardView wbView) {
        this.whiteBoardView = wbView;
    }
}
