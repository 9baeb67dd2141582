/*
 * Shows a swipeable series of help pages, one for each entry in three parallel resource arrays.
 * onCreate runs initViews, initValues and initListeners in that order. The pager is looked up
 * first. Then one page per picture is inflated, filled and handed to GuidePagerAdapter. Only after
 * that is the activity registered as the page-change listener, which shows a short toast once the
 * user reaches the final page.
 */
package com.drabefen.fmctv.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.adapter.GuidePagerAdapter;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.util.ToastUtils;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager helpViewPager;
    private GuidePagerAdapter helpAdapter;

    /**
     * HELP_TIP_TITLE, HELP_TIP_CONTENT and HELP_PIC are parallel: index i of each array describes
     * page i, so all three must keep the same order and length. The loop is sized by HELP_PIC, so
     * a shorter text array would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] HELP_TIP_TITLE = new int[] {
            R.string.help_activity_invite,
            R.string.help_activity_mark,
            R.string.help_activity_erase,
            R.string.help_activity_zoom,
            R.string.help_activity_move,
            R.string.help_activity_back
    };
    private static final int[] HELP_TIP_CONTENT = new int[] {
            R.string.help_activity_invite_content,
            R.string.help_activity_mark_content,
            R.string.help_activity_erase_content,
            R.string.help_activity_zoom_content,
            R.string.help_activity_move_content,
            R.string.help_activity_back_content
    };
    private static final int[] HELP_PIC = new int[] {
            R.drawable.help_invite,
            R.drawable.help_mark,
            R.drawable.help_erase,
            R.drawable.help_zoom,
            R.drawable.help_move,
            R.drawable.help_back
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews(); // 初始化控件
        initValues(); // 初始化变量数据
        initListeners(); // 给控件添加监听器
    }

    @Override
    protected void initViews() {
        helpViewPager = (ViewPager) findViewById(R.id.help_viewpager);
    }

    @Override
    protected void initValues() {
        // 该界面不能滑动关闭
        setSwipeBackEnable(false);

        ArrayList<View> viewList = new ArrayList<>();
        // Each pass inflates a new layout_help with no parent, so every page gets its own view
        // tree before it is added to the list.
        for (int i = 0; i < HELP_PIC.length; i++) {
            View helpView = LayoutInflater.from(this).inflate(
                    R.layout.layout_help, null);
            // 标题
            TextView titleText = (TextView) helpView
                    .findViewById(R.id.tip_title_textview);
            titleText.setText(HELP_TIP_TITLE[i]);
            // 内容描述
            TextView contentText = (TextView) helpView
                    .findViewById(R.id.tip_content_textview);
            contentText.setText(HELP_TIP_CONTENT[i]);
            // 页码
            TextView pageNumText = (TextView) helpView
                    .findViewById(R.id.page_number_textview);
            // The label is 1-based; with the six pictures here the first page reads "1/6" and the
            // last "6/6".
            pageNumText.setText(String.valueOf((i + 1) + "/" + HELP_PIC.length));
            // 图片
            ImageView picView = (ImageView) helpView
                    .findViewById(R.id.pic_imageview);
            picView.setImageResource(HELP_PIC[i]);

            viewList.add(helpView);
        }
        // The adapter is built only after the list is complete, so the pager gets all pages at
        // once.
        helpAdapter = new GuidePagerAdapter(viewList);
        helpViewPager.setAdapter(helpAdapter);
    }

    @Override
    protected void initListeners() {
        helpViewPager.addOnPageChangeListener(this);
    }

    /**
     * These two callbacks are required by OnPageChangeListener and are left empty because only
     * page selection is acted on.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int arg0) {
        // Positions are zero-based, so the final page is getCount() - 1; an adapter that reports
        // six pages gives position 5.
        if (arg0 == helpAdapter.getCount() - 1) {
            // 最后一页给出提示
            ToastUtils.showShort(this,
                    R.string.help_activity_last_page);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}
}
