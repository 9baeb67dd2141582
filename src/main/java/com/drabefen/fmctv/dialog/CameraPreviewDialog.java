/*
 * Shows a live preview of the local video next to a list of cameras, and lets the user switch
 * cameras. The constructor sets the layout and then runs initViews, initListeners and initValues
 * in that order: views are found and the adapter attached, then the preview view is built and
 * added, then click handlers are wired. Each show() rebinds the local video and rebuilds the
 * camera list from CameraDeviceController. Picking an item switches the camera and saves its
 * index. dismiss resets the preview.
 */
package com.drabefen.fmctv.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseDialog;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.listener.NoRepeatItemClickListener;
import com.drabefen.fmctv.model.VideoController;
import com.drabefen.fmctv.view.MenuAdapter;
import com.drabefen.fmctv.view.MenuItem;
import com.drabefen.fmctv.view.VideoScreenView;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.VideoInfo;

import java.util.ArrayList;

public class CameraPreviewDialog extends BaseDialog {

    /**
     * Holds the same Context as the inherited context field; it is assigned after super() returns,
     * which is still before initViews reads it.
     */
    private Context context2;
    private VideoScreenView videoScreen;
    private FrameLayout previewLayout;
    private ListView cameraList;
    private MenuAdapter cameraAdapter;
    /**
     * Backing list shared with cameraAdapter, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged.
     */
    private ArrayList<MenuItem> cameraItems = new ArrayList<>();

    private ImageButton backButton;
    @Override
    protected void initViews() {
        previewLayout = (FrameLayout) findViewById(R.id.preview_video_layout);
        cameraList = (ListView) findViewById(R.id.menu_video_select_list);
        backButton = (ImageButton) findViewById(R.id.dialog_back_button);
        cameraAdapter = new MenuAdapter(context2, cameraItems);
        cameraList.setAdapter(cameraAdapter);
    }

    @Override
    protected void initListeners() {
        // Builds the preview at a fixed size taken from dimens and adds it to previewLayout, which
        // initViews must already have found; that is why the constructor calls initViews first.
        videoScreen = new VideoScreenView(context2);
        videoScreen.setFocusable(false);
        videoScreen.setTouchable(false);
        int videoDialogHeight = (int) context2.getResources().getDimension(R.dimen.size_dp_189);
        int videoDialogWidth = (int) context2.getResources().getDimension(R.dimen.size_dp_336);
        videoScreen.setLayoutParams(new FrameLayout.LayoutParams(videoDialogWidth, videoDialogHeight));
        previewLayout.addView(videoScreen);
    }

    private NoRepeatClickListener backClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            dismiss();
        }
    };
    @Override
    protected void initValues() {
        backButton.setOnClickListener(backClickListener);
        cameraList.setOnItemClickListener(new NoRepeatItemClickListener() {
            @Override
            public void onNoRepeatItemClick(AdapterView<?> parent, View view, int position, long id) {
                // All items are cleared first so at most one stays selected; the list position is
                // then used directly as the camera id, so the row labeled with the number 1
                // switches to camera 0.
                for (MenuItem cameraItem : cameraItems) {
                    cameraItem.selected = false;
                }
                MenuItem cameraItem = cameraItems.get(position);
                if (cameraItem != null) {
                    cameraItem.selected = true;
                    //QNET底层控制
                    CameraDeviceController.getInstance().switchCameraById(position);
                    // Saved under both keys, as VideoController does: the next meeting reads
                    // "android_camera_config", the menu label "android_video_config".
                    ConfigService.saveCameraID("android_camera_config", context2, position);
                    ConfigService.saveCameraID("android_video_config", context2, position);
                }
                cameraAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unbinds the preview after the window closes; show binds it again the next time.
        videoScreen.resetVideo();
    }

    public CameraPreviewDialog(Context context) {
        super(context);
        context2 = context;
        setContentView(R.layout.dialog_camera_preview);
        Window window = getWindow();
        if (window != null) {
            // Zero turns off the window's enter and exit animations.
            window.setWindowAnimations(0);
        }
        initViews();
        initListeners();
        initValues();
    }

    /**
     * Returns the text of the first selected item, or "" when no item is selected or the list is
     * still empty because show has not run yet.
     */
    public String getSelectedCameraName() {
        String selectedName = "";
        for (MenuItem item : cameraItems) {
            if (item.selected) {
                selectedName = item.text;
                break;
            }
        }
        return selectedName;
    }

    /**
     * Repeats the preview rebinding done in show without rebuilding the camera list.
     */
    public void refreshVideoName() {
        VideoInfo videoInfo = VideoController.getInstance(context2).getLocalVideoInfo();
        videoScreen.resetVideo();
        videoScreen.bindVideo(videoInfo);
        videoScreen.setVisibilityInfoTextView(false);
        //修改预览界面文字
        VideoScreenView localUserScreenView = VideoController.getInstance(context2)
                .getLocalUserScreenView();
        if (localUserScreenView != null) {
            localUserScreenView.setTextVideoName(
                    videoInfo.getVideoUser().getNickName() + context2.getString(
                            R.string.preview_display_text));
        }
    }

    @Override
    public void show() {
        // The code below runs even if BaseDialog.show declined to display the dialog.
        super.show();
        VideoInfo videoInfo = VideoController.getInstance(context2).getLocalVideoInfo();
        videoScreen.resetVideo();
        videoScreen.bindVideo(videoInfo);
        videoScreen.setVisibilityInfoTextView(false);
        //修改预览界面文字
        VideoScreenView localUserScreenView = VideoController.getInstance(context2)
                .getLocalUserScreenView();
        if (localUserScreenView != null) {
            localUserScreenView.setTextVideoName(
                    videoInfo.getVideoUser().getNickName() + context2.getString(
                            R.string.preview_display_text));
        }
        // For example, with two cameras and opened camera id 1, the list becomes label+"1"
        // unselected and label+"2" selected; if the opened id matches no index, no item is
        // selected.
        cameraItems.clear();
        int cameraCount = CameraDeviceController.getInstance().getNumberOfCameras();
        String cameraStr = context2.getString(R.string.menu_camera_text);
        for (int i = 0; i < cameraCount; i++) {
            MenuItem menuItem = new MenuItem(cameraStr + Integer.toString(i + 1), false);
            if (CameraDeviceController.getInstance().getOpenedCameraId() == i) {
                menuItem.selected = true;
            }
            cameraItems.add(menuItem);
        }
        cameraAdapter.notifyDataSetChanged();
    }
}
