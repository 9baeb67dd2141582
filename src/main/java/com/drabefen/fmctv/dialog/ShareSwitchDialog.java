/*
 * Lists the current shares in a dialog and switches the displayed share when one is picked. The
 * adapter is built over ShareBeanManager's beans and uses this class to build its rows. show()
 * rebuilds the list on each opening and appends an entry for an upload in progress. A click routes
 * to screen sharing, media sharing, the upload or a whiteboard, then dismisses the dialog. A
 * whiteboard observer refreshes the list while the dialog is visible and closes it once nothing is
 * left. initViews must bind the list before initListeners attaches the adapter to it.
 */
package com.drabefen.fmctv.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;
import com.drabefen.fmctv.listener.NoRepeatItemClickListener;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.BaseShareBean;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.nativeapi.adaptor.RoomWndState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ShareSwitchDialog extends BaseDialog implements CustomAdapter.LayoutView {

    private ListView listView;

    /**
     * Shared by show(), setView, the click listener and the observer; all of them read rows from
     * its current data.
     */
    CustomAdapter<BaseShareBean> adapter;

    public ShareSwitchDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_switch_share);
        initViews();
        initListeners();
        initValues();
    }

    @Override
    protected void initViews() {
        listView = (ListView) findViewById(R.id.share_switch_listview);
    }

    @Override
    protected void initListeners() {
        adapter = new CustomAdapter<>(ShareBeanManager.getBeans());
        adapter.setLayoutView(this);
        listView.setAdapter(adapter);
        // Added during construction, so each dialog instance registers its own observer with the
        // shared whiteboard model.
        WhiteBoardModel.getInstance().addObserver(new WhiteboardObserver());
    }

    @Override
    protected void initValues() {
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * 培训布局且数据全屏时，保持数据布局全屏
     * 否则退出全屏并恢复标准布局
     */
    private void restoreDisplayMode() {
        // The two branches broadcast in opposite order. The data layout is broadcast before full
        // screen is kept, while the other branch clears full screen before broadcasting the normal
        // layout.
        if (MeetingModel.getInstance().getLayoutType() == MeetingModel.LayoutType.CULTIVATE_LAYOUT &&
                MeetingModel.getInstance().getFullType() == MeetingModel.FullType.DATA_FULL_SCREEN) {
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
        } else {
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
        }
    }

    /**
     * Cuts the name at its last dot, so "report.final.pdf" becomes "report.final". A name without
     * a dot is returned unchanged, null or empty input comes back as given, and ".cfg" yields an
     * empty string.
     */
    private String trimFileExtension(String name) {
        if (name != null && name.length() > 0) {
            int dot = name.lastIndexOf('.');
            if ((dot > -1) && (dot < (name.length()))) {
                return name.substring(0, dot);
            }
        }
        return name;
    }

    @Override
    public void show() {

        // The manager's beans are copied into a new list, so the upload entry appended below goes
        // into the copy and not into ShareBeanManager's list.
        List<BaseShareBean> beans = new ArrayList<>();
        List<BaseShareBean> source = new ArrayList<>();
        source.addAll(ShareBeanManager.getBeans());
        for (BaseShareBean bean : source) {
                beans.add(bean);
        }
        // While an upload is running, an extra entry is added with the upload's file id and its
        // name without the extension. The click handler recognises that entry by its id.
        if(UploadFileModel.getInstance().isStart()) {
            BaseShareBean base = new BaseShareBean();
            base.setTitle(trimFileExtension(UploadFileModel.getInstance().getCurFileName()));
            base.setId(UploadFileModel.getInstance().getFileId());
            beans.add(base);
        }
        adapter.updateDataAndNotifyDataChanged(beans);
        super.show();
    }

    private class ViewHolder {
        TextView nameView;

        ImageView iconView;
    }

    @Override
    public View setView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.item_file_list_listview, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.fileNameOnFileList);
            holder.iconView = (ImageView) view.findViewById(R.id.iconOfFileType);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BaseShareBean bean = adapter.getAdapterData().get(i);
        holder.nameView.setText(bean.getTitle());
        int res;
        if (bean.getType() == RoomWndState.DataType.DATA_TYPE_APPSHARE) {
            res = R.drawable.share_screen;
        } else {
            res = R.drawable.file_list_icon_text;
        }
        holder.iconView.setImageResource(res);
        return view;
    }

    private class ItemClickListener extends NoRepeatItemClickListener {
        @Override
        public void onNoRepeatItemClick(AdapterView<?> parent, View view, int position, long id) {
            BaseShareBean bean = adapter.getAdapterData().get(position);
            if (null == bean) {
                ToastUtils.showShort(context, context.getString(R.string.file_not_exist));
            } else if (bean.getType() == RoomWndState.DataType.DATA_TYPE_APPSHARE) {
                ShareBeanManager.setShowByType(RoomWndState.DataType.DATA_TYPE_APPSHARE);
                if (!UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                    EventUtil.sendEvent(3, null);
                }
                restoreDisplayMode();
            } else if(bean.getType() == RoomWndState.DataType.DATA_TYPE_MEDIASHARE) {
                ShareBeanManager.setShowByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE);
                MeetingModel.getInstance().broadcastWbLayout(MeetingModel.DataActive.DATA_MEDIA_SHARE);
            }else {
                // A bean whose id equals the running upload's file id, as added by show(), sends
                // event 5. Any other bean becomes the showing whiteboard, and then the layout is
                // restored.
                if(bean.getId() == UploadFileModel.getInstance().getFileId()) {
                    EventUtil.sendEvent(5, null);
                } else {
                    WhiteBoardModel.getInstance().setWhiteboardIsShowing(bean.getId());
                    restoreDisplayMode();
                }
            }
            dismiss();
        }
    }

    private class WhiteboardObserver implements Observer {
        @Override
        public void update(Observable observable, Object o) {
            // Expects the argument to be a map with an "event" key. Only events 7 and 4 cause a
            // refresh, and only while the dialog is showing.
            Map<String, Long> map = (Map<String, Long>) o;
            int event = map.get("event").intValue();
            if (event == 7 || event == 4) {
                if (isShowing()) {
                    // Unlike show(), this refresh leaves out media-share beans and does not add
                    // the upload entry. An empty result closes the dialog.
                    List<BaseShareBean> beans = new ArrayList<>();
                    for (BaseShareBean bean : ShareBeanManager.getBeans()) {
                        //排除多媒体共享显示
                        if (bean.getType() != RoomWndState.DataType.DATA_TYPE_MEDIASHARE) {
                            beans.add(bean);
                        }
                    }
                    adapter.updateDataAndNotifyDataChanged(beans);
                    if (beans.isEmpty()) {
                        dismiss();
                    }
                }
            }
        }
    }
}
