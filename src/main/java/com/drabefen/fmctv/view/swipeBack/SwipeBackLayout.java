/*
 * The layout sits between the window decor and the activity's content. onInterceptTouchEvent
 * decides whether a gesture that began within edgeSize of an enabled edge becomes a drag.
 * onTouchEvent then moves the content by translationX, and on release chooses between sliding out
 * and returning. The per-gesture state (trackingEdge, dragging, downX/downY, velocityTracker) is
 * cleared by resetDrag. Until attachToActivity has run, contentView is null and the gesture stays
 * off.
 */
package com.drabefen.fmctv.view.swipeBack;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content. A horizontal drag that starts at a tracked edge moves the content
 * with the finger; released past a third of the width (or flung that way) it slides out and the
 * activity finishes, otherwise it slides back.
 */
public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;

    private static final float FINISH_FRACTION = 0.3f;
    private static final int EDGE_SIZE_DP = 20;
    private static final long ANIMATION_MS = 200;

    private Activity activity;
    private View contentView;
    private int edgeFlags = EDGE_LEFT;
    private boolean enableGesture = true;

    private final int touchSlop;
    private final int edgeSize;
    private final int minFlingVelocity;

    private int trackingEdge;
    private boolean dragging;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;

    public SwipeBackLayout(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // The fling threshold is four times the platform minimum, so only brisk flicks finish the
        // activity without a long drag.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        // Converts dp to pixels with rounding: density 2.0 gives 40 px, density 1.5 gives 30 px.
        edgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Which edges start a drag: EDGE_LEFT, EDGE_RIGHT or both (ORed).
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        // Passing 0 turns off every edge, because edgeAt then always returns 0.
        this.edgeFlags = edgeFlags;
    }

    public void setEnableGesture(boolean enable) {
        this.enableGesture = enable;
        // Disabling the gesture also drops any gesture in progress and recycles its tracker.
        if (!enable) {
            resetDrag();
        }
    }

    /**
     * Slides the content out to the right and finishes the activity.
     */
    public void scrollToFinishActivity() {
        slideOut(1);
    }

    /**
     * Moves the decor view's content into this layout and puts this layout in its place.
     */
    void attachToActivity(Activity activity) {
        this.activity = activity;
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        // Returns if the layout is already attached, so a second call cannot nest the layout
        // inside itself.
        if (decor.getChildCount() == 0 || decor.getChildAt(0) == this) {
            return;
        }
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        // The former decor child becomes this layout's child and is kept as contentView, the view
        // that moves.
        addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentView = decorChild;
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture || contentView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each DOWN starts a fresh gesture and discards the tracker from the previous one.
                resetDrag();
                downX = ev.getX();
                downY = ev.getY();
                trackingEdge = edgeAt(downX);
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                // Returning true takes the rest of the gesture away from the children; from then
                // on, events arrive in onTouchEvent.
                if (trackingEdge != 0 && startsDrag(ev)) {
                    dragging = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetDrag();
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableGesture || contentView == null) {
            return super.onTouchEvent(ev);
        }
        // The tracker is fed before the switch so that the velocity at UP includes the last
        // movement.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                trackingEdge = edgeAt(downX);
                // DOWN reaches here only when no child consumed it. Claiming it only at an edge
                // lets other touches go to the parents.
                return trackingEdge != 0;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && trackingEdge != 0 && startsDrag(ev)) {
                    dragging = true;
                }
                if (dragging) {
                    contentView.setTranslationX(clampedOffset(ev.getX() - downX));
                }
                return trackingEdge != 0;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release();
                }
                resetDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag animates back to 0 and never finishes the activity.
                    contentView.animate().translationX(0).setDuration(ANIMATION_MS).start();
                }
                resetDrag();
                return true;
            default:
                return dragging;
        }
    }

    private int edgeAt(float x) {
        if ((edgeFlags & EDGE_LEFT) != 0 && x <= edgeSize) {
            return EDGE_LEFT;
        }
        if ((edgeFlags & EDGE_RIGHT) != 0 && x >= getWidth() - edgeSize) {
            return EDGE_RIGHT;
        }
        return 0;
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // The drag must point away from its edge. With touchSlop 16, dx 20 and dy 5 starts a drag,
        // while dx 20 and dy 25 is a vertical move and does not.
        boolean inward = trackingEdge == EDGE_LEFT ? dx > 0 : dx < 0;
        return inward && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
    }

    private float clampedOffset(float dx) {
        if (trackingEdge == EDGE_LEFT) {
            // The offset is clamped between 0 and the width, in the edge's direction, so the
            // content never moves the wrong way or past its own width.
            return Math.max(0, Math.min(dx, getWidth()));
        }
        return Math.min(0, Math.max(dx, -getWidth()));
    }

    private void release() {
        float offset = contentView.getTranslationX();
        float velocity = 0;
        if (velocityTracker != null) {
            // Units of 1000 give the velocity in pixels per second, the same units as the scaled
            // fling minimum.
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }
        int direction = trackingEdge == EDGE_LEFT ? 1 : -1;
        // With a width of 1000, an offset of 350 is past 300 and slides out. An offset of 100
        // slides out only when the velocity times direction exceeds minFlingVelocity; for the
        // right edge, a negative (leftward) velocity times -1 becomes positive.
        boolean farEnough = Math.abs(offset) > getWidth() * FINISH_FRACTION;
        boolean flung = velocity * direction > minFlingVelocity;
        if (farEnough || flung) {
            slideOut(direction);
        } else {
            contentView.animate().translationX(0).setDuration(ANIMATION_MS).start();
        }
    }

    private void slideOut(int direction) {
        if (activity == null) {
            return;
        }
        // With no content or a zero width there is nothing to animate, so the activity finishes at
        // once.
        if (contentView == null || getWidth() == 0) {
            finishActivity();
            return;
        }
        contentView.animate()
                .translationX(direction * getWidth())
                .setDuration(ANIMATION_MS)
                .withEndAction(this::finishActivity)
                .start();
    }

    private void finishActivity() {
        // The isFinishing check stops a second finish, for example when the end action fires after
        // the activity is already closing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            // Turns off the window transition, since the content has already slid away.
            activity.overridePendingTransition(0, 0);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void resetDrag() {
        dragging = false;
        trackingEdge = 0;
        if (velocityTracker != null) {
            // Returns the tracker to its pool; the field is set to null so that trackVelocity
            // obtains a new one.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
