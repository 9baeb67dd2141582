/*
 * A ScrollView that forwards every scroll position change to at most one listener. l and t are the
 * new horizontal and vertical offsets, and oldl and oldt are the previous ones. Setting a listener
 * replaces the earlier one, and null stops forwarding.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports scroll changes to a listener.
 * 自定义ScrollView，将滚动变化通知给监听者
 */

public class ContentScrollView extends ScrollView {

    private OnScrollChangedListener listener;//创建一个动作滚动的监听事件对象

    public ContentScrollView(Context context) {
        super(context);
    }

    public ContentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The framework handling runs first, and the listener is notified afterwards.
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the change is handled only by the framework.
        if(listener!=null){
            listener.onScrollChanged(l,t,oldl,oldt);
        }
    }

    /***
     * 设置监听事件
     * @param scrollChangedListener OnScrollChangedListener
     */
    public void setOnScrollChangedListener(OnScrollChangedListener scrollChangedListener){
        listener=scrollChangedListener;
    }

    /**
     * 滚动变化监听事件接口
     */
    public interface OnScrollChangedListener{
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
