/*
 * Popup grid for choosing the meeting's screen layout, built from either the cultivate or the
 * standard set of names and icons. A click logs an event, leaves video full screen if it is
 * active, and broadcasts the matching layout mode, full-screen mode or split style through
 * MeetingModel. The selection is then marked in the grid. A MeetingModel observer also re-marks
 * the selection when meeting info changes elsewhere, through applyMeetingLayout. Only the
 * adapter's select position drives the focus marker drawn by setView.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.fmctv.view.CustomGridView;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.model.MeetingInfo;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.wbtech.ums.UmsAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LayoutPopupWindow extends BasePopupWindow implements AdapterView.OnItemClickListener,
        CustomAdapter.LayoutView {

    /**
     * Grid position of each video-count layout: the value's index in this array is its position,
     * so 4 windows is position 2 and 3 is position 4.
     */
    private static final Integer[] LAYOUT_VALUES = {1, 2, 4, 6, 3};
    private static List<Integer> LAYOUT_VALUE_LIST = Arrays.asList(LAYOUT_VALUES);

    private CustomGridView layoutGridView;                        // 布局选择gridview
    private CustomAdapter<LayoutItem> layoutAdapter;              // 布局选择gridview的适配器

    private Observer meetingObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            MeetingInfo info = (MeetingInfo) data;

            applyMeetingLayout(info.videoNumber, info.layoutType, info.fullType);
        }
    };

    public LayoutPopupWindow(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popupwindow_layout, null);
        setContentView(view);
        setupContent(view);
        attachActivity(activity);
        initViews();
    }

    /**
     * Maps a standard grid position to a split style. Positions 0, 1 and 2 give 1, 2 and 4
     * windows, 4 gives picture-in-picture, and 5 and 6 give auto. Any other position, including 3,
     * keeps the six-window default.
     */
    private RoomWndState.SplitStyle toSplitStyle(int offset) {
        RoomWndState.SplitStyle style = RoomWndState.SplitStyle.SPLIT_STYLE_6;
        switch (offset) {
            case 0:
                style = RoomWndState.SplitStyle.SPLIT_STYLE_1;
                break;
            case 1:
                style = RoomWndState.SplitStyle.SPLIT_STYLE_2;
                break;
            case 2:
                style = RoomWndState.SplitStyle.SPLIT_STYLE_4;
                break;
            case 5:
            case 6:
                style = RoomWndState.SplitStyle.SPLIT_STYLE_AUTO;
                break;
            case 4:
                style = RoomWndState.SplitStyle.SPLIT_STYLE_P_IN_P;
                break;
            default:
                break;
        }
        return style;
    }

    /**
     * For a video layout, the attendee count is capped at 6 and looked up in LAYOUT_VALUE_LIST.
     * For example, 8 attendees become 6 and select position 3. Data full screen overrides every
     * case, selecting position 0 in cultivate mode and 5 otherwise.
     */
    private void applyMeetingLayout(int attendSize, MeetingModel.LayoutType layoutType,
                                   MeetingModel.FullType fullScreen) {
        int selectIndex = 1;
        switch (layoutType) {
            case VIDEO_LAYOUT:
                int size = attendSize;
                if (size > 6) {
                    size = 6;
                }
                selectIndex = LAYOUT_VALUE_LIST.indexOf(size);
                break;
            case STANDARD_LAYOUT:
                selectIndex = MeetingModel.getInstance().isCultivate() ? 1 : 6;
                break;
            case CULTIVATE_LAYOUT:
                selectIndex = MeetingModel.getInstance().isCultivate() ? 1 : 6;
                break;
            default:
                selectIndex = MeetingModel.getInstance().isCultivate() ? 1 : 4;
                break;
        }
        if (fullScreen == MeetingModel.FullType.DATA_FULL_SCREEN) {
            selectIndex = MeetingModel.getInstance().isCultivate() ? 0 : 5;
        }
        selectLayout(selectIndex);
    }

    /**
     * 日志信息
     */
    private void logLayoutEvent(int position) {
        // Positions with no case, such as those beyond 6, send no event.
        switch(position) {
            case 0:
                UmsAgent.onEvent(activity, "layout_1");
                break;
            case 1:
                UmsAgent.onEvent(activity, "layout_2");
                break;
            case 2:
                UmsAgent.onEvent(activity, "layout_4");
                break;
            case 3:
                UmsAgent.onEvent(activity, "layout_6");
                break;
            case 4:
                UmsAgent.onEvent(activity, "layout_pip");
                break;
            case 5:
                UmsAgent.onEvent(activity, "layout_share");
                break;
            case 6:
                UmsAgent.onEvent(activity, "layout_share_video");
                break;
            default:
                break;
        }
    }

    /**
     * Sets both the adapter's marker position and the grid's selected row, so the highlight and
     * focus agree.
     */
    private void selectLayout(int index) {
        layoutAdapter.setSelectPosition(index);
        layoutGridView.setSelection(index);
    }

    @Override
    protected void initViews() {
        // Registered here so that layout changes made elsewhere in the meeting re-select the
        // matching grid item.
        MeetingModel.getInstance().addObserver(meetingObserver);

        layoutGridView.setOnItemClickListener(this);
    }

    @Override
    protected void attachActivity(Activity activity) {
        super.attachActivity(activity);

        String[] names;
        TypedArray icons;
        // The cultivate and standard arrays differ, so grid positions mean different layouts in
        // the two modes. onItemClick relies on that split.
        if (MeetingModel.getInstance().isCultivate()) {
            names = activity.getResources().getStringArray(R.array.layout_cultivate_name_array);
            icons = activity.getResources().obtainTypedArray(R.array.layout_cultivate_icon_array);
        } else {
            names = activity.getResources().getStringArray(R.array.layout_menu_name_array);
            icons = activity.getResources().obtainTypedArray(R.array.layout_menu_icon_array);
        }
        List<LayoutItem> items = new ArrayList<>();
        int index = 0;
        // One item per name. The icon array is read at the same index, so both arrays must be at
        // least this long.
        while (index < names.length) {
            LayoutItem item = new LayoutItem();
            item.name = names[index];
            item.icon = icons.getDrawable(index);
            items.add(item);
            index++;
        }
        layoutAdapter = new CustomAdapter<>(items);
        layoutAdapter.setLayoutView(this);
        layoutGridView.setAdapter(layoutAdapter);

        // 设置初始窗口模式小窗口模式
        selectLayout(MeetingModel.getInstance().isCultivate() ? 1 : 2);
        // Recycled only after every drawable has been read from it.
        icons.recycle();
    }

    @Override
    protected void setupContent(View view) {
        layoutGridView = (CustomGridView) view.findViewById(R.id.layout_select_gridview);
    }

    @Override
    public void showAtAnchor(View anchor) {
        super.showAtAnchor(anchor);
        layoutGridView.setSelection(layoutAdapter.getSelectPosition());
    }

    // ──────────────────── OnItemClickListener ────────────────────────────

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 日志信息
        logLayoutEvent(position);

        // Video full screen is cleared first, so the chosen layout is not hidden behind a single
        // full-screen video.
        if (VideoModel.getInstance().hasVideoFullScreen()) {
            VideoInfo videoInfo = VideoModel.getInstance().getFullScreenVideoInfo();
            VideoModel.getInstance().broadcastVideoFullScreen(videoInfo, false);
        }

        if(MeetingModel.getInstance().getProductType() == MeetingModel.ProductType.PRODUCT_TYPE_CULTIVATE) {
            if (position == 0) {
                // Entering data view sets the layout mode before data full screen. Leaving it
                // clears full screen before returning to the normal layout.
                MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
                MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
            } else if (position == 1) {
                MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
                MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
            }
            // Event 5 is sent only while an upload is running and the choice switches between data
            // and normal view.
            if (UploadFileModel.getInstance().isStart() && (position == 0 || position == 1)) {
                EventUtil.sendEvent(5, null);
            }
        } else {
            if (position == 5) {
                MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
                MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
            } else if (position == 6) {
                MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
                MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
            } else {
                // Any other standard position leaves full screen and sends the split style that
                // toSplitStyle maps from the position.
                MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
                //发送窗口模式布局状态
                MeetingModel.getInstance().broadcastVideoLayout(toSplitStyle(position));
            }
            if (UploadFileModel.getInstance().isStart() && (position == 5 || position == 6)) {
                EventUtil.sendEvent(5, null);
            }
        }

        // 选中当前布局的icon和名称
        selectLayout(position);
        dismiss();
    }

    // ──────────────────── CustomAdapter.LayoutView ────────────────────────────

    @Override
    public View setView(int position, View convertView, ViewGroup parent) {
        LayoutViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_selectlayout_gridview, null);
            viewHolder = new LayoutViewHolder();
            viewHolder.focusImage = (ImageView) convertView.findViewById(R.id.layout_focus_imageview);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.layout_icon_imageview);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.layout_name_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LayoutViewHolder) convertView.getTag();
        }

        // 测量过程中不绑定item的数据
        if (parent instanceof CustomGridView && ((CustomGridView) parent).inMeasuring) {
            return convertView;
        }
        LayoutItem item = layoutAdapter.getAdapterData().get(position);
        viewHolder.iconImage.setBackground(item.icon);
        viewHolder.nameText.setText(item.name);
        if (layoutAdapter.getSelectPosition() == position) {
            viewHolder.focusImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps every cell the same size whether or not it is
            // selected.
            viewHolder.focusImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private class LayoutViewHolder {
        ImageView focusImage;
        ImageView iconImage;
        TextView nameText;
    }

    /**
     * One grid entry: the icon and name read from the resource arrays at the same index.
     */
    private class LayoutItem {
        private Drawable icon;
        private String name;
    }
}
