/*
 * Shows a live preview from a chosen camera, with one grid listing the cameras and another listing
 * preview resolutions for the open camera. The camera list is built from the count kept by the
 * application's camera receiver plus the devices reported by CameraDeviceController. It is rebuilt
 * on create, on resume, after the camera permission is granted, and when the application's handler
 * delivers message 0 or 65536. Each rebuild ends in judgeCamera, which selects the saved camera or
 * the first one, opens it, fills the resolution grid from its supported sizes and applies the
 * first resolution. The open camera is closed and released in onStop.
 */
package com.drabefen.fmctv.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.adapter.CameraInfoAdapter;
import com.drabefen.fmctv.adapter.CameraListAdapter;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.model.PagingState;
import com.drabefen.fmctv.model.ProgressInfo;
import com.drabefen.fmctv.model.SelectableItem;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.view.CameraPreview;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.model.CameraDeviceController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoPreviewActivity extends BaseActivity {
    private static final String TAG = "VideoPreviewActivity";
    /**
     * Request code checked in onRequestPermissionsResult; camera and storage are both requested,
     * but only the camera result decides whether the list is built.
     */
    private static final int REQUEST_CAMERA = 1;

    private FrameLayout videoPreview;
    private CameraPreview videoPreviewSurfaceView;
    private GridView cameraGridView;
    private GridView resolutionGridView;
    private CameraListAdapter videoResolutionGridViewAdapter;
    /**
     * List handed to the resolution adapter at construction; setResolutionView reads sizes from it
     * and marks the selected item by position.
     */
    private ArrayList<PagingState> resolutionInfos;
    /**
     * Target sizes the resolution grid is built against, kept largest first.
     */
    private ArrayList<String> defaultResolution;
    /**
     * Every size the opened camera supports, sorted by area with the largest first; rebuilt each
     * time a camera is opened.
     */
    private ArrayList<ProgressInfo> cameraResolutionInfoArrayList;
    private CameraInfoAdapter cameraGridViewAdapter;
    /**
     * Rows of the camera grid; a row's position is the camera index used both when opening the
     * camera and when saving the choice.
     */
    private ArrayList<SelectableItem> cameraInfos;
    private String outCameraName;
    private int initSupportCameraSize;
    private int lastSupportCameraSize;
    private int lastUsbCameraSize;
    private List<Camera.Size> supportedPreviewSizesList;

    /**
     * Order matters: the index into this list picks the area threshold in
     * setCameraResoulutionList's switch, so the entries must stay in step with those cases.
     */
    private void initDefaultResolution() {
        defaultResolution = new ArrayList<>();
        defaultResolution.add("1920*1080");
        defaultResolution.add("1280*720");
        defaultResolution.add("640*480");
        defaultResolution.add("352*288");
    }

    @Override
    protected void initViews() {
        videoPreview = (FrameLayout) findViewById(R.id.layout_aspect);
        videoPreviewSurfaceView = new CameraPreview(this);
        videoPreviewSurfaceView.setBackgroundColor(Color.BLACK);
        videoPreview.addView(videoPreviewSurfaceView);
        // Draws the preview surface above the rest of the window so other views do not cover it.
        videoPreviewSurfaceView.setZOrderOnTop(true);
        // This must follow addView, which gives the view its layout params; both dimensions are
        // then set to fill the frame.
        ViewGroup.LayoutParams layoutParams = videoPreviewSurfaceView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        cameraGridView = (GridView) findViewById(R.id.camera_group);
        resolutionGridView = (GridView) findViewById(R.id.resolution_group);
        initDefaultResolution();
        cameraInfos = new ArrayList<>();
        resolutionInfos = new ArrayList<>();
        cameraResolutionInfoArrayList = new ArrayList<>();
        cameraGridViewAdapter = new CameraInfoAdapter(this, cameraInfos);
        cameraGridView.setAdapter(cameraGridViewAdapter);
        videoResolutionGridViewAdapter = new CameraListAdapter(this, resolutionInfos);
        resolutionGridView.setAdapter(videoResolutionGridViewAdapter);

    }

    @Override
    protected void initListeners() {
        // Choosing a camera reopens it at that index, which rebuilds its resolution list, then
        // applies the first resolution of the new list.
        cameraGridView.setOnItemClickListener((parent, view, position, id) -> {
            setCameraView(position);
            setResolutionView(0);
        });

        resolutionGridView.setOnItemClickListener((parent, view, position, id) -> {
            setResolutionView(position);
        });
    }

    @Override
    protected void initValues() {
        // Recount the cameras first, so the list below is built from the current devices.
        HstApplication.getInstance().getCameraReceiver().refreshCameraCount();
        ArrayList<String> cameras = (ArrayList<String>) HstApplication.getInstance().getCameraReceiver().getCameraNames();
        setCameraList(cameras);

    }

    private void registerReceiver() {
        VideoPreviewActivityHandler handler = new VideoPreviewActivityHandler(this);
        HstApplication.getInstance().setHandler(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        // Views and adapters must exist before initValues, which fills them.
        initViews();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initValues();
        } else {
            // Without permission the list is built later, in onRequestPermissionsResult; when
            // permission is already held, onResume right after this calls initValues again, so the
            // list is built twice on first start.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
        initListeners();
        // Stores this activity's handler on the application so messages sent to it reach
        // setCameraList; onDestroy clears it.
        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HstApplication.getInstance().setHandler(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the camera permission, is checked; if it is denied the grids stay
        // empty.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initValues();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initValues();
        }
        Log.d(TAG, "onResume: ");
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The camera is closed and released here; when the activity comes back, onResume reopens
        // it through initValues.
        CameraDeviceController.getInstance().closePreviewCamera();
        CameraDeviceController.getInstance().releaseObj();
        Log.d(TAG, "onStop: ");
    }

    /**
     * Static and holding the activity weakly, so a queued message does not keep a destroyed
     * activity alive; once the reference is cleared, a message only has an effect for code 0,
     * which still clears the saved camera.
     */
    private static class VideoPreviewActivityHandler extends Handler {
        private WeakReference<VideoPreviewActivity> activity;

        VideoPreviewActivityHandler(VideoPreviewActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPreviewActivity activity = this.activity.get();
            ArrayList<String> cameras;
            switch (msg.what) {
                case 0:
                    // Forget the saved camera, then rebuild the list like message 65536
                    ConfigService.clearCameraID("android_camera_config", HstApplication.getContext());
                case 65536:
                    // msg.obj must be an ArrayList of external camera names, used in order.
                    cameras = (ArrayList<String>) msg.obj;
                    if (activity != null) {
                        activity.setCameraList(cameras);
                    }
                    return;
                default:
                    return;
            }

        }
    }

    /**
     * Builds one row per device camera. Internal cameras, as counted by the receiver, come first
     * with a numbered camera label; the external ones follow, named from the given list, and
     * generic labels fill any rows still missing. Example with 3 device cameras, a count of 1 and
     * names ["USB"]: row 0 is camera 1; two external cameras need two names but only one is given,
     * so the names are skipped, and the gap fill adds external 1 and external 2 at positions 1 and
     * 2.
     */
    private void setCameraList(ArrayList<String> cameras) {
        cameraInfos.clear();
        List<Camera.CameraInfo> deviceCameras = CameraDeviceController.getInstance().getAllCameraList();
        // Caps the receiver's count at the number of device cameras, so the external count below
        // is never negative.
        if (HstApplication.getInstance().getCameraReceiver().getCameraCount() > deviceCameras.size()) {
            HstApplication.getInstance().getCameraReceiver().setCameraCount(deviceCameras.size());
        }
        int internalCamerasSize = HstApplication.getInstance().getCameraReceiver().getCameraCount();
        // With no cameras at all, a toast is shown and the activity finishes.
        if (internalCamerasSize == 0 && deviceCameras.size() == 0) {
            ToastUtils.showShort(this, getString(R.string.preview_text_no_use));
            finish();
        }
        int posi = 0;
        for (int i = 0; i < internalCamerasSize; i++) {
            cameraInfos.add(getCameraInfoInstance(posi++, getString(R.string.preview_camera) + (i + 1)));
        }
        int externalCamerasSize = deviceCameras.size() - internalCamerasSize;

        // Names are used only when there is one for every external camera; a null or empty name
        // falls back to a numbered external label.
        if (externalCamerasSize > 0 && externalCamerasSize <= cameras.size()) {
            for (int i = 0; i < externalCamerasSize; i++) {
                outCameraName = cameras.get(i);
                if (outCameraName == null || outCameraName.isEmpty()) {
                    cameraInfos.add(getCameraInfoInstance(posi + i, getString(R.string.preview_extrnal_camera) + (i + 1)));
                } else {
                    cameraInfos.add(getCameraInfoInstance(posi + i, outCameraName));
                }

            }
        }
        // Rows still missing, for example when too few names were given, get generic external
        // labels numbered from 1, with positions starting at posi.
        if (deviceCameras.size() > cameraInfos.size()) {
            int missingCount = deviceCameras.size() - cameraInfos.size();
            for (int i = 0; i < missingCount; i++) {
                cameraInfos.add(getCameraInfoInstance(posi + i, getString(R.string.preview_extrnal_camera) + (i + 1)));
            }
        }
        // The first row is pre-marked, but judgeCamera below reselects from the saved ID whenever
        // the controller reports cameras.
        if (cameraInfos.size() > 0) {
            cameraInfos.get(0).setSelected(true);
        }
        cameraGridViewAdapter.notifyDataSetChanged();
        judgeCamera();
    }

    /**
     * Orders by pixel area, largest first. Equal areas are reported as equal.
     */
    class CompareResolution implements Comparator<ProgressInfo> {

        @Override
        public int compare(ProgressInfo o1, ProgressInfo o2) {
            if (o1.getTotal() > o2.getTotal()) {
                return -1;
            } else if (o1.getTotal() < o2.getTotal()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Clears every row's mark, marks the chosen row and opens that camera to rebuild its
     * resolutions; the position is also saved so judgeCamera can restore it next time.
     */
    private void setCameraView(int position) {
        ConfigService.saveCameraID("android_camera_config", this, position);
        for (SelectableItem info : cameraInfos) {
            info.setSelected(false);
        }

        if (position < cameraInfos.size() && !cameraInfos.isEmpty()) {
            cameraInfos.get(position).setSelected(true);
            setCameraResoulutionList(position);
        }
        cameraGridViewAdapter.notifyDataSetChanged();
    }

    private void setCameraResoulutionList(int position) {
        // Only one camera is kept open; an opened id of -1 means none is open, otherwise the
        // current one is closed first.
        if (CameraDeviceController.getInstance().getOpenedCameraId() != -1) {
            CameraDeviceController.getInstance().closePreviewCamera();
        }
        ArrayList<PagingState> resolutionItems = new ArrayList<>();
        boolean canOpenCamera = CameraDeviceController.getInstance().openPreviewCamera(this, position);
        // If the camera cannot be opened, the receiver's count is reset to 0 and the activity
        // finishes.
        if (!canOpenCamera) {
            ToastUtils.showShort(this, R.string.preview_camera_not_found);
            HstApplication.getInstance().getCameraReceiver().setCameraCount(0);
            finish();
        }
        supportedPreviewSizesList = CameraDeviceController.getInstance().getSupportedPreviewSizes();
        cameraResolutionInfoArrayList.clear();
        // Each supported size becomes a ProgressInfo: width in status, height in progress, the
        // "w*h" label in message and the pixel area in total, which the comparator sorts on.
        for (int i = 0; i < supportedPreviewSizesList.size(); i++) {
            int width = supportedPreviewSizesList.get(i).width;
            int height = supportedPreviewSizesList.get(i).height;
            String resolutionStr = Integer.toString(width) + "*" + Integer.toString(height);
            ProgressInfo info = new ProgressInfo();
            info.setStatus(width);
            info.setProgress(height);
            info.setMessage(resolutionStr);
            info.setTotal(width * height);
            cameraResolutionInfoArrayList.add(info);
            Logger.log("LWL", "support size :" + width + "," + height);
        }
        CompareResolution comparable = new CompareResolution();
        Collections.sort(cameraResolutionInfoArrayList, comparable);
        // For each default resolution take the exact match, or else the first smaller supported size
        for (int i = 0; i < defaultResolution.size(); i++) {
            boolean isAdded = false;
            for (int j = 0; j < cameraResolutionInfoArrayList.size(); j++) {
                if (isAdded) {
                    break;
                }
                int width = cameraResolutionInfoArrayList.get(j).getStatus();
                int height = cameraResolutionInfoArrayList.get(j).getProgress();
                String resolutionStr = cameraResolutionInfoArrayList.get(j).getMessage();

                Logger.log("LWL", "resolutionStr :" + resolutionStr);
                Logger.log("LWL", "defaultResolution size :" + defaultResolution.get(i));
                if (defaultResolution.get(i).equals(resolutionStr)) {
                    addPreviewResolutionInfo(resolutionItems, width, height);
                    break;
                }
                // The thresholds are the pixel areas of the defaults in order (1920*1080 =
                // 2073600, 1280*720 = 921600, 640*480 = 307200, 352*288 = 101376). The list is
                // sorted largest first, so the first size strictly smaller than the default is
                // taken in its place. Example with supported sizes 1600*1200, 1280*720 and
                // 800*600: index 0 takes 1600*1200 (1920000 < 2073600), index 1 matches 1280*720
                // exactly, and indexes 2 and 3 find nothing. The result is [1600*1200, 1280*720].
                switch (i) {
                    case 0:
                        if (width * height < 2073600) {
                            isAdded = true;
                            addNextPreviewResolution(resolutionItems, resolutionStr, width, height);
                        }
                        break;
                    case 1:
                        if (width * height < 921600) {
                            isAdded = true;
                            addNextPreviewResolution(resolutionItems, resolutionStr, width, height);
                        }
                        break;
                    case 2:
                        if (width * height < 307200) {
                            isAdded = true;
                            addNextPreviewResolution(resolutionItems, resolutionStr, width, height);
                        }
                        break;
                    case 3:
                        if (width * height < 101376) {
                            isAdded = true;
                            addNextPreviewResolution(resolutionItems, resolutionStr, width, height);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The filtered sizes, in the order of the defaults, replace the resolution grid's items.
        videoResolutionGridViewAdapter.setItems(resolutionItems);

    }

    /**
     * Skips a smaller size that is itself a default, since that size is added under its own index.
     * Example: without 1920*1080, index 0 reaches 1280*720 first; it is not added here, but the
     * search for index 0 still stops.
     */
    private void addNextPreviewResolution(ArrayList<PagingState> resolutionInfos, String resolutionStr, int w, int h) {
        if (!(defaultResolution.contains(resolutionStr))) {
            Logger.log("LWL", "addNextPreviewResolution :" + resolutionStr);
            addPreviewResolutionInfo(resolutionInfos, w, h);
        }
    }

    /**
     * Applies the size at the given position to the open camera, then marks only that item through
     * hasMore for the grid; a position past the end applies 640 by 480 and marks nothing.
     */
    private void setResolutionView(int position) {
        int width = getCameraResoulutionWidth(position);
        int height = getCameraResoulutionheight(position);
        CameraDeviceController.getInstance().adjustPreviewCameraResolution(width, height);
        for (PagingState info : resolutionInfos) {
            info.setHasMore(false);
        }
        if (resolutionInfos.size() - 1 >= position) {
            resolutionInfos.get(position).setHasMore(true);
        }
        videoResolutionGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the shown (filtered) list; falls back to 640 when the position is past its end.
     */
    private int getCameraResoulutionWidth(int position) {
        if (resolutionInfos.size() > position) {
            return resolutionInfos.get(position).getCurrentPage();
        }
        return 640;

    }

    /**
     * Height counterpart of the width lookup, read from totalPages; together the two fallbacks
     * give 640*480 for an out-of-range position.
     */
    private int getCameraResoulutionheight(int position) {
        if (resolutionInfos.size() > position) {
            return resolutionInfos.get(position).getTotalPages();
        }
        return 480;

    }

    /**
     * PagingState serves here as a size holder: currentPage carries the width and totalPages the
     * height.
     */
    private void addPreviewResolutionInfo(ArrayList<PagingState> resolutionInfos, int w, int h) {
        PagingState info = new PagingState();
        info.setCurrentPage(w);
        info.setTotalPages(h);
        resolutionInfos.add(info);
    }

    /**
     * Builds an unselected camera row whose position is the camera index used when the camera is
     * opened.
     */
    private SelectableItem getCameraInfoInstance(int position, String string) {
        SelectableItem info = new SelectableItem();
        info.setPosition(position);
        info.setTitle(string);
        info.setSelected(false);
        return info;
    }

    /**
     * Does nothing when the controller reports no cameras; otherwise a saved ID of -1, meaning
     * none saved, selects camera 0, and any other ID selects that camera; then the first
     * resolution is applied.
     */
    protected void judgeCamera() {
        if (CameraDeviceController.getInstance().getNumberOfCameras() > 0) {
            int cameraId = ConfigService.getSavedCameraId("android_camera_config", this);
            if (cameraId == -1) {
                setCameraView(0);
            } else {
                setCameraView(cameraId);
            }
            setResolutionView(0);
        }
    }

}
