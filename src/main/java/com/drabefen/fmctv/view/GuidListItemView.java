/*
 * Settings list row inflated from view_guide_list_item, with a title, an optional tip, content
 * text, an arrow and a switch. Attributes from the GuidListItemView styleable set the initial
 * texts and whether the switch and tip appear; refreshViews applies them once after inflation. A
 * switch row hides the arrow and content and shows the switch. A click on the inner container
 * calls performClick on the row and toggles the switch. Setters later change the texts, colour,
 * title size, enabled state and switch state.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabefen.fmctv.AppStyleIds;
import com.drabefen.fmctv.R;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * Custom View.
 *
 */

public class GuidListItemView extends RelativeLayout {
    private RelativeLayout containerView;// 容器布局
    private ImageView arrowView; //图标视图
    private TextView titleView;//小标题
    private TextView tipView;//文本提示视图
    private TextView contentView;//正文视图
    private SwitchButton switchButton;//设置开关按钮视图
    private String titleText;//小标题字符
    private String contentText;//正文字符
    private String tipText;//文本提示字符
    private String defaultContent;//缺省字符
    /**
     * Read once from XML, it fixes for the row's lifetime whether clicks toggle the switch.
     */
    private final boolean showSwitch;//是否显示开关按钮
    private boolean showTip;//是否显示文本提示视图

    public GuidListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This is the only constructor, so the row needs an AttributeSet and is normally built
        // from XML.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppStyleIds.GuidListItemViewStyleable.GuidListItemView);

        // Styleable indices: 0 shows the tip, 1 is the default content, 2 the content, 3 the tip,
        // 4 the title, 5 shows the switch.
        showTip = typedArray.getBoolean(0, false);
        titleText = typedArray.getString(4);
        tipText = typedArray.getString(3);
        contentText = typedArray.getString(2);
        defaultContent = typedArray.getString(1);
        showSwitch = typedArray.getBoolean(5,false);
        // Recycled after all values are read, since a TypedArray must not be used after recycle.
        typedArray.recycle();

        // initViews must run first, because refreshViews uses the child views it finds.
        initViews(context);
        refreshViews();
    }

    private void refreshViews() {
        // An empty or missing attribute leaves whatever text the layout supplies.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        if (!TextUtils.isEmpty(contentText)) {
            contentView.setText(contentText);
        }
        //如果设置开关，隐藏并显示相关子控件
        if(showSwitch){
            arrowView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            switchButton.setVisibility(View.VISIBLE);
        }else{
            arrowView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.GONE);
        }
        // When the tip is shown, its visibility is left as the layout sets it, and only its text
        // may change.
        if(!showTip){
            tipView.setVisibility(View.GONE);
        }else if (!TextUtils.isEmpty(tipText)) {
            tipView.setText(tipText);
        }
    }

    private void initViews(Context context) {
        //通过xml文件生成View对象addView
        //inflate() 方法用于解析一个 XML 布局文件，并且把它表示成代码中的一个 View 对象。通常情况下，当你需要访问的数据更新的时候需要手动地去更新视图状态
        View view = View.inflate(context, R.layout.view_guide_list_item, this);
        //根据视图中的id获取各控件的子布局
        containerView = (RelativeLayout) view.findViewById(R.id.view_guide_list_container_rl);
        arrowView = (ImageView) view.findViewById(R.id.view_guide_list_arrow_iv);
        titleView = (TextView) view.findViewById(R.id.view_guide_list_tititle_tv);
        tipView = (TextView) view.findViewById(R.id.view_guide_list_tip_tv);
        contentView = (TextView) view.findViewById(R.id.view_guide_list_content_tv);
        switchButton = (SwitchButton) view.findViewById(R.id.view_guide_list_switch_sb);

        //RelativeLayout总布局实现单击事件
        containerView.setOnClickListener(v -> onItemClicked(v));
    }
    //触发父控件事件，并且切换当前开关的子控件
    private void onItemClicked(View view) {
        //执行相应的动作
        performClick();
        // performClick runs first, so the row's click listener sees the switch state from before
        // the toggle.
        if(showSwitch){
            //切换当前开关的状态
            switchButton.toggle();
        }
    }

    //获取自身子控件正文内容
    public String getItemContent() {
        // Returns the XML content or the last setItemContent value, with "" in place of null;
        // defaultContent is never returned.
        return null == contentText ? "" : contentText;
    }
    //设置开关按钮
    public void setChecked(boolean on) {
        // A duration of 0 makes the change instant, and 300 is restored for user toggles; the
        // change listener still fires.
        switchButton.setAnimationDuration(0);
        switchButton.setChecked(on);
        switchButton.setAnimationDuration(300);
    }
    //设置开关按钮并且无事件(复原形式生效)
    public void setCheckedNoEvent(boolean on){
        switchButton.setAnimationDuration(0);
        // Same instant change, but the check-change listener is not called.
        switchButton.setCheckedNoEvent(on);
        switchButton.setAnimationDuration(300);
    }

    //设置箭头图标是否可见
    public void setItemArrowEnable(boolean enable) {
        // INVISIBLE keeps the arrow's space in the layout, unlike the GONE used for switch rows.
        arrowView.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    //设置本身控件正文内容
    public void setItemContent(String contentStr) {
        // Even an empty value is stored: setItemContent("") shows defaultContent, yet
        // getItemContent returns "".
        contentText = contentStr;
        //如果字符为空则显示defaultContent字符
        if(TextUtils.isEmpty(contentText)){
            // A null default shows empty text.
            contentView.setText((defaultContent == null) ? "" : defaultContent);
        }else{
            contentView.setText(contentText);
        }
    }

    //设置本身控件(内容颜色)
    public void setItemContentColor(int color) {
        //设置文本颜色
        contentView.setTextColor(color);
    }
    //设置控件的样式给定状态
    public void setItemEnable(boolean enable) {
        //指定是否启用此视图
        this.setEnabled(enable);
        // The container is changed too because it is what actually receives clicks.
        this.setClickable(enable);
        containerView.setEnabled(enable);
        containerView.setClickable(enable);
        // A disabled container also cannot take focus.
        containerView.setFocusable(enable);
    }

    //设置本身控件的子控件提示信息
    public void setItemTip(String tipStr) {
        tipView.setText(tipStr);
    }

    //设置本身控件的子控件标题信息
    public void setItemTitle(String titleStr) {
        titleView.setText(titleStr);
    }
    //设置本身控件的子控件标题的字体大小
    public void setItemTitleTextSize(float size) {
        //设置该文本视图中的默认文本大小
        titleView.setTextSize(0, size);
    }

    //当开关按钮选择事件改变之后回调
    public void setOnSwitchButtonCheckChangeListener(CompoundButton.OnCheckedChangeListener listener){
        // The listener fires on user toggles and on setChecked, but not on setCheckedNoEvent.
        switchButton.setOnCheckedChangeListener(listener);
    }

}
