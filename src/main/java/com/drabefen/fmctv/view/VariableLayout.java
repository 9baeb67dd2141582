/*
 * FrameLayout that arranges its children by a LayoutStyle and keeps them in its own ordered list,
 * apart from the real child order. addView and removeView keep that list in step with the real
 * children. setFullScreenView moves one child to the head of the list and forces the one-tile
 * style, and setLayoutStyle sets the style used the rest of the time. onMeasure sizes each child
 * through its StyleLayoutParams, then onLayout places the children in list order, each beside or
 * below the one before. Key dispatch records whether the focused child sits near the bottom edge
 * and, in picture-in-picture, passes focus to the small window.
 */
package com.drabefen.fmctv.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 自定义的容器视图
 * 
 */
public class VariableLayout extends FrameLayout {

    // 子视图列表
    private List<View> childViews = new ArrayList<View>();

    // 当前的全屏子视图
    private View fullScreenView = null;

    // 默认的布局样式
    LayoutStyle defaultStyle;

    // 当前的布局样式
    LayoutStyle currentStyle;

    // 焦点子视图是否靠近容器底部
    private boolean nearBottom = false;

    // 全屏子视图原来所在的索引
    private int focusIndex = 0;

    /**
     * 布局样式的枚举类型
     * 
     */
    public enum LayoutStyle {
        StyleNone(0),
        StyleOne(1),
        StyleTwo(2),
        StylePhotoInPhoto(3),
        StyleFour(4),
        StyleSix(6),
        /**
         * In onMeasure each value also caps how many children get real sizes. StylePhotoInPhoto's
         * 3 is replaced by 2 there, and StyleThree's 7 lets up to seven children be sized.
         */
        StyleThree(7);
        
        private int value;
        LayoutStyle(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }
    
    /**
     * 布局参数，此处为自定义布局信息类，可以根据不同的布局进行布局参数的设置
     * 
     */
    public static class StyleLayoutParams extends FrameLayout.LayoutParams {

        /**
         * 构造方法
         * 
         * @param width
         * @param height
         */
        public StyleLayoutParams(int width, int height) {
            super(width, height);
        }
        
        /**
         * 应用布局时调用，根据不同的布局，不同的肩位，进行参数的调整
         * 
         * @param style
         * @param first
         * @param parentWidth
         * @param parentHeight
         */
        public void applyStyle(LayoutStyle style, boolean first, int parentWidth, int parentHeight) {
            this.style = style;
            this.first = first;
            // Sizes come from the parent size passed in. With a 1920x1080 parent, StyleTwo gives
            // 960x540 (half the width at 16:9) and StyleFour gives 960x540. StyleSix gives
            // 1280x720 for the first child and 640x360 for the rest, and StyleThree gives 480x360
            // (a third of the height at 4:3). StyleNone keeps the existing size.
            switch (this.style) {
            case StyleNone: {
                break;
            }
            case StyleOne: {
                width = parentWidth;
                height = parentHeight;
                break;
            }
            case StyleTwo: {
                width = parentWidth / 2;
                height = (int) (width / (16f / 9f));
                break;
            }
            case StylePhotoInPhoto: {
                if (first) {
                    width = parentWidth;
                    height = parentHeight;
                } else {
                    width = parentWidth / 4;
                    height = parentHeight / 4;
                }
                break;
            }
            case StyleFour: {
                width = parentWidth / 2;
                height = parentHeight / 2;
                break;
            }
            case StyleSix: {
                if (first) {
                    width = parentWidth * 2 / 3;
                    height = parentHeight * 2 / 3;
                } else {
                    width = parentWidth / 3;
                    height = parentHeight / 3;
                }
                break;
            }
            case StyleThree: {
                height = parentHeight / 3;
                width = (int) (height * (4f / 3f));
                break;
            }
            }
        }
        

        // 不同的样式下
        LayoutStyle style;
        
        /**
         * Marks the head of the list, which StylePhotoInPhoto and StyleSix size larger than the
         * others.
         */
        boolean first;
    }

    /**
     * 构造方法
     * 
     * @param context
     */
    public VariableLayout(Context context) {
        super(context);
    }

