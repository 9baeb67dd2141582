// Stand-in for the TV's touch panel: one finger goes down on a shown view, moves through the given
// points and comes up at the last one; the event enters the window as a panel's event does (the
// window leaves D-pad focus for touch mode) and the view tree routes it. Also what the screen
// prints for a whiteboard view: the board it shows and its page's stroke count.
package com.drabefen.host;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.drabefen.manager.share.WhiteBoard;
import com.drabefen.manager.share.WhiteBoardView;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.adaptor.WbData;

import java.util.function.LongConsumer;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Touch {

    /** Time between two points of a touch, and after the finger comes up. */
    private static final long STEP_MS = 100;

    private Touch() {
    }

    /**
     * A touch on view: x, y pairs in the view's coordinates (one pair is a tap); pass lets STEP_MS
     * go by between two points and after the last one.
     */
    public static void touch(View view, LongConsumer pass, float... xy) {
        if (xy.length < 2) {
            return;
        }
        if (xy.length < 4) {
            xy = new float[] {xy[0], xy[1], xy[0], xy[1]};
        }
        View root = view.getRootView();
        setTouchMode(root, true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            send(root, down, action, at[0] + xy[2 * i], at[1] + xy[2 * i + 1]);
            pass.accept(STEP_MS);
        }
    }

    /** "X,Y X,Y ..." as x, y pairs. */
    static float[] points(String text) {
        String[] numbers = text.trim().split("[\\s,]+");
        float[] xy = new float[numbers.length / 2 * 2];
        for (int i = 0; i < xy.length; i++) {
            xy[i] = Float.parseFloat(numbers[i]);
        }
        return xy;
    }

    private static void send(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** As the window does: a touch enters touch mode, a key leaves it. */
    static void setTouchMode(View root, boolean inTouchMode) {
        Object viewRoot = root.getViewRootImpl();
        if (viewRoot != null && root.isInTouchMode() != inTouchMode) {
            ReflectionHelpers.callInstanceMethod(viewRoot, "ensureTouchMode",
                    ClassParameter.from(boolean.class, inTouchMode));
        }
    }

    /** What the screen tells of a whiteboard view, or null for other views. */
    static String whiteboard(View view) {
        if (!(view instanceof WhiteBoardView)) {
            return null;
        }
        WhiteBoard wb = ((WhiteBoardView) view).getWhiteBoard();
        if (wb == null) {
            return " no board";
        }
        int strokes = 0;
        WbData.PWBData data = wb.getPwbData();
        if (data != null && data.document.pageVector != null) {
            for (WbData.WBPageData page : data.document.pageVector) {
                if (page.pageIndex == wb.getCurrentPage()) {
                    for (WBGraphics.WBGraphicsObj obj : page.graphicsobjList) {
                        strokes += obj instanceof WBGraphics.WBPointGraphics ? 1 : 0;
                    }
                }
            }
        }
        return " board \"" + Screen.escape(String.valueOf(wb.getTitle())) + "\" page " + wb.getCurrentPage()
                + "/" + wb.getTotalPage() + " strokes=" + strokes;
    }
}
