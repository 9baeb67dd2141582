/*
 * Shows the current native board and turns touches into native calls. In draw mode, a stroke goes
 * through TouchDown, TouchMove and TouchUp. In move-or-zoom mode, one finger pans, two fingers
 * zoom, and a long one-finger swipe that begins with the canvas at an edge changes page. An id of
 * -1 means no board, and nothing is drawn then. Swipe page changes go to the native side and the
 * stored WhiteBoard, and are reported to the ChangePageCallback.
 */
package com.drabefen.manager.meeting.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.drabefen.nativeapi.interfaces.MultiWhiteBroad;

/**
 * 白板操作类，主要是白板的绘制 onDraw();白板的小手处理：放大、缩小
 */
public class WhiteBoardView extends ImageView implements View.OnTouchListener {
    public static final int MODE_DRAW = 1;
    public static final int MODE_MOVE_OR_ZOOM = 2;

    //绘图区域的rect
    private Rect drawRect;
    /**
     * 当前白板的id
     */
    private long whiteBoardId = -1;
    /**
     * 总页数
     */
    private int totalPagerCount = 1;
    /**
     * 当前页数
     */
    private int currentPagerNum = 1;
    /**
     * 缩放或移动时手指按下的位置
     */
    private int startX, startY;
    /**
     * 两指之间的上一次距离
     */
    private float m_fOldOffsetX, m_fOldOffsetY;
    private MultiWhiteBroad multiWhiteBroad;
    private ChangePageCallback changePageCallback;

    private final String TAG = "WhiteBoardView";

    /**
     * 画笔颜色
     */
    private int color;
    /**
     * 白板资源的标题
     */
    private String title;
    /**
     * 选择画线的类型
     */
    private int drawTool = 7;
    /**
     * 当前的操作模式：绘图  or  移动缩放
     */
    private int modeSelect = MODE_MOVE_OR_ZOOM;
    private Rect rect;
    private int position;
    private boolean hasSetRect = false;
    /**
     * X of the finger at ACTION_DOWN; ACTION_UP measures the swipe distance from it.
     */
    private int downX;
    /**
     * 确定图像所在的位置是否为白板的最右端
     */
    private boolean isDrawRight = false;
    /**
     * Together with isDrawRight, sampled at ACTION_DOWN, so a swipe is judged by where the canvas
     * was when the gesture began.
     */
    private boolean isDrawLeft = false;
    private final int EDGE_LEFT = 1;
    private final int EDGE_RIGHT = 3;

    public WhiteBoardView(Context context) {
        super(context);
        initData();
    }

