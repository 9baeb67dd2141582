/*
 * Drives the device camera for local video capture as a process-wide singleton. The constructor
 * merges native video settings with the saved config into videoParam. openCamera opens the camera
 * at curIndex onto a SurfaceView, and setCameraParam then sets size, fps range, format and
 * orientation and streams each preview frame to VideoDevice. setVideoParam swaps in new settings,
 * rolls back to the previous ones if applying them throws, and saves them through ConfigService
 * only on success. closeCamera releases the camera and clears the field.
 */
package com.drabefen.manager.meeting.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import com.drabefen.manager.config.ConfigEntity;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.nativeapi.adaptor.VideoParam;
import com.drabefen.nativeapi.interfaces.ConfConfig;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.VideoDevice;

import java.util.List;
import java.util.Locale;

public class CameraControl {

    /**
     * Created on the first getInstance call; the Context given then is kept, and contexts passed
     * to later calls are ignored.
     */
    private static CameraControl instance = null;

    private final String TAG = "CameraControl";

    /**
     * Camera index passed to Camera.open in openCamera.
     */
    private int curIndex = 0;

    /**
     * Non-null only between a successful openCamera and closeCamera; setCameraParam does nothing
     * while it is null.
     */
    private Camera mCamera = null;
    private Context mContext = null;
    private VideoParam videoParam = null;

    /**
     * Substrings matched against Build.MODEL by isSpecialDevice.
     */
    private String[] deviceModes = { "Nexus" };

    private CameraControl(Context context) {
        mContext = context;
        videoParam = getVideoParam();
    }


    /**
     * Fills the capture fields of the given param and hands it to the native layer. The key-frame
     * interval is read from the field this.videoParam, not the argument; setVideoParam assigns the
     * field before setCameraParam runs, so the two agree, e.g. 15 fps gives an interval of 30. Any
     * requested encoder id is replaced by 3, and saveConfig later stores that value.
     */
    private void applyVideoParam(VideoParam videoParam, int format) {
        videoParam.videoCsp = format;
        videoParam.vslip = isSpecialDevice();
        videoParam.keyFrameInterval = this.videoParam.frameRate * 2;
        if (videoParam.encoderID != 3) {
            videoParam.encoderID = 3;
        }
        ConfDataContainer.getInstance().applyVideoParam(videoParam);
    }

    public static CameraControl getInstance(Context context) {
        if (null == instance) {
            instance = new CameraControl(context);
        }
        return instance;
    }

    /**
     * Builds settings in two layers. Native values from readVideoParam come first, with 10 fps and
     * 128000 bps substituted for zeros. The saved config then overrides every field when its frame
     * rate is nonzero. If the native read returns null and the config frame rate is 0, the fields
     * keep whatever new VideoParam() gives them.
     */
    private VideoParam getVideoParam() {
        ConfigEntity configEntity = ConfigService.loadConfig(null, mContext);
        VideoParam videoParam = new VideoParam();
        VideoParam param = ConfConfig.getInstance().readVideoParam((byte) 0);

        if (null != param) {
            Log.i(TAG, "update VideoSetting width = " + param.width + ", height = " + param.heigth);
            Log.i(TAG, "nBitrate" + param.bitrate + ", nFrameRate=" + param.frameRate);
            videoParam.frameRate = param.frameRate == 0 ? 10 : param.frameRate;
            videoParam.bitrate = param.bitrate == 0 ? 128000 : param.bitrate;
            videoParam.width = param.width;
            videoParam.heigth = param.heigth;
            videoParam.encoderID = 3;
        }

        if (configEntity.videoFrameRate != 0) {
            videoParam.frameRate = configEntity.videoFrameRate;
            videoParam.bitrate = configEntity.videoBitrate;
            videoParam.encoderID = configEntity.codec;
            // saveConfig writes videoSize as width, '*', height; the regex escapes '*', so
            // "640*480" yields width 640 and height 480.
            String[] sizes = configEntity.videoSize.split("\\*");
            videoParam.width = Integer.parseInt(sizes[0]);
            videoParam.heigth = Integer.parseInt(sizes[1]);
        }

        return videoParam;
    }

    /**
     * 判断视频窗口是否需要上下滑动
     */
    private boolean isSpecialDevice() {
        boolean isSpecial = false;
        String device = Build.MODEL;
        // Any entry found inside the model name marks the device; an empty or null model never
        // matches.
        for (int i = 0; i < deviceModes.length; i++) {
            if (!TextUtils.isEmpty(device) && device.contains(deviceModes[i])) {
                isSpecial = true;
                break;
            }
        }
        return isSpecial;
    }

    /**
     * Any language code ending in "zh" selects the Chinese toast text.
     */
    private boolean isZh() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Width and height here are the values setPreviewSize wrote back, so the config records the
     * size the camera actually uses.
     */
    private void saveConfig(VideoParam videoParam) {
        ConfigEntity configEntity = ConfigService.getConfigEntityInstance();
        configEntity.videoFrameRate = videoParam.frameRate;
        configEntity.videoBitrate = videoParam.bitrate;
        configEntity.videoSize = videoParam.width + "*" + videoParam.heigth;
        configEntity.codec = videoParam.encoderID;
        ConfigService.saveConfig(null, mContext);
    }