    /**
     * 构造方法
     * 
     * @param context
     * @param attrs
     */
    public VariableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造方法
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public VariableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 布局子视图时调用，由重载的onLayout()调用
     * 
     * @param view
     * @param x
     * @param y
     * @param w
     * @param h
     */
    private void layoutChild(View view, int x, int y, int w, int h) {
        // Turns a width and height into the right and bottom edges that view.layout expects.
        view.layout(x, y, w + x, h + y);
    }

    /**
     * 设置全屏的子视图
     * 
     * @param view
     * @param display
     */
    public void setFullScreenView(View view, boolean display) {
        if (display) {
            fullScreenView = view;
            // Raises the view in the real child order so it draws above its siblings.
            bringChildToFront(fullScreenView);
            // 将全屏子视图移动至首位
            focusIndex = childViews.indexOf(fullScreenView);
            childViews.add(0, childViews.remove(focusIndex));
        } else {
            fullScreenView = null;
            // 将全屏子视图移动至变量容器原有的位置
            int length =  childViews.size();
            // Clamps the saved index into 0..size-1 in case the list shrank, then moves the head
            // back to it; e.g. [B,A,C] with focusIndex 1 returns to [A,B,C].
            focusIndex = focusIndex < length ? focusIndex : length - 1;
            focusIndex = focusIndex >= 0 ? focusIndex : 0; 
            childViews.add(focusIndex, childViews.remove(0));
        }
        requestLayout();
    }

    /**
     * 设置子视图列表
     * 
     * @param views
     */
    public void setChildViews(ArrayList<View> views) {
        // Collections.copy needs a destination at least as long as the source. A shorter list is
        // therefore replaced by a list of nulls of the new length, and a longer list keeps its
        // entries past views.size().
        if (childViews.size() < views.size()) {
            childViews = new ArrayList<View>(Arrays.asList(new View[views.size()]));
        }
        Collections.copy(childViews, views);
        requestLayout();
    }
    
    /**
     * 获取焦点子视图是否靠近容器底部
     * 
     * @return
     */
    public boolean isNearBottom() {
        return nearBottom;
    }

