/*
 * Wraps the legacy android.hardware.Camera API as one shared controller that captures local video
 * and feeds it to the meeting video pipeline. The open paths (openCameraOnEnterById,
 * openLastCamera, switchCameraById) build a VideoParam from stored config and the values
 * ConfConfig reports, and clamp its size and bitrate. They then open a camera and set display
 * orientation. Next they pick preview size, fps range, format and focus mode, and copy the values
 * the camera really applied back into the VideoParam before it goes to ConfDataContainer.
 * setSurfaceViewHolder then attaches the preview surface and a single-buffer frame callback that
 * passes each frame to VideoDevice, or a placeholder image while capture is disabled. These
 * methods share the camera handle, videoParam, currentCameraId, holder, screenOrientation and a
 * weak Activity reference, and the Activity must come in through an open method before config can
 * be loaded or saved.
 */
package com.drabefen.manager.model;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drabefen.log.Logger;
import com.drabefen.manager.R;
import com.drabefen.manager.config.ConfigEntity;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.config.DevicePlatform;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.util.BitmapUtils;
import com.drabefen.nativeapi.adaptor.RoomConfig;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.VideoChannel;
import com.drabefen.nativeapi.adaptor.VideoChannelManager;
import com.drabefen.nativeapi.adaptor.VideoParam;
import com.drabefen.nativeapi.interfaces.ConfConfig;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;
import com.drabefen.nativeapi.interfaces.UserManager;
import com.drabefen.nativeapi.interfaces.VideoDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CameraDeviceController {

    /**
     * Read and written under double-checked locking in getInstance; volatile makes the fully
     * constructed controller visible to other threads before they skip the lock.
     */
    private static volatile CameraDeviceController instance;

    private static String TAG = "CameraDeviceController";

    /**
     * Camera ids 1 (front) and 0 (rear); openCamera and openPreviewCamera pass the requested id to
     * Camera.open only when hasMultipleCameras reports at least two cameras, and fall back to id 0
     * otherwise.
     */
    private static final int DEFAULT_FRONT_CAMERA_ID = 1;
    private static final int DEFAULT_REAR_CAMERA_ID = 0;

    /**
     * LOCAL_CAMERA is cast to byte as the channel index for readVideoParam and userVideoState;
     * judgeCameraType returns it or OUT_CAMERA.
     */
    private static final int LOCAL_CAMERA = 0;
    private static final int OUT_CAMERA = 1;

    /**
     * Working parameters for the open camera: replaced on entry and switch, reshaped by
     * setPreviewSize and the orientation setters, and passed to ConfDataContainer by openCamera.
     */
    private VideoParam videoParam;

    /**
     * Static and reassigned by adjustVideoParamOnEnter (10 in cultivate mode, else 15), so
     * loadVideoParamFromSharePreference and setMobileVideoParamOnSwitch see whatever value the
     * latest entry set, even in a new instance.
     */
    private static int DEFAULT_MAX_FRAMER = 15;

    /**
     * Upper bound for width and height in adjustVideoParamOnEnter; starts at 640x480 and changes
     * only through setAdjustWH, so a new cap affects the next entry, not the open camera.
     */
    private int adjustWidth;

    private int adjustHeight;

    /**
     * Last surface passed in; reused by setCameraParamAndNotify, openPreviewCamera and
     * switchCameraById to restart preview, and kept across closeCamera.
     */
    private SurfaceHolder holder;

    /**
     * Weak so the Activity can be collected while this singleton lives; config loading and saving
     * check it for null and skip their work when it is cleared.
     */
    private WeakReference<Context> contextWeakReference;

    private Camera camera;

    /**
     * Size last sent to previewSizeListener; cleared by closeCamera so the next open reports its
     * size again even if unchanged.
     */
    private Camera.Size previewSize;

    private PreviewSizeListener previewSizeListener;

    /**
     * Requested orientation of the Activity; stays -1 until an open method reads it, and
     * isOrientationIllegal rejects -1 so no orientation is applied before that.
     */
    private int screenOrientation;

    /**
     * Build.MODEL substrings that select setSpecialDeviceOrientation instead of
     * setNormalDeviceOrientation.
     */
    private String[] deviceModes;

    /**
     * Read on every preview frame by the callback in setSurfaceViewHolder; when true the camera
     * frame is replaced by the placeholder from getDisableYUVData.
     */
    private boolean isDisableCamera;

    /**
     * Placeholder frame sent while the camera is disabled. It is reused until the size changes.
     */
    private byte[] disableData = null;

    /**
     * Continuous-video focus is requested only when this is true, the camera is rear and the mode
     * is supported.
     */
    private boolean isOpenAutoFocus;

    private MeetingRoomConfState meetingRoomConfState ;

    /**
     * Id of the last camera opened or set; starts at 0, so isRearCamera answers true before any
     * camera has been opened.
     */
    private int currentCameraId;

    private CameraDeviceController() {
        adjustWidth = 640;
        adjustHeight = 480;

        videoParam = new VideoParam();

        deviceModes = new String[]{"Nexus 6", "Lenovo CD-18781"};

        screenOrientation = -1;
        isDisableCamera = false;
        isOpenAutoFocus = true;

        // When the device reports no camera, the local user's video channel list is emptied; this
        // check runs once, when the singleton is first built.
        RoomUserInfo localUserInfo = UserManager.getInstance().getLocalUser();
        if (localUserInfo != null) {
            VideoChannelManager vclmgr = localUserInfo.vclmgr;
            int nCameraCount = getNumberOfCameras();
            if (nCameraCount < 1) {
                vclmgr.clear();
                Logger.debug(TAG, "vclmgr clear... has no camera! ");
            }
        }
    }

    public static CameraDeviceController getInstance() {
        // The first null check avoids locking once the instance exists; the second, under the
        // class lock, stops two threads that both saw null from each building a controller.
        if (instance == null) {
            synchronized (CameraDeviceController.class) {
                if (instance == null) {
                    instance = new CameraDeviceController();
                }
            }
        }
        return instance;
    }

    /**
     * 使用本地配置，经过调整的帧 + 分辨率 + 码率
     */
    private VideoParam adjustVideoParamOnEnter() {
        // Starts from a fresh VideoParam, so only denoise, the system-time overlay, vslip and
        // encoder mode carry over from the current one; every other field is recomputed below.
        VideoParam videoParam1 = new VideoParam();
        if (videoParam != null) {
            videoParam1.denoise = this.videoParam.denoise;
            videoParam1.showSysTime = this.videoParam.showSysTime;
            videoParam1.vslip = this.videoParam.vslip;
            videoParam1.encoderMode = this.videoParam.encoderMode;
        }

        // Rewrites the shared static default on every entry, before it is used below.
        DEFAULT_MAX_FRAMER = (MeetingModel.getInstance().isCultivate()) ? 10 : 15;
        // 从 demo 层获取到服务器设置视频参数
        VideoParam remoteVideoParam = ConfConfig.getInstance().readVideoParam((byte) LOCAL_CAMERA);
        Logger.debug(TAG, "RemoteBitrate:" + remoteVideoParam.bitrate);
        // The frame rate defaults to DEFAULT_MAX_FRAMER and is replaced only when the stored
        // config is valid.
        videoParam1.frameRate = DEFAULT_MAX_FRAMER;
        videoParam1.encoderID = 3;
        // 判断是否使用本地配置
        if (isConfigValid()) {
            Logger.debug(TAG, "使用本地配置");
            // With a valid stored config, its width, height and bitrate overwrite the fields of
            // the object returned by readVideoParam, so the clamping below works on local values
            // instead of remote ones.
            remoteVideoParam.width = this.videoParam.width;
            remoteVideoParam.heigth = this.videoParam.heigth;
            remoteVideoParam.bitrate = this.videoParam.bitrate;
            // When the stored size is above 640x480 in both dimensions, its frame rate is ignored
            // for DEFAULT_MAX_FRAMER: stored 1280x720 at 30 fps becomes 15 fps (10 in cultivate
            // mode), while 640x480 at 30 keeps 30.
            videoParam1.frameRate = (this.videoParam.width > 640 && this.videoParam.heigth > 480) ? DEFAULT_MAX_FRAMER : this.videoParam.frameRate;
        }
        Logger.debug(TAG, "BOSS Camera Resolution:" + remoteVideoParam.width + "x" + remoteVideoParam.heigth);
        //将视频参数中的宽高限制在调整值以内
        videoParam1.width = (remoteVideoParam.width > adjustWidth) ? adjustWidth : remoteVideoParam.width;
        videoParam1.heigth = (remoteVideoParam.heigth > adjustHeight) ? adjustHeight : remoteVideoParam.heigth;
        //设置标准码率
        int nStandardBitrate = calcBitRate(videoParam1.width, videoParam1.heigth, videoParam1.frameRate);
        Logger.debug(TAG, "StandardBitrate:" + nStandardBitrate);
        // 如果 demo 获取到码率仍大于当前 Level 的标准码率的 1.3 倍,则设置当前的码率为标准码率的1.3倍
        if (remoteVideoParam.bitrate > 1.3 * nStandardBitrate) {
            videoParam1.bitrate = (int) (nStandardBitrate * 1.3);
        } else {
            // 如果小于标准码率的一半,则设置当前的码率为标准码率的一半
            videoParam1.bitrate = (remoteVideoParam.bitrate < nStandardBitrate / 2) ? nStandardBitrate / 2 : remoteVideoParam.bitrate;
        }
        this.printVideoParam("adjustVideoParamOnEnter", videoParam1);
        return videoParam1;
    }

    /**
     * In-place version of the same bitrate clamp for a caller-supplied VideoParam; it also forces
     * encoder id 3 but leaves size and frame rate alone.
     */
    private void adjustVideoParamToRight(VideoParam videoParam) {
        videoParam.encoderID = 3;
        int nStandardBitrate = calcBitRate(videoParam.width, videoParam.heigth, videoParam.frameRate);
        if (videoParam.bitrate > 1.3 * nStandardBitrate) {
            videoParam.bitrate = (int) (nStandardBitrate * 1.3);
        } else if (videoParam.bitrate < (nStandardBitrate / 2)) {
            videoParam.bitrate = nStandardBitrate / 2;
        }
    }

    private void applyVideoParam(VideoParam videoParam, int colorSpace) {
        videoParam.videoCsp = colorSpace;
        // Requests a key frame every two seconds of video, e.g. 15 fps gives an interval of 30
        // frames; automatic adjustment is switched off in the same object.
        videoParam.keyFrameInterval = videoParam.frameRate * 2;
        videoParam.autoAdjust = false;
        if (videoParam.encoderID != 3) {
            videoParam.encoderID = 3;
        }
        // Hands the completed parameters, including the color-space code chosen by the caller, to
        // ConfDataContainer.
        ConfDataContainer.getInstance().applyVideoParam(videoParam);
    }

    //根据分辨率和帧率计算标准码率：以320x240为基准，面积每增大3倍码率翻倍
    private int calcBitRate(int width, int height, int frameRate) {
        // Area relative to 320x240 (76800 pixels) gives the ratio, and level = 2^(log3 ratio), so
        // each tripling of area doubles the rate. Example: 640x480 gives ratio 4, level about
        // 2.398, and at 15 fps a standard of about 359700.
        double ratio = (double) (width * height) / 76800;
        // A zero width or height gives ratio 0, whose log is negative infinity, so level is 0 and
        // the standard bitrate is 0; the clamps that use it then cut any positive bitrate to 0.
        double level = Math.pow(2.0, Math.log(ratio) / Math.log(3.0));
        return (int) (level * 10000 * frameRate);
    }

    private void closeCameraOnly() {
        if (camera != null) {
            try {
                // The frame callback is detached first and in its own try, so a failure here still
                // lets stopPreview and release run.
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception e) {
                Logger.debug(TAG, e);
            }
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                Logger.debug(TAG, e);
            } finally {
                // Cleared in finally so that even a failed stop or release leaves openCamera free
                // to open again, since it refuses while this field is set.
                camera = null;
            }
        }
    }

    /**
     * Once built, the cached frame is returned while its length matches an NV21 frame of the
     * passed width and height, and rebuilt otherwise. If the context reference is null or already cleared, the NPE is
     * caught and null is returned; the caller then writes nothing for that frame.
     */
    private byte[] getDisableYUVData(int width, int height) {
        // For 640x480 the cached length must be 460800 (640*480*3/2); a switch to 352x288 needs
        // 152064 and forces a rebuild.
        if (disableData != null && disableData.length > 0 && disableData.length == width * height * 3 / 2) {
            return disableData;
        }
        try {
            // The drawable is scaled to the frame size before conversion, and that bitmap is
            // recycled right after because only the NV21 bytes are kept.
            Bitmap bitmap = BitmapFactory.decodeResource(contextWeakReference.get().getResources(), R.drawable.disable_camera);
            bitmap = BitmapUtils.scaleImg(bitmap, width, height);
            disableData = BitmapUtils.bitmapToNV21(width, height, bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
            return disableData;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    //选取非自动对焦的对焦模式
    private String getNotAutoFocusMode() {

        if (camera == null) {
            return null;
        }
        try {
            // Modes are checked in strict preference order, fixed, then infinity, then extended
            // depth of field, each in its own pass, so a later mode never wins over an earlier one
            // whatever the list order.
            List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
            for (String supportedFocusMode : supportedFocusModes) {
                if (supportedFocusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    return supportedFocusMode;
                }
            }
            for (String supportedFocusMode : supportedFocusModes) {
                if (supportedFocusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    return supportedFocusMode;
                }
            }
            for (String supportedFocusMode : supportedFocusModes) {
                if (supportedFocusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF)) {
                    return supportedFocusMode;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // With none of the three supported, or after an error while reading the list, the current
        // mode is returned so setFocusMode keeps the camera as it is.
        return camera.getParameters().getFocusMode();
    }


    /**
     * check whether camera device can be used or not
     */
    public static boolean isCameraCanUse() {
        boolean result = true;
        Camera mCamera = null;
        try {
            // Probes only rear camera id 0; setting a display orientation also has to succeed for
            // the camera to count as usable.
            mCamera = Camera.open(DEFAULT_REAR_CAMERA_ID);
            mCamera.setDisplayOrientation(90);
        } catch (Exception e) {
            result = false;
        }
        if (result) {
            mCamera.release();
        }

        return result;
    }

    public static boolean isCameraGranted(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isConfigValid() {
        // Without a live Activity the stored config can't be read, so callers treat it as invalid
        // and keep the remote parameters.
        if (contextWeakReference == null || contextWeakReference.get() == null) {
            return false;
        }
        ConfigEntity configEntity = ConfigService.loadConfig("android_video_config", contextWeakReference.get());
        return configEntity.isConfigValid;
    }

    private boolean isOrientationIllegal() {
        // True for any value outside these six, including the initial -1 and the unspecified and
        // full-sensor constants; setDisplayOrientation then leaves orientation untouched. The two
        // sensor values pass here, but only the special-device setter handles them.
        return screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
                screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE &&
                screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT &&
                screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE &&
                screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    private boolean isSpecialDevice() {
        String deviceProduct = Build.MODEL;
        Logger.info(TAG, "deviceType : " + deviceProduct);
        for (String deviceMode : deviceModes) {
            // Substring match on Build.MODEL, so any model name containing a listed entry counts;
            // an empty model never matches.
            if (!TextUtils.isEmpty(deviceProduct) && deviceProduct.contains(deviceMode)) {
                return true;
            }
        }
        return false;
    }

    private void loadVideoParamFromSharePreference() {
        if (contextWeakReference != null && contextWeakReference.get() != null) {
            ConfigEntity configEntity = ConfigService.loadConfig("android_video_config", contextWeakReference.get());
            videoParam.frameRate = configEntity.videoFrameRate;
            videoParam.bitrate = configEntity.videoBitrate;
            videoParam.encoderID = configEntity.codec;

            // The stored size has the form width*height and is split on a literal asterisk;
            // "1280*720" gives 1280 and 720.
            String[] videoSize = configEntity.videoSize.split("\\*");
            videoParam.width = Integer.parseInt(videoSize[0]);
            videoParam.heigth = Integer.parseInt(videoSize[1]);

            videoParam.denoise = configEntity.denoise;
            videoParam.showSysTime = configEntity.showSysTime;
            videoParam.vslip = configEntity.upsideDown;
            videoParam.encoderMode = configEntity.encoderMode;

            // valid is true when either dimension is below 1, and then both fall back to 640x480;
            // e.g. "0*720" becomes 640x480, not 640x720.
            boolean valid = (videoParam.width < 1 || videoParam.heigth < 1);
            videoParam.width = valid ? 640 : videoParam.width;
            videoParam.heigth = valid ? 480 : videoParam.heigth;
            // A stored frame rate below 1 takes DEFAULT_MAX_FRAMER, which is whatever the last
            // adjustVideoParamOnEnter left (15 before any entry).
            videoParam.frameRate = videoParam.frameRate < 1 ? DEFAULT_MAX_FRAMER : videoParam.frameRate;

            this.printVideoParam("loadVideoParamFromSharePreference", videoParam);
        }
    }

    private void notifyPreviewSizeChanged() {
        if (this.previewSizeListener != null) {
            // Reads the camera without a null check; both callers reach this only after confirming
            // a camera is open.
            Camera.Parameters list = camera.getParameters();
            Camera.Size size = list.getPreviewSize();
            if (size != null) {
                // The listener fires only on a real change: Camera.Size equality compares width
                // and height, so reapplying the same size stays silent until closeCamera resets
                // previewSize.
                if (this.previewSize == null || !size.equals(this.previewSize)) {
                    this.previewSize = size;
                    Logger.info(TAG, "curPreviewSize width = " + this.previewSize.width + ", height = " + this.previewSize.height);
                    this.previewSizeListener.onPreviewSizeChanged(size);
                }
            }
        }
    }

    private int openCamera(int cameraId) {
        // Refuses to open while a handle is held; openCamera(Context,int) still reapplies
        // parameters to the held camera in that case.
        if (camera != null) {
            Logger.debug(TAG, "Camera has be opened! please close it and try again...");
            return OPEN_CAMERA_HAS_OPENED;
        }
        try {
            // With a single camera the requested id is ignored and id 0 is opened, and
            // currentCameraId records the id actually opened.
            if (hasMultipleCameras()) {
                camera = Camera.open(cameraId);
                currentCameraId = cameraId;
            } else {
                camera = Camera.open(DEFAULT_REAR_CAMERA_ID);
                currentCameraId = DEFAULT_REAR_CAMERA_ID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "Camera has be opened! please close it and try again...");
            closeCameraOnly();
            // Only this exact message maps to the permission code; any other open failure reports
            // OPEN_CAMERA_UNKNOWN_ERROR.
            if (e.getMessage().equals("Fail to connect to camera service")) {
                return OPEN_CAMERA_NO_PERMISSION;
            }
            return OPEN_CAMERA_UNKNOWN_ERROR;
        }
        try {
            // Orientation is set only once the handle exists, because it calls
            // camera.setDisplayOrientation and writes rotationAngle into videoParam before the
            // parameters below are published.
            setDisplayOrientation();
        } catch (Exception e) {
            Logger.debug(TAG, "setDisplayOrientation fail");
            return OPEN_CAMERA_UNKNOWN_ERROR;
        }
        // Publishes videoParam with the rotation just chosen; size and format are refined later by
        // setCameraParamAndNotify.
        ConfDataContainer.getInstance().applyVideoParam(videoParam);
        return OPEN_CAMERA_SUCCESS;
    }

    /**
     * Results of openCamera: 0 means success and every failure code is negative.
     */
    public static final int OPEN_CAMERA_SUCCESS = 0;
    public static final int OPEN_CAMERA_NO_PERMISSION = -1;
    public static final int OPEN_CAMERA_HAS_OPENED = -2;
    public static final int OPEN_CAMERA_UNKNOWN_ERROR = -3;

    private int openCamera(Context context, int cameraId) {

        try {
            int result = openCamera(cameraId);
            // Runs even when opening failed; setCameraParamAndNotify returns at once with no
            // camera, so the result code alone reports the failure.
            setCameraParamAndNotify(this.videoParam);
            return result;
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }
        return OPEN_CAMERA_UNKNOWN_ERROR;
    }

    private void printSupportedPreviewSizes(List<Camera.Size> sizeList) {
        if (sizeList == null || sizeList.size() < 1) {
            Logger.error(TAG, "Supported preview size not found.");
            return;
        }
        StringBuffer sbSupportedPreviewSize = new StringBuffer();
        sbSupportedPreviewSize.append("Camera supported preview size:");
        for (Camera.Size size : sizeList) {
            sbSupportedPreviewSize.append(" " + size.width + "x" + size.height);
        }
        Logger.info(TAG, sbSupportedPreviewSize.toString());
    }

    private void printVideoParam(String tag, VideoParam videoparam) {
        Logger.debug(TAG, "============== " + tag + " ==============");
        // Bitrate is logged divided by 1024 with integer division.
        Logger.debug(TAG, "nBitrate : " + videoparam.bitrate / 1024 + ", FrameRate : " + videoparam.frameRate +
                ", wh : " + videoparam.width + "*" + videoparam.heigth);
    }

    private void saveParamToSharePreference() {
        // Saves what ConfConfig currently reports for the local channel, not this.videoParam, into
        // the shared config entity, and persists it only if an Activity is still reachable.
        VideoParam param = ConfConfig.getInstance().readVideoParam((byte) LOCAL_CAMERA);
        ConfigEntity configEntity = ConfigService.getConfigEntityInstance();
        configEntity.videoFrameRate = param.frameRate;
        configEntity.videoBitrate = param.bitrate;
        configEntity.videoSize = param.width + "*" + param.heigth;
        configEntity.codec = param.encoderID;

        if (contextWeakReference != null) {
            Context context = contextWeakReference.get();
            if (context != null) {
                ConfigService.saveConfig("android_video_config", context);
            }
        }
    }

    private void saveVideoSettings() {
        VideoParam param = ConfConfig.getInstance().readVideoParam((byte) LOCAL_CAMERA);
        // Saves the denoise, time overlay, flip and encoder-mode values read from ConfConfig;
        // closeCamera calls this before dropping the context, which saving needs.
        ConfigEntity configEntity = ConfigService.getConfigEntityInstance();
        configEntity.denoise = param.denoise;
        configEntity.showSysTime = param.showSysTime;
        configEntity.upsideDown = param.vslip;
        configEntity.encoderMode = param.encoderMode;

        if (contextWeakReference != null) {
            Context context = contextWeakReference.get();
            if (context != null) {
                ConfigService.saveConfig("android_video_config", context);
            }
        }
    }

    private void setCameraParamAndNotify(VideoParam videoParam) {
        if (camera == null || videoParam == null) {
            return;
        }
        // Parameters are read once, edited, then written back in one setParameters call.
        Camera.Parameters cameraParameters = camera.getParameters();
        List<Camera.Size> sizeList = cameraParameters.getSupportedPreviewSizes();

        printSupportedPreviewSizes(sizeList);
//        查看相机支持的FrameRate设置最大的FramRate
        int maxFrameRate = 0;
        int minFrameRate = 0;
        List<int[]> supportFrameRateList = cameraParameters.getSupportedPreviewFpsRange();
        // Picks the range with the highest maximum, ties going to the higher minimum: from
        // {15000,15000}, {7000,30000}, {30000,30000} the result is 30000-30000. The Camera API
        // reports these as fps times 1000.
        for (int[] frameRateRange : supportFrameRateList) {
            if (frameRateRange[frameRateRange.length - 1] > maxFrameRate
                    || (frameRateRange[frameRateRange.length - 1] == maxFrameRate
                    && frameRateRange[0] > minFrameRate)) {
                maxFrameRate = frameRateRange[frameRateRange.length - 1];
                minFrameRate = frameRateRange[0];
            }
        }
        // Preview is stopped before size and rate change; setSurfaceViewHolder restarts it at the
        // end.
        camera.stopPreview();

        setPreviewSize(sizeList, cameraParameters, videoParam);
        int[] frameRange = supportFrameRateList.get(supportFrameRateList.size() - 1);
        // A fixed 30 fps is tried only on a TV device whose last listed range tops out below 15
        // fps; otherwise the range chosen above is used.
        boolean isSet = frameRange[frameRange.length - 1] < 15000 && DevicePlatform.isTVDevice();
        if (isSet) {
            try {
                cameraParameters.setPreviewFpsRange(30000, 30000);
            } catch (Exception e) {
                Logger.debug(TAG, e);
                cameraParameters.setPreviewFpsRange(minFrameRate, maxFrameRate);
            }
        } else {
            cameraParameters.setPreviewFpsRange(minFrameRate, maxFrameRate);
            Logger.info(TAG, "set fps Range: " + minFrameRate + " " + maxFrameRate);
        }
        List<Integer> videoFormats = cameraParameters.getSupportedPreviewFormats();
        setPreviewFormats(videoFormats, cameraParameters);

        // This is the size staged in the Parameters object, not yet applied to the camera.
        Camera.Size previewSize = cameraParameters.getPreviewSize();
        Logger.info(TAG, "Preview size " + previewSize.width + "x" + previewSize.height + " has applied.");

//        设置对焦
        if (isRearCamera() && isSupportedAutoFocusMode() && isOpenAutoFocus) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            Logger.info(TAG, "已启用FOCUS_MODE_CONTINUOUS_VIDEO自动对焦模式");
        } else {
            String focusMode = getNotAutoFocusMode();
            cameraParameters.setFocusMode(focusMode);
            Logger.info(TAG, "未启用自动对焦,当前对焦模式:" + focusMode);
        }
        camera.setParameters(cameraParameters);
        // Width and height are read back after setParameters, so videoParam carries the size the
        // camera accepted rather than the one requested.
        videoParam.width = camera.getParameters().getPreviewSize().width;
        videoParam.heigth = camera.getParameters().getPreviewSize().height;

//        从当前camera拿到真实的预览参数写到 VideoParam 里面传下去
        int curpreviewFormat = camera.getParameters().getPreviewFormat();
        // Only NV21, RGB_565 and YV12 lead to applyVideoParam with a matching color-space code;
        // with JPEG or any other format nothing is sent to ConfDataContainer here.
        switch (curpreviewFormat) {
            case ImageFormat.NV21:
                applyVideoParam(videoParam, 9); //VideoCsp_NV21
                break;
            case ImageFormat.JPEG:
                break;
            case ImageFormat.RGB_565:
                applyVideoParam(videoParam, 6); //VideoCsp_RGB565
                break;
            case ImageFormat.YV12:
                applyVideoParam(videoParam, 2);
                //此处直接采用的YV12
                break;
            default:
                break;
        }
        // Reattaches the stored surface, which restarts preview with a frame buffer sized for the
        // new parameters; then the values are persisted and the size reported.
        setSurfaceViewHolder(this.holder);
        saveParamToSharePreference();
        notifyPreviewSizeChanged();
    }

    private void setContext(Context context) {
        // Only an Activity is accepted because the open methods cast it to read the requested
        // orientation; anything else throws RuntimeException before any state changes.
        if (!(context instanceof Activity)) {
            throw new RuntimeException("context must be a activity, this contextWeakReference is " + context);
        }
        contextWeakReference = new WeakReference<>(context);
    }

    private void setDisplayOrientation() {
        Logger.info(TAG, "orientation :" + screenOrientation);

        Logger.info(TAG, "isSpecialDevice :" + isSpecialDevice());
        // Does nothing without a camera or with an orientation outside the accepted set, leaving
        // rotationAngle at its previous value.
        if (camera == null || isOrientationIllegal()) {
            return;
        }
        if (isSpecialDevice()) {
            setSpecialDeviceOrientation();
        } else {
            setNormalDeviceOrientation();
        }
    }

    private VideoParam setMobileVideoParamOnSwitch() {
        VideoParam videoParam1 = new VideoParam();

        // 从 demo 层获取到服务器设置视频参数
        VideoParam remoteVideoParam = ConfConfig.getInstance().readVideoParam((byte) LOCAL_CAMERA);
        // Frame rate comes from ConfConfig, and width and height are capped separately at 640 and
        // 480. Bitrate is set only when the remote value falls outside the clamp range, which is
        // computed from the uncapped size with DEFAULT_MAX_FRAMER.
        videoParam1.frameRate = remoteVideoParam.frameRate;
        videoParam1.width = remoteVideoParam.width <= 640 ? remoteVideoParam.width : 640;
        videoParam1.heigth = remoteVideoParam.heigth <= 480 ? remoteVideoParam.heigth : 480;
        videoParam1.encoderID = 3;

        //设置标准码率
        int nStandardBitrate = calcBitRate(remoteVideoParam.width, remoteVideoParam.heigth,
                DEFAULT_MAX_FRAMER);
        // 如果 demo 获取到码率仍大于当前 Level 的标准码率的 1.3 倍,则设置当前的码率为标准码率的1.3倍
        if (remoteVideoParam.bitrate > 1.3 * nStandardBitrate) {
            videoParam1.bitrate = (int) (nStandardBitrate * 1.3);
        } else {
            // 如果小于标准码率的一半,则设置当前的码率为标准码率的一半
            if (remoteVideoParam.bitrate < (nStandardBitrate / 2)) {
                videoParam1.bitrate = nStandardBitrate / 2;
            }
        }
        this.printVideoParam("setMobileVideoParamOnSwitch", videoParam1);
        return videoParam1;
    }

    //设置正常设备的相机展示方向
    private void setNormalDeviceOrientation() {
        int rotationDegree = 0;
        // Display orientation turns the on-screen preview, while rotationAngle travels in
        // videoParam to ConfDataContainer. Only the portrait cases depend on which way the camera
        // faces, the front camera taking the opposite angle.
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:  //横屏-向左翻转
                camera.setDisplayOrientation(0);
                videoParam.rotationAngle = 0;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: //横屏-向右翻转
                camera.setDisplayOrientation(180);
                videoParam.rotationAngle = 180;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: //竖屏
                camera.setDisplayOrientation(90);
                if (isRearCamera()) {
                    rotationDegree = 90;
                } else {
                    rotationDegree = 270;
                }
                videoParam.rotationAngle = rotationDegree;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT://竖屏-翻转
                camera.setDisplayOrientation(270);
                if (isRearCamera()) {
                    rotationDegree = 270;
                } else {
                    rotationDegree = 90;
                }
                videoParam.rotationAngle = rotationDegree;
                break;
            // Sensor and other orientations leave both the display and rotationAngle unchanged.
            default:
                break;
        }
    }

    private void setPreviewFormats(List<Integer> videoFormats, Camera.Parameters cameraParameters) {
        // Without an Activity the format is left as is, since the error toast below needs a
        // context.
        if (contextWeakReference == null || contextWeakReference.get() == null) {
            return;
        }
        Context context = contextWeakReference.get();
        int previewFormat;
        // Preference is NV21, then YV12, then RGB_565; if none is offered a toast is shown and the
        // camera keeps its current format, which setCameraParamAndNotify then maps in its switch.
        if (videoFormats.contains(ImageFormat.NV21)) {
            previewFormat = ImageFormat.NV21; // YCrCb
        } else if (videoFormats.contains(ImageFormat.YV12)) {
            previewFormat = ImageFormat.YV12;
        } else if (videoFormats.contains(ImageFormat.RGB_565)) {
            previewFormat = ImageFormat.RGB_565;
        } else {
            Toast.makeText(context, "color space is not support", Toast.LENGTH_LONG).show();
            return;
        }
        cameraParameters.setPreviewFormat(previewFormat);
    }

    private void setPreviewSize(List<Camera.Size> sizeList, Camera.Parameters cameraParameters, VideoParam videoParam) {
        List<Camera.Size> sizeResultList = new ArrayList<>();
        // Keeps only sizes that fit within both requested dimensions, then takes the largest area,
        // earlier entries winning ties. Asking 640x480 from 1280x720, 640x480, 352x288 yields
        // 640x480; asking 600x400 yields 352x288 and rewrites videoParam to it.
        for (Camera.Size size : sizeList) {
            if (size.width <= videoParam.width && size.height <= videoParam.heigth) {
                sizeResultList.add(size);
            }
        }
        Camera.Size previewSize = null;
        for (Camera.Size size : sizeResultList) {
            if (previewSize == null) {
                previewSize = size;
            } else if (!(size.height * size.width > previewSize.width * previewSize.height)) {
                continue;
            } else {
                previewSize = size;
            }
        }
        // If nothing fits, the preview size stays as it was and videoParam keeps the requested
        // size.
        if (previewSize != null) {
            videoParam.width = previewSize.width;
            videoParam.heigth = previewSize.height;
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        }
    }

    //设置特殊设备的camera展示方向
    private void setSpecialDeviceOrientation() {
        // Same job as setNormalDeviceOrientation, but landscape display angles are swapped between
        // front and rear, and in portrait rotationAngle depends only on the orientation.
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                if (isRearCamera()) {
                    camera.setDisplayOrientation(0);
                    videoParam.rotationAngle = 0;
                } else {
                    camera.setDisplayOrientation(180);
                    videoParam.rotationAngle = 180;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                if (isRearCamera()) {
                    camera.setDisplayOrientation(180);
                    videoParam.rotationAngle = 180;
                } else {
                    camera.setDisplayOrientation(0);
                    videoParam.rotationAngle = 0;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                if (isRearCamera()) {
                    camera.setDisplayOrientation(90);
                } else {
                    camera.setDisplayOrientation(270);
                }
                // rotationAngle is 90 here for both cameras.
                videoParam.rotationAngle = 90;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                if (isRearCamera()) {
                    camera.setDisplayOrientation(270);
                } else {
                    camera.setDisplayOrientation(90);
                }
                videoParam.rotationAngle = 270;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                Logger.info(TAG, "isRearCamera : " + isRearCamera());
                if (isRearCamera()) {
                    camera.setDisplayOrientation(180);
                    videoParam.rotationAngle = 180;
                } else {
                    camera.setDisplayOrientation(0);
                    videoParam.rotationAngle = 0;
                }
                break;
            // Sensor portrait sets only the display orientation; rotationAngle keeps its previous
            // value.
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                if (isRearCamera()) {
                    camera.setDisplayOrientation(90);
                } else {
                    camera.setDisplayOrientation(270);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 调整本地摄像头分辨率
     */
    public synchronized void adjustCameraResolution(int w, int h) {
        // Passes the shared videoParam itself to setVideoParam, so its frame-rate copy changes
        // nothing and the new size goes straight through the bitrate clamp and camera setup.
        videoParam.width = w;
        videoParam.heigth = h;
        setVideoParam(videoParam);
    }

    /**
     * 仅改变摄像头预览分辨率
     */
    public synchronized void adjustPreviewCameraResolution(int w, int h) {
        // The requested size is stored in videoParam before the camera check, so it stays there
        // even when no camera is open.
        videoParam.width = w;
        videoParam.heigth = h;
        try {
            if (camera == null || videoParam == null) {
                return;
            }
            // Lighter than setCameraParamAndNotify: it changes size, format and focus only, and
            // leaves the fps range, encoder settings and saved config alone.
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            printSupportedPreviewSizes(sizeList);
            camera.stopPreview();
            setPreviewSize(sizeList, parameters, videoParam);

            List<Integer> videoFormats = parameters.getSupportedPreviewFormats();
            setPreviewFormats(videoFormats, parameters);

            Camera.Size previewSize = parameters.getPreviewSize();
            Logger.info(TAG, "Preview size " + previewSize.width + "x" + previewSize.height + " has applied.");

            if (isRearCamera() && isSupportedAutoFocusMode()&& isOpenAutoFocus) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Logger.info(TAG, "已启用FOCUS_MODE_CONTINUOUS_VIDEO自动对焦模式");
            }else {
                String focusMode = getNotAutoFocusMode();
                parameters.setFocusMode(focusMode);
                Logger.info(TAG, "未启用自动对焦,当前对焦模式:" + focusMode);
            }
            camera.setParameters(parameters);

            // setSurfaceViewHolderAndPreview only restarts preview; it doesn't allocate a callback
            // buffer for the new size.
            setSurfaceViewHolderAndPreview(holder);
            notifyPreviewSizeChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广播本地摄像头
     */
    public synchronized void broadcastLocalVideo(boolean toBroadcastVideo) {
        // State 2 is sent when broadcasting starts and 0 when it stops.
        int videoState = toBroadcastVideo ? 2 : 0;
        //如果停止广播视频,切换到前置摄像头
        if (!toBroadcastVideo) {
            // Stopping also moves to the front camera, which is skipped when fewer than two
            // cameras exist or none is open.
            switchRearAndFrontCamera(true);
        }
        if (meetingRoomConfState != null) {
            // Reported only when setMeetingRoomConfState has supplied a listener.
            meetingRoomConfState.userVideoState(UserModel.getInstance().getLocalUser().getUserID(), (byte) LOCAL_CAMERA, (byte) videoState);
        }
    }

    public boolean checkCameraEnable() {
        boolean canUse = true;
        Camera mCamera = null;

        try {
            // The no-argument open returns the first back-facing camera, or null when there is
            // none; only then is each id tried in turn until one opens.
            mCamera = Camera.open();
            if (mCamera == null && Build.VERSION.SDK_INT >= 9) {
                for (int camIdx = 0, cameraCount = Camera.getNumberOfCameras(); camIdx < cameraCount; camIdx++) {
                    Log.d(TAG, "Trying to open camera with new open(" + camIdx + ")");
                    try {
                        mCamera = Camera.open(camIdx);
                        break;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Camera #" + camIdx + "failed to open: " + e.getLocalizedMessage());
                    }
                }
            }
            // Counts as usable only if the opened camera lists preview sizes; any camera opened
            // here is released in finally, so the check leaves none open.
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                if (params.getSupportedPreviewSizes() != null) {

                } else {
                    canUse = false;
                }
            } else {
                canUse = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Camera is not available (in use or does not exist): " + e.getLocalizedMessage());
            canUse = false;
        } finally {
            if (mCamera != null) {
                mCamera.release();
            }
        }

        return canUse;
    }

    public synchronized void cleanRemoteCameraDevice() {
        BaseUser user = UserModel.getInstance().getLocalUser();
        if (user == null) {
            return;
        }
        ArrayList<VideoChannel> videoChannelArray = user.getVideoManager().getChannelList();
        if (videoChannelArray == null) {
            return;
        }
        for (VideoChannel videoChannel : videoChannelArray) {
            // Marks every video channel of the local user with operation 3 and writes each back
            // through UserManager.
            videoChannel.operation = 3;
            UserManager.getInstance().writeUserVideoInfo(user.getUserID(), videoChannel);
        }
    }

    public synchronized void closeCamera() {
        Logger.info(TAG, " Camera Device stopped and release ! ");
        // Releases the hardware first, saves the video settings while the context is still set,
        // and only then drops the context and the last reported size.
        closeCameraOnly();
        saveVideoSettings();

        contextWeakReference = null;
        previewSize = null;
    }

    public synchronized void closePreviewCamera() {
        // Unlike closeCameraOnly, the frame callback isn't detached first, and the context and
        // previewSize are kept.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                Logger.debug(TAG, e);
            } finally {
                camera = null;
            }
        }
    }

    public synchronized void disableCameraAffectedByVnc(boolean isDisableCamera) {
        // While VncSendModel reports VNC, capture stays disabled whatever the argument.
        if (VncSendModel.getInstance().isVnc()) {
            this.isDisableCamera = true;
        } else {
            this.isDisableCamera = isDisableCamera;
        }
    }

    public List<Camera.CameraInfo> getAllCameraList() {
        int currentCameraCount = getNumberOfCameras();
        List<Camera.CameraInfo> cameraInfoList = new ArrayList<>();
        // List position equals camera id, since CameraInfo is filled for ids 0 to count-1.
        for (int i = 0; i < currentCameraCount; i++) {
            Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, mCameraInfo);
            cameraInfoList.add(mCameraInfo);
        }
        return cameraInfoList;
    }

    public synchronized Camera.Size getCameraPreviewSize() {
        // Returns null when no camera is open or reading parameters fails.
        if (camera == null) {
            return null;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            return params.getPreviewSize();
        } catch (Exception e) {

        }
        return null;
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * 0:后置摄像头   1:前置摄像头
     */
    public synchronized int getOpenedCameraId() {
        // -1 means no camera is open; otherwise the id recorded when it was opened.
        if (camera != null) {
            return currentCameraId;
        } else {
            return -1;
        }
    }

    public synchronized List<Camera.Size> getSupportedPreviewSizes() {
        // Starts as an empty list, which is returned when no camera is open or parameters can't be
        // read.
        List<Camera.Size> sizeList = Collections.emptyList();
        if (camera != null) {
            try {
                Camera.Parameters list = camera.getParameters();
                sizeList = list.getSupportedPreviewSizes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sizeList;
    }

    public synchronized List<Camera.Size> getSupportedPreviewSizes(Camera camera) {
        List<Camera.Size> sizeList = Collections.emptyList();
        if (camera != null) {
            try {
                // Stores the passed camera as this controller's handle, so later calls operate on
                // it.
                this.camera = camera;
                Camera.Parameters list = this.camera.getParameters();
                sizeList = list.getSupportedPreviewSizes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sizeList;
    }

    public boolean hasCamera() {
        return getNumberOfCameras() > 0;
    }

    public boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() >= 2;
    }

    public synchronized boolean isRearCamera() {
        return currentCameraId == DEFAULT_REAR_CAMERA_ID;
    }

    public synchronized boolean isSupportHDResolution() {
        RoomConfig config = ConfConfig.getInstance().readClientConfig().config;
        // Both the client config and the open camera must reach 921600 pixels; with no camera the
        // size list is empty and the answer is false.
        if (config.videoHeight * config.videoWidth < 921600L) {
            return false;
        }
        List<Camera.Size> sizeList = getSupportedPreviewSizes();
        if (sizeList == null) {
            return false;
        }

        Iterator<Camera.Size> iterator = sizeList.iterator();

        Camera.Size size;
        // Scans until the first size whose area is at least 921600, e.g. 1280x720, and returns
        // false once the list runs out.
        do {
            if (!iterator.hasNext()) {
                return false;
            }
            size = iterator.next();
        } while (size.width * size.height < 921600);

        return true;
    }

    /**
     * 判断是否支持自动对焦模式
     *
     */
    public synchronized boolean isSupportedAutoFocusMode() {
        List<String> modes;
        if (camera == null) {
            return false;
        }
        try {
            modes = camera.getParameters().getSupportedFocusModes();
            for (String focusMode : modes) {
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 根据摄像头朝向判断是本机摄像头还是外接摄像头
     */
    public int judgeCameraType(Camera.CameraInfo mCameraInfo) {
        // Front and back facing cameras count as LOCAL_CAMERA; any other facing value gives
        // OUT_CAMERA.
        return mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                || mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? LOCAL_CAMERA : OUT_CAMERA;
    }

    public synchronized int openCameraOnEnter(Context context) {
      // Entry defaults to the front camera id, which openCamera turns into id 0 on single-camera
      // devices.
      return openCameraOnEnterById(context,DEFAULT_FRONT_CAMERA_ID);
    }
    /**
     * open camera and notify observer
     **/
    public synchronized int openCameraOnEnterById(Context context,int id) {
        Logger.info(TAG, " Camera Device open ! ");
        // The context and orientation are set first because config loading needs the Activity and
        // the orientation step inside openCamera reads screenOrientation.
        setContext(context);
        screenOrientation = ((Activity) context).getRequestedOrientation();
        // Stored values are loaded only when the config is valid; adjustVideoParamOnEnter then
        // combines them with remote values and replaces videoParam with a new object.
        if (isConfigValid()) {
            loadVideoParamFromSharePreference();
        }
        videoParam = adjustVideoParamOnEnter();
        return openCamera(context,id);
    }

    public synchronized int openLastCamera(Context context) {
        // Unlike entry, the stored config is loaded without a validity check and isn't clamped by
        // adjustVideoParamOnEnter, and the camera reopened is whichever id was used last.
        setContext(context);
        screenOrientation = ((Activity) context).getRequestedOrientation();
        loadVideoParamFromSharePreference();
        return openCamera(context,currentCameraId);

    }

    public synchronized boolean openPreviewCamera(Context context, int cameraId) {
        // Any held camera is stopped and released directly, without detaching the frame callback,
        // before the new one is opened.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // As in openCamera, a single-camera device ignores cameraId and opens id 0; an open
        // failure leaves camera null and the method returns false.
        if (hasMultipleCameras()) {
            try {
                camera = Camera.open(cameraId);
                currentCameraId = cameraId;

            } catch (Exception e1) {
                e1.printStackTrace();
                camera = null;
            }
        } else {
            try {
                camera = Camera.open(DEFAULT_REAR_CAMERA_ID);
                currentCameraId = DEFAULT_REAR_CAMERA_ID;
            } catch (Exception e) {
                e.printStackTrace();
                camera = null;
            }
        }
        // Sets orientation and restarts preview on the stored surface, but applies no size, fps,
        // format or focus and sends nothing to ConfDataContainer.
        if (camera != null && videoParam != null) {
            setDisplayOrientation();
            setSurfaceViewHolderAndPreview(holder);
            return true;
        } else {
            return false;
        }
    }


    public void releaseObj() {
        if (instance != null) {
            // Only drops the static reference; the next getInstance builds a new controller with
            // fields at their defaults.
            instance = null;
        }
    }

    public synchronized void setAdjustWH(int w, int h) {
        adjustWidth = w;
        adjustHeight = h;
    }

    public synchronized void setAutoFocus(boolean isAutoFocus) {
        // The same value means nothing to do; otherwise the flag is stored even when the camera
        // can't autofocus, so a later camera setup that can will honour it.
        if (isOpenAutoFocus==isAutoFocus){
            return;
        }
        isOpenAutoFocus = isAutoFocus;
        if (!isSupportedAutoFocusMode()) {
            return;
        }
        // Reconfigures the camera so the focus mode changes now; this reruns the full setup,
        // including preview restart and config save.
        setVideoParam(videoParam);
    }

    public void setCurrentCameraId(int currentCameraId) {
        this.currentCameraId = currentCameraId;
    }

    /**
     * Package-private; the listener that receives userVideoState calls from broadcastLocalVideo.
     */
    void setMeetingRoomConfState(MeetingRoomConfState meetingRoomConfState) {
        this.meetingRoomConfState = meetingRoomConfState;
    }

    public void setPreviewSizeListener(PreviewSizeListener listener) {
        this.previewSizeListener = listener;
    }

    /**
     * This call back will continues get the local camera data(yuv format)
     * and send to BOSS SDK for video stuff.
     */

    public synchronized void setSurfaceViewHolder(SurfaceHolder holder) {
        // Needs both an open camera and a surface; otherwise the stored holder isn't updated
        // either.
        if (camera == null || holder == null) {
            Logger.error(TAG, "camera is null:" + (camera == null) + ", holder is null:" + (holder == null));
            return;
        }
        this.holder = holder;
        try {
            camera.stopPreview();
            // Preview is stopped and the old callback removed before the display and buffer
            // change, so no frame arrives into a buffer sized for the old preview.
            camera.setPreviewCallbackWithBuffer(null);
            camera.setPreviewDisplay(holder);
            if (null == camera.getParameters()) {
                return;
            }
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            // The buffer holds one frame in the current format: NV21 uses 12 bits per pixel, so
            // 640x480 needs 640*480*12/8 = 460800 bytes.
            byte[] buffer = new byte[previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8];
            camera.addCallbackBuffer(buffer);
            // Only one buffer is used, so each frame's buffer must go back through
            // addCallbackBuffer or the camera stops delivering frames. The lambda captures
            // previewSize and buffer, so both stay fixed until this method runs again.
            camera.setPreviewCallbackWithBuffer((data, camera) -> {
                if (data == null || data.length == 0) {
                    return;
                }
                long currentStamp = System.currentTimeMillis();
                // Timestamps are whole seconds since the epoch.
                long time = currentStamp / 1000;

                if (isDisableCamera) {
                    // While disabled, the camera data is dropped and the placeholder written
                    // instead; if it can't be built nothing is written for that frame, but the
                    // buffer is still returned.
                    byte[] disableData = getDisableYUVData(previewSize.width, previewSize.height);
                    if (disableData != null && disableData.length > 0) {
                        VideoDevice.getInstance().writeVideoSample(time, disableData, disableData.length);
                    }
                    // Checks the field, not the lambda parameter, so a camera closed in the
                    // meantime gets no buffer back.
                    if (this.camera != null) {
                        this.camera.addCallbackBuffer(buffer);
                    }
                } else {
                    VideoDevice.getInstance().writeVideoSample(time, data, data.length);
                    if (this.camera != null) {
                        this.camera.addCallbackBuffer(buffer);
                    }
                }
            });
            camera.startPreview();
            Logger.info(TAG, "start preview success");
        } catch (Exception e) {

            Logger.debug(TAG, e);
        }
    }

    public synchronized void setSurfaceViewHolderAndPreview(SurfaceHolder surfaceHolder) {
        if (camera == null || surfaceHolder == null) {
            Logger.error(TAG, "camera is null:" + (camera == null) + ", holder is null:" + (
                    surfaceHolder == null));
            return;
        }
        this.holder = surfaceHolder;
        try {
            // Restarts preview on the new surface without touching the callback or its buffer.
            camera.stopPreview();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }
    }

    synchronized void setVideoParam(VideoParam videoParam) {
        try {
            // Copies only the frame rate into this.videoParam; the passed object is the one
            // clamped and applied, and setCameraParamAndNotify writes the camera's real size back
            // into it. Any exception is printed and swallowed.
            this.videoParam.frameRate = videoParam.frameRate;
            adjustVideoParamToRight(videoParam);
            setCameraParamAndNotify(videoParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过Camera ID切换摄像头
     * 0:后置摄像头   1:前置摄像头
     */
    public synchronized void switchCameraById(int cameraId) {
        if (camera == null) {
            return;
        }
        // Works only while a camera is open; the old one is released before anything else.
        closeCameraOnly();

        // Parameters start from ConfConfig's local-channel object, and
        // loadVideoParamFromSharePreference then writes the stored config into that same object.
        videoParam = ConfConfig.getInstance().readVideoParam((byte) LOCAL_CAMERA);
        loadVideoParamFromSharePreference();
        // If opening fails and no camera is held, setVideoParam finds no camera and returns
        // without changes.
        openCamera(cameraId);
        setVideoParam(videoParam);
        Logger.info(TAG, "switchCameraById");
        // setVideoParam already reattaches the stored holder through setCameraParamAndNotify, so
        // this repeats that step with the same surface.
        if (holder != null) {
            setSurfaceViewHolder(holder);
        }
    }

    public synchronized void switchRearAndFrontCamera(boolean isFront) {
        // Nothing happens with fewer than two cameras, with no camera open, or when the requested
        // side is already current.
        if (!hasMultipleCameras() || camera == null) {
            return;
        }
        if (currentCameraId == (isFront ? DEFAULT_FRONT_CAMERA_ID : DEFAULT_REAR_CAMERA_ID)) {
            return;
        }
        switchCameraById(isFront ? DEFAULT_FRONT_CAMERA_ID : DEFAULT_REAR_CAMERA_ID);
    }


    /**
     * 预览尺寸变化回调
     */
    public interface PreviewSizeListener {
        /**
         * Called with the applied preview size each time it differs from the last one reported, on
         * the thread that changed the camera settings.
         */
        void onPreviewSizeChanged(Camera.Size previewSize);
    }
}
