/*
 * A SurfaceView whose camera follows its surface: surfaceCreated opens camera 0 on this view's
 * holder, and surfaceDestroyed closes it. Settings are merged from the native layer and the saved
 * config, capped at 640x480, and their bitrate is recomputed by calcBitrate. setCameraParam picks
 * size, fps range, format and orientation and streams frames to VideoDevice. While the camera is
 * open, a receiver watches screen events, and on screen-on a broken camera is closed and reopened
 * by cycling visibility. setVideoParam applies new settings, reopens with the old ones on failure,
 * and saves them only on success.
 */
package com.drabefen.manager.meeting.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.drabefen.manager.config.ConfigEntity;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.nativeapi.adaptor.VideoParam;
import com.drabefen.nativeapi.interfaces.ConfConfig;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.VideoDevice;

import java.util.List;
import java.util.Locale;

public class LocalVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "video";
    /**
     * Non-null between a successful openCamera and closeCamera. The receiver is registered over
     * the same span, so closeCamera unregisters only when this is set.
     */
    private Camera mCamera = null;
    private Context mContext = null;
    private VideoParam videoParam = null;
    /**
     * Kept so setVideoParam can reopen the camera on the same surface after a failure.
     */
    private SurfaceHolder currentHolder = null;
    private String[] deviceModes = { "Nexus" };
    /**
     * Registered at the end of a successful openCamera and unregistered in closeCamera.
     */
    private ScreenBroadcastReceiver mScreenReceiver = new ScreenBroadcastReceiver();

    /**
     * 监听系统锁屏解屏事件
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 开屏
                try {
                    // Used as a probe, since it throws if the camera was lost. A null camera also
                    // lands in the catch, because NullPointerException is a RuntimeException;
                    // closeCamera then does nothing.
                    mCamera.getParameters();
                } catch (RuntimeException e) {
                    // The failed camera is closed before the view is toggled GONE and back, so
                    // the view reopens it.
                    closeCamera();
                    LocalVideoView.this.setVisibility(View.GONE);
                    LocalVideoView.this.setVisibility(View.VISIBLE);
                }

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 锁屏
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 解锁
            }
        }
    }

    /**
     * The holder callback is registered before mContext is set; surface callbacks come only after
     * the view is attached, by which time the constructor has finished.
     */
    public LocalVideoView(Context context) {
        super(context);
        initSurfaceHolder();

        mContext = context;
        videoParam = getVideoParam();
    }

    /**
     * The key-frame interval comes from the field, which setVideoParam assigns before applying,
     * e.g. 15 fps gives 30. Any requested encoder id is replaced by 3.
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

    /**
     * 根据帧大小和帧率估算码率，以 320 * 240 为基准
     */
    private double calcBitrate(VideoParam param) {
        // Bitrate = 10000 × fps × 2^(log3(area / 76800)), so tripling the area doubles the
        // bitrate. At 320x240 and 10 fps the ratio is 1 and the result is 100000. At 640x480 and
        // 10 fps the ratio is 4, log3 4 ≈ 1.262, 2^1.262 ≈ 2.40, giving about 239800. A zero width
        // or height gives log 0 = -Infinity and a bitrate of 0.
        double size = (param.width * param.heigth) / 76800.0;
        double bitrate = Math.pow(2, Math.log(size) / Math.log(3)) * 10000 * param.frameRate;
        return bitrate;
    }

    /**
     * The native values come first, with zero fps and bitrate replaced, then the config overrides
     * them when its frame rate is nonzero. Both sources are capped per dimension, e.g. 1280x720
     * becomes 640x480.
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
            videoParam.width = param.width > 640 ? 640 : param.width;
            videoParam.heigth = param.heigth > 480 ? 480
                    : param.heigth;
            videoParam.encoderID = 3;
        }

        if (configEntity.videoFrameRate != 0) {
            videoParam.frameRate = configEntity.videoFrameRate;
            videoParam.bitrate = configEntity.videoBitrate;
            videoParam.encoderID = configEntity.codec;
            // Parses the "W*H" form written by saveConfig; "640*480" yields 640 and 480.
            String[] sizes = configEntity.videoSize.split("\\*");
            int width = Integer.parseInt(sizes[0]);
            int height = Integer.parseInt(sizes[1]);
            videoParam.width = width > 640 ? 640 : width;
            videoParam.heigth = height > 480 ? 480 : height;
        }

        // Computed after capping, so any bitrate from either source is replaced; the cast
        // truncates the fraction.
        videoParam.bitrate = (int) calcBitrate(videoParam);

        return videoParam;
    }

    private void initSurfaceHolder() {
        currentHolder = getHolder();
        currentHolder.addCallback(this);
    }

    /**
     * 判断视频窗口是否需要上下滑动
     */
    private boolean isSpecialDevice() {
        boolean isSpecial = false;
        String device = Build.MODEL;
        for (int i = 0; i < deviceModes.length; i++) {
            if (!TextUtils.isEmpty(device) && device.contains(deviceModes[i])) {
                isSpecial = true;
                break;
            }
        }
        return isSpecial;
    }

    private boolean isZh() {
        Locale locale = this.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Each registration on mContext must be matched by one unregisterListener call.
     */
    private void registerListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mScreenReceiver, filter);
    }

    private void saveConfig(VideoParam videoParam) {
        ConfigEntity configEntity = ConfigService.getConfigEntityInstance();
        configEntity.videoFrameRate = videoParam.frameRate;
        configEntity.videoBitrate = videoParam.bitrate;
        configEntity.videoSize = videoParam.width + "*" + videoParam.heigth;
        configEntity.codec = videoParam.encoderID;
        ConfigService.saveConfig(null, mContext);
    }

    /**
     * The preview is stopped while parameters change and restarted after. setParameters may throw
     * a RuntimeException, which setVideoParam catches. Size comes before format because
     * applyVideoParam sends the final width and height to the native layer.
     */
    private void setCameraParam(VideoParam param) {
        if (mCamera != null && param != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            List<Integer> formates = parameters.getSupportedPreviewFormats();
            List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();

            mCamera.stopPreview();

            setPreviewSize(sizes, parameters, param);

            // Fps ranges are sorted ascending, so the last one is the highest.
            int[] range = fpsRanges.get(fpsRanges.size() -1);
            parameters.setPreviewFpsRange(range[0], range[range.length - 1]);
            Log.i(TAG, "set fps range min : " + range[0] + ", max : " + range[range.length - 1]);

            setPreviewFormats(formates, parameters, param);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                parameters.set("orientation", "portrait");
                parameters.set("rotation", 90);
                mCamera.setDisplayOrientation(90);
            }

            mCamera.setParameters(parameters);
            // The timestamp is in whole seconds, so all frames within one second share it. Empty
            // or null frames are skipped.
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
     * NV21 wins over YV12. With neither, the format stays unchanged and nothing goes to the native
     * layer.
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
     * Takes the largest size that fits the request in both dimensions; a candidate is replaced
     * only by one at least as wide and as tall.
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

        // If nothing fits, the smallest-area size is used instead: a 160x120 request with
        // [640x480, 320x240, 176x144] gets 176x144.
        if (suitablePreviewSize == null) {
            for (Camera.Size temp : sizes) {
                if (suitablePreviewSize == null
                        || temp.width * temp.height < suitablePreviewSize.width * suitablePreviewSize.height) {
                    suitablePreviewSize = temp;
                }
            }
        }

        Log.i(TAG, "[find]... setPreviewSize width=" + suitablePreviewSize.width + ", height="
                + suitablePreviewSize.height);

        // Written back so the size saved in the config is the one the camera uses.
        videoParam.width = suitablePreviewSize.width;
        videoParam.heigth = suitablePreviewSize.height;

        parameters.setPreviewSize(suitablePreviewSize.width, suitablePreviewSize.height);
    }

    public void closeCamera() {
        if (mCamera != null) {
            try {
                // The callback is cleared first so no frame reaches VideoDevice during release.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                mCamera = null;
            }

            unregisterListener();
        }
    }

    /**
     * The receiver is registered only after setCameraParam succeeds. With no cameras it shows a
     * toast and returns, registering nothing.
     */
    public void openCamera(SurfaceHolder holder) {
        try {
            if (Camera.getNumberOfCameras() <= 0) {
                if (isZh()) {
                    Toast.makeText(mContext, "对不起，没有检测到摄像头。", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "The camera is not exist.", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            mCamera = Camera.open(0);
            mCamera.setPreviewDisplay(holder);

            setCameraParam(videoParam);

            registerListener();
        } catch (Exception e) {
            // The partly opened camera is released and the receiver was never registered, which
            // keeps closeCamera's pairing correct.
            Log.i(TAG, "open camera exctption", e);
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }

            if (isZh()) {
                Toast.makeText(mContext, "对不起，请检查您的摄像头权限是否打开，或是否有其它程序在占用摄像头。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext,
                        "Sorry, please check whether your camera is open, or whether there are other procedures in the occupied camera.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * On failure the field is restored before the camera is closed and reopened on currentHolder,
     * so it restarts with the previous settings; nothing is saved.
     */
    public void setVideoParam(VideoParam videoParam) {
        VideoParam previousParam = this.videoParam;
        this.videoParam = videoParam;
        try {
            setCameraParam(videoParam);
        } catch (Exception e) {
            Log.e(TAG, "set video param exception", e);
            this.videoParam = previousParam;
            closeCamera();
            openCamera(currentHolder);
            return;
        }

        saveConfig(videoParam);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The background is made transparent once the surface has its size.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface (attach or visibility change) opens the camera on it.
        openCamera(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface releases the camera and the receiver.
        closeCamera();
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered, so this
     * relies on the pairing kept by openCamera and closeCamera.
     */
    public void unregisterListener() {
        mContext.unregisterReceiver(mScreenReceiver);
    }
}