    /**
     * 重写添加子视图方法
     * 
     * @param child
     * @param index
     * @param params
     */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        // Detaching the view from this container and from any other parent first means it is never
        // held twice. The overridden removeView also drops it from childViews and clears it as the
        // full-screen view.
        removeView(child);
        ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
        }
        super.addView(child, index, params);
        // An index outside 0..size appends to the list, including the -1 that the plain addView
        // overloads pass.
        childViews.add(index < 0 || index > childViews.size() ? childViews.size() : index, child);
    }
    
    /**
     * 让第一个视图获得焦点
     */
    public void focusFirstChild() {
        if (childViews.size() < 1 ) {
            return ;
        }
        View firstView = childViews.get(0);
        if (firstView != null) {
            firstView.requestFocus();
        }
    }

    /**
     * 让第二个视图获得焦点
     */
    public void focusSecondChild() {
        if (childViews.size() < 2) {
            return ;
        }
        View secondView = childViews.get(1);
        if (secondView != null) {
            secondView.requestFocus();
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focusView = getFocusedChild();
        int windowHeight = getHeight();
        // 若无焦点的控件则视为位于底部
        if (focusView != null) {
            // Counts as near when the focused child's bottom edge is less than 10 px above the
            // container's bottom; e.g. height 1080 and a child bottom of 1075 give true.
            nearBottom = windowHeight - focusView.getBottom() < 10;
        } else {
            nearBottom = true;
        }
        if(currentStyle == LayoutStyle.StylePhotoInPhoto) {
            // This style expects at least two children. Releasing the right arrow moves focus to
            // the small window unless that window already has it.
            View firstView = childViews.get(0);
            View secondView = childViews.get(1);
            if (firstView != null && secondView != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT 
                    && event.getAction() == KeyEvent.ACTION_UP && !secondView.hasFocus()) {
                secondView.requestFocus();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 获取当前布局样式
     * 
     * @return
     */
    public LayoutStyle getLayoutStyle() {
        // Returns the style set through setLayoutStyle, not the StyleOne that a full-screen view
        // makes onMeasure use.
        return defaultStyle;
    }

    @SuppressLint({"InlinedApi", "DrawAllocation"})
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int layTop = 0, layLeft = 0;
        int width = 0, height = 0;
        // Children are placed in list order because each position is read from the bounds just
        // given to the previous child.
        for (int i = 0; i < childViews.size(); ++i) {
            View first = childViews.get(0);
            View child = childViews.get(i);
            child.setFocusable(true);
            View brotherView = null;
            if (i > 0) {
                brotherView = childViews.get(i - 1);
            }
            StyleLayoutParams params = (StyleLayoutParams) child.getLayoutParams();
            width = params.width;
            height = params.height;
            if (brotherView != null) {
                // Flow placement with a 5 px tolerance. A child goes right of the previous one if
                // space remains; otherwise below it beside the first child while the first is
                // taller; otherwise it starts a new row at the left. E.g. StyleSix at 1920x1080
                // places 1280x720 at 0,0, then tiles at 1280,0 and 1280,360, then a row at 0,720,
                // 640,720 and 1280,720.
                boolean isRightEmpty = getMeasuredWidth() - brotherView.getRight() > 5;
                boolean isBottomEmpty = first.getBottom() - brotherView.getBottom() > 5;
                if (isRightEmpty) {
                    layLeft = brotherView.getRight();
                    layTop = brotherView.getTop();
                } else if (isBottomEmpty) {
                    layLeft = first.getRight();
                    layTop = brotherView.getBottom();
                } else {
                    layLeft = 0;
                    layTop = brotherView.getBottom();
                }
            }
            if (currentStyle == LayoutStyle.StyleTwo) {
                // Tiles are centred vertically, so a height of 540 in 1080 gives top 270, and each
                // tile follows the previous one on the right.
                layTop = (getMeasuredHeight() - height) / 2;
                if(brotherView != null)
                    layLeft = brotherView.getRight();
            }
            if (currentStyle == LayoutStyle.StylePhotoInPhoto) {
                // Only the second child stays focusable. It is raised and pinned to the
                // bottom-right corner, while the first child keeps its 0,0 origin.
                child.setFocusable(false);
                if (i == 1) {
                    // 第二个视图作为画中画小窗口，放在右下角
                    child.setFocusable(true);
                    bringChildToFront(child);
                    layTop = getMeasuredHeight() - height;
                    layLeft = getMeasuredWidth() - width;
                }
            }
            layoutChild(child, layLeft, layTop, width, height);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A full-screen view overrides the default style. One of the two must be set, since
        // currentStyle.getValue() is read on the next line.
        currentStyle = fullScreenView != null ? LayoutStyle.StyleOne : defaultStyle;
        int styleCapacity = currentStyle.getValue() == LayoutStyle.StylePhotoInPhoto.getValue() ? 2 : currentStyle.getValue();
        int index = 0;
        for (View child : childViews) {
            // Every child must carry StyleLayoutParams or this cast fails.
            StyleLayoutParams params = (StyleLayoutParams) child.getLayoutParams();
            // Children past the capacity are sized against a 1x1 parent; e.g. a fifth child under
            // StyleFour gets 1/2 = 0, so it measures 0 by 0.
            if (index >= styleCapacity) {
                params.applyStyle(currentStyle, childViews.indexOf(child) == 0, 1, 1);
            } else {
                params.applyStyle(currentStyle, childViews.indexOf(child) == 0, getMeasuredWidth(), getMeasuredHeight());
            }
            // Measured EXACTLY at the computed size, so onLayout can use params.width and
            // params.height directly.
            child.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
            index++;
        }

    }

    /**
     * 重写移除子视图的方法
     * 
     * @param child
     */
    @Override
    public void removeView(View child) {
        // Keeps childViews and fullScreenView in step with the real children.
        childViews.remove(child);
        if (child == fullScreenView) {
            fullScreenView = null;
        }
        super.removeView(child);
    }

    /**
     * 设置布局样式
     * 
     * @param style
     */
    public void setLayoutStyle(LayoutStyle style) {
        defaultStyle = style;
        // requestLayout reruns onMeasure, which applies the new style.
        requestLayout();
    }
}