    /**
     * The preview is stopped while parameters change and restarted afterwards. setParameters can
     * throw a RuntimeException if the camera rejects the combination, and that reaches the caller.
     * Size is chosen before format because setPreviewFormats sends the param, with its final width
     * and height, to the native layer.
     */
    private void setCameraParam(VideoParam param) {
        if (mCamera != null && param != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            List<Integer> formates = parameters.getSupportedPreviewFormats();
            List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();

            mCamera.stopPreview();

            setPreviewSize(sizes, parameters, param);

            // The platform lists fps ranges sorted ascending, so the last entry is the highest
            // range; its minimum and maximum are applied.
            int[] range = fpsRanges.get(fpsRanges.size() - 1);

            parameters.setPreviewFpsRange(range[0], range[range.length - 1]);
            Log.i(TAG, "set fps range min : " + range[0] + ", max : " + range[range.length - 1]);

            setPreviewFormats(formates, parameters, param);

            // In portrait the display is rotated 90 degrees so the preview appears upright.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                parameters.set("orientation", "portrait");
                parameters.set("rotation", 90);
                mCamera.setDisplayOrientation(90);
            }

            mCamera.setParameters(parameters);
            // Each frame carries a timestamp in whole seconds (milliseconds / 1000), so all frames
            // within the same second share one timestamp.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (null == data || data.length == 0) {
                        return;
                    }

                    long timestamp = System.currentTimeMillis() / 1000;
                    VideoDevice.getInstance().writeVideoSample(timestamp, data, data.length);
                }
            });
            mCamera.startPreview();

        }
    }

    /**
     * NV21 is preferred over YV12. If neither is supported, the preview format stays unchanged and
     * nothing is sent to the native layer.
     */
    private void setPreviewFormats(List<Integer> formates, Camera.Parameters parameters, VideoParam param) {
        if (formates.contains(ImageFormat.NV21)) {
            Log.i(TAG, "ImageFormat : NV21");
            parameters.setPreviewFormat(ImageFormat.NV21);
            applyVideoParam(param, 9);
        } else if (formates.contains(ImageFormat.YV12)) {
            Log.i(TAG, "ImageFormat : YV12");
            parameters.setPreviewFormat(ImageFormat.YV12);
            applyVideoParam(param, 2);
        }
    }

    /**
     * Picks the largest supported size that fits the request in both dimensions; a candidate is
     * replaced only by one at least as wide and as tall. Example: a 640x480 request with
     * [1280x720, 640x480, 320x240] rejects 1280x720, takes 640x480, and keeps it over 320x240.
     */
    private void setPreviewSize(List<Camera.Size> sizes, Camera.Parameters parameters, VideoParam videoParam) {
        Camera.Size suitablePreviewSize = null;
        Log.i(TAG, "start setPreviewSize : width=" + videoParam.width + ", height=" + videoParam.heigth);
        for (Camera.Size temp : sizes) {
            if ((temp.width <= videoParam.width && temp.height <= videoParam.heigth)
                    && (suitablePreviewSize == null || (suitablePreviewSize.width <= temp.width
                    && suitablePreviewSize.height <= temp.height))) {
                suitablePreviewSize = temp;
            }
        }

        // If no size fits, the camera's current preview size is kept.
        if (suitablePreviewSize == null) {
            suitablePreviewSize = parameters.getPreviewSize();
        }

        Log.i(TAG, "[find]... setPreviewSize width=" + suitablePreviewSize.width + ", height="
                + suitablePreviewSize.height);

        // Written back so the caller's param and the later saveConfig reflect the size actually
        // set.
        videoParam.width = suitablePreviewSize.width;
        videoParam.heigth = suitablePreviewSize.height;

        parameters.setPreviewSize(suitablePreviewSize.width, suitablePreviewSize.height);
    }

    /**
     * The callback is cleared first so no frame reaches VideoDevice during stopPreview or release.
     */
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * With no cameras it only shows a localized toast and returns, leaving mCamera untouched.
     */
    public void openCamera(SurfaceView surfaceView) {
        try {
            if (Camera.getNumberOfCameras() <= 0) {
                if (isZh()) {
                    Toast.makeText(mContext, "对不起，没有检测到摄像头。", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "The camera is not exist.", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            mCamera = Camera.open(curIndex);
            mCamera.setPreviewDisplay(surfaceView.getHolder());

            setCameraParam(videoParam);

        } catch (Exception e) {
            // Any failure releases a partly opened camera, so a later openCamera starts from a
            // closed state, then shows a permission hint.
            Log.i(TAG, "open camera exctption", e);
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }

            if (isZh()) {
                Toast.makeText(mContext, "对不起，请检查您的摄像头权限是否打开。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "Please check permission with camera. ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The field is switched before applying because applyVideoParam reads its frame rate. On
     * failure the field and camera go back to the previous settings (restore errors are only
     * logged) and nothing is saved. If no camera is open, setCameraParam does nothing and the new
     * settings are still saved.
     */
    public void setVideoParam(VideoParam videoParam) {
        VideoParam previousParam = this.videoParam;
        this.videoParam = videoParam;
        try {
            setCameraParam(videoParam);
        } catch (Exception e) {
            Log.e(TAG, "set video param exception", e);
            this.videoParam = previousParam;
            try {
                setCameraParam(previousParam);
            } catch (Exception restoreError) {
                Log.e(TAG, "restore video param exception", restoreError);
            }
            return;
        }

        saveConfig(videoParam);
    }
}