    public WhiteBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    public WhiteBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
    }

    /**
     * 返回上一页
     *
     * @param e 屏幕的触摸事件
     */
    private void backPager(MotionEvent e) {
        if (e == null) {
            return;
        }
        if (e.getPointerCount() != 1) {
            return;
        }
        Log.i(TAG, "backPager() currentPagerNum=" + currentPagerNum);
        // From page 3, the pre-decrement asks for page 2, stores 2 on the WhiteBoard and reports
        // backPage(2); page 1 is left alone.
        if (currentPagerNum != 1) {
            startAlphaAnim();
            multiWhiteBroad.SetCurrPage(whiteBoardId, --currentPagerNum);
            updateCurrentPage();
            if (changePageCallback != null) {
                changePageCallback.backPage(currentPagerNum);
            }
        }
    }

    /**
     * 初始化必要的数据
     */
    private void initData() {
        multiWhiteBroad = MultiWhiteBroad.getInstance();
        rect = new Rect();
        drawRect = new Rect();
        setColor(Color.BLACK);
    }

    /**
     * 仅在移动状态下才可以移动
     *
     * @param event
     */
    private void moveWhiteBoard(MotionEvent event) {
        if (event == null) {
            return;
        }
        if (event.getPointerCount() != 1) {
            return;
        }
        // Sends the segment from the last anchor to the current point, then moves the anchor
        // there. For example, with the anchor at (100,100) and the finger at (130,90), the view
        // pans by that segment and the next call starts from (130,90).
        synchronized (WhiteBoardView.class) {
            int currentX = (int) event.getX();
            int currentY = (int) event.getY();
            multiWhiteBroad.MoveViewPos(whiteBoardId, startX,
                    startY, currentX, currentY);
            startX = currentX;
            startY = currentY;
        }
    }

    private void nextPage(MotionEvent e) {
        if (e == null) {
            return;
        }
        if (e.getPointerCount() != 1) {
            return;
        }
        Log.i(TAG, "nextPage() currentPagerNum=" + currentPagerNum +
                " totalPagerCount=" + totalPagerCount);
        // Capped at totalPagerCount: on page 2 of 3, it asks for page 3, stores it and reports
        // nextPage(3).
        if (currentPagerNum < totalPagerCount) {
            startAlphaAnim();
            multiWhiteBroad.SetCurrPage(whiteBoardId, ++currentPagerNum);
            updateCurrentPage();
            if (changePageCallback != null) {
                changePageCallback.nextPage(currentPagerNum);
            }
        }
    }

    private void startAlphaAnim() {
    }

    /**
     * 为了满足白板的颜色显示，需要对颜色的显示做处理
     *
     * @param color
     * @return
     */
    private int turnColor(int color) {
        // Swaps the lowest and third bytes and keeps the other two. For example, 0xFF112233
        // becomes 0xFF332211, and Color.BLACK, 0xFF000000, is unchanged.
        return (color & 0x000000ff) << 24 >>> 8 | (color >>> 24) << 24
                | (color >> 8 & 0x000000ff) << 8 & 0x0000ff00 | (color >> 16 & 0x000000ff) & 0x000000ff;
    }

    /**
     * 更新当前白板的页码
     */
    private void updateCurrentPage() {
        // Keeps the stored board's page in step with a swipe, so selectWb later restores the same
        // page.
        WhiteBoard whiteBoard = WhiteBoardManager.getWhiteBoardById(whiteBoardId);
        if (whiteBoard != null) {
            whiteBoard.setCurrentPage(currentPagerNum);
        }
    }

    /**
     * 两根手指放大 缩小白板
     *
     * @param e
     */
    private void zoomWhiteBoard(MotionEvent e) {
        if (e == null) {
            return;
        }
        if (e.getPointerCount() != 2) {
            return;
        }
        // Spans are measured per axis. A change of at most 6 px on both axes is dropped and the
        // old spans are kept, so slow pinches add up: from a span of 100, a span of 105 is
        // ignored, while 108 sends +8 and becomes the new base. Spreading the fingers gives
        // positive values, pinching gives negative ones.
        float fNewOffsetX = Math.abs(e.getX(1) - e.getX(0));
        float fNewOffsetY = Math.abs(e.getY(1) - e.getY(0));
        int dValueX = (int) (fNewOffsetX - m_fOldOffsetX);
        int dValueY = (int) (fNewOffsetY - m_fOldOffsetY);

        //降低放大缩小的灵敏度
        if ((dValueX >= -6 && dValueX <= 6) && (dValueY >= -6 && dValueY <= 6)) {
            return;
        }
        multiWhiteBroad.ZoomViewSize(whiteBoardId, dValueX, dValueY);
        m_fOldOffsetX = fNewOffsetX;
        m_fOldOffsetY = fNewOffsetY;
    }

    public void addChangePageCallback(ChangePageCallback callback) {
        changePageCallback = callback;
    }


    /**
     * 返回白板当前的页面
     *
     * @return
     */
    public int getCurrentPagerNum() {
        return currentPagerNum;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalPagerCount() {
        return totalPagerCount;
    }

    public long getWhiteBoardId() {
        return whiteBoardId;
    }

    /**
     * 此处绘制的是整个白板区域
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a board id is set; after that, each draw also re-sends the bounds
        // kept from onSizeChanged.
        if (whiteBoardId != -1) {
            //绘制的整个白板区域
            multiWhiteBroad.DrawImage(whiteBoardId, canvas, drawRect);
            MultiWhiteBroad.getInstance().SizeChanged(whiteBoardId, mRect);

        }
    }

    Rect mRect = new Rect();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRect.set(0, 0, w, h);
        MultiWhiteBroad.getInstance().SizeChanged(whiteBoardId, mRect);
    }

    /**
     * Set when a finger lifts while another stays down, and cleared at the next ACTION_DOWN; it
     * stops a pinch from also counting as a page swipe.
     */
    private boolean isMorePointer = false;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction() & e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDrawRight = multiWhiteBroad.IsCanvasOnEdge(whiteBoardId, EDGE_RIGHT);
                isDrawLeft = multiWhiteBroad.IsCanvasOnEdge(whiteBoardId, EDGE_LEFT);
                isMorePointer = false;
                downX = (int) e.getX();
                Log.i(TAG, "ACTION_DOWN isDrawRight=" + isDrawRight +
                        " isDrawLeft=" + isDrawLeft + " downX=" + downX);
                if (modeSelect == MODE_DRAW) {

                    // Tool and color are sent at the start of each stroke, so setDrawModel and
                    // setColor take effect on the next stroke.
                    multiWhiteBroad.SelectTool(whiteBoardId, drawTool);
                    multiWhiteBroad.SetColor(whiteBoardId, color);
                    multiWhiteBroad.TouchDown(whiteBoardId, (int) e.getX(), (int) e.getY());
                } else if (modeSelect == MODE_MOVE_OR_ZOOM) {
                    startX = (int) e.getX();
                    startY = (int) e.getY();
                }
                break;
            // With two fingers, zoomWhiteBoard acts and moveWhiteBoard returns early; with one
            // finger, the reverse happens.
            case MotionEvent.ACTION_MOVE:
                if (modeSelect == MODE_DRAW) {
                    //手指拖动绘制图像
                    multiWhiteBroad.TouchMove(whiteBoardId, (int) e.getX(), (int) e.getY());
                } else if (modeSelect == MODE_MOVE_OR_ZOOM) {
                    //放大，缩小白板
                    zoomWhiteBoard(e);
                    //移动白板
                    moveWhiteBoard(e);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.i(TAG, "ACTION_POINTER_DOWN pointerCount=" +
                        e.getPointerCount());
                // Records the starting spans so the first zoom step is measured from where this
                // pinch began.
                if (modeSelect == MODE_MOVE_OR_ZOOM && e.getPointerCount() == 2) {
                    m_fOldOffsetX = Math.abs(e.getX(1) - e.getX(0));
                    m_fOldOffsetY = Math.abs(e.getY(1) - e.getY(0));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.i(TAG, "ACTION_POINTER_UP pointerCount=" +
                        e.getPointerCount());
                isMorePointer = true;
                if (modeSelect == MODE_MOVE_OR_ZOOM) {
                    // Re-anchors the pan on the finger that stays down, so the next pan does not
                    // jump when one finger of a pinch lifts.
                    int remainIndex = e.getActionIndex() == 0 ? 1 : 0;
                    startX = (int) e.getX(remainIndex);
                    startY = (int) e.getY(remainIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (modeSelect == MODE_DRAW) {
                    multiWhiteBroad.TouchUp(whiteBoardId, (int) e.getX(), (int) e.getY());
                } else if (modeSelect == MODE_MOVE_OR_ZOOM) {
                    //确定是否要更换白板的页面
                    int endX = (int) e.getX();
                    int value = endX - downX;
                    Log.i(TAG, "ACTION_UP endX=" + endX + " downX=" + downX
                            + " value=" + value);
                    // A swipe changes page only when it is longer than 200 px, used one finger
                    // throughout, and moved toward the matching edge. For example, downX 600 and
                    // endX 350 give -250, so if the canvas was at its right edge the next page
                    // opens.
                    if (isDrawRight && value < 0 && !isMorePointer) {
                        if (Math.abs(value) > 200) {
                            nextPage(e);
                        }

                    }
                    if (isDrawLeft && value > 0 && !isMorePointer) {
                        if (Math.abs(value) > 200) {
                            backPager(e);
                        }
                    }
                    startX = (int) e.getX();
                    startY = (int) e.getY();
                }
                break;
        }
        return true;
    }

    public void setColor(int color) {
        // The only write to color, so SetColor always receives the byte-swapped value.
        this.color = turnColor(color);
    }

    /**
     * 当前选择的页面
     *
     * @param currentPagerNum
     */
    public void setCurrentPagerNum(int currentPagerNum) {

        // Only the field changes; callers such as ShareWb.nextPage make the native SetCurrPage
        // call themselves.
        this.currentPagerNum = currentPagerNum;
    }


    public void setDrawModel(int drawModel) {
        this.drawTool = drawModel;
    }


    public void setMode(int mode) {
        this.modeSelect = mode;

    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalPagerCount(int totalPagerCount) {
        this.totalPagerCount = totalPagerCount;
    }

    public void setWhiteBoardId(long whiteBoardId) {
        this.whiteBoardId = whiteBoardId;
    }

    /**
     * 当画布大小未设置的时候，需要先设置大小，在进行其他操作
     */
    public void setWhiteBoardRect() {
        int width = this.getWidth();
        int height = this.getHeight();
        Log.i(TAG, "setWhiteBoardRect() width=" + width + " height=" + height);
        // Only a 0-by-0 view counts as not laid out, and then nothing is sent. A negative id also
        // sends nothing, so callers set the id first.
        if (width == 0 && height == 0) {
            hasSetRect = false;
        } else {
            if (whiteBoardId < 0) {
                return;
            }
            rect.set(0, 0, width, height);
            multiWhiteBroad.SizeChanged(whiteBoardId, rect);
            this.invalidate();
            hasSetRect = true;
        }
    }

    /**
     * Called after a swipe changes page, with the new 1-based page number.
     */
    public interface ChangePageCallback {
        /**
         * 下一页
         *
         * @param position
         */
        void nextPage(int position);

        /**
         * 上一页
         *
         * @param position
         */
        void backPage(int position);
    }


}
