/*
 * Bound service that captures this device's screen with MediaProjection and feeds frames to the
 * native VncViewMP host. A client binds, calls MyBinder.requestVnc to compute the capture size and
 * launch the system consent dialog, then passes the activity result to MyBinder.startVnc. That
 * call enters the foreground, starts the native host, creates an ImageReader-backed virtual
 * display and sets the sending flag in VncSendModel. Each frame arrives in onImageAvailable and is
 * copied out with its row padding removed before going to VncViewMP. While sending, configuration
 * changes resize the display and reader to freshly computed metrics, and MyBinder.stopVnc tears
 * the pieces down and clears the flag.
 */
package com.drabefen.manager.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.drabefen.log.Logger;
import com.drabefen.manager.model.UserModel;
import com.drabefen.nativeapi.interfaces.UserManager;
import com.drabefen.nativeapi.interfaces.VncViewMP;

import java.nio.ByteBuffer;

/**
 * 屏幕共享服务
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VncSendService extends Service implements ImageReader.OnImageAvailableListener {
    /**
     * adjustDisplayMetrics caps the short and long sides at 1080 and 1920 for FHD, and at 720 and
     * 1280 for HD.
     */
    public static final int SHARPNESS_FHD = 0;
    public static final int SHARPNESS_HD = 1;
    public static final int QUALITY_BIAS_DEFINITION = 0;
    public static final int QUALITY_BIAS_FRAMERATE = 1;
    private static final String TAG = "VncSendService";
    private static final int NOTIFICATION_ID = 0x6a;
    /**
     * The consent result is kept from MyBinder.startVnc until startVnc turns it into a projection.
     */
    private int resultCode;
    private Intent data;
    private int displayWidth;
    private int displayHeight;
    private int screenDensity;
    /**
     * Set in startShareScreen and dereferenced by startVnc, so requestVnc must have run on this
     * service instance first.
     */
    private MediaProjectionManager pm;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * Kept from requestVnc for the consent intent and for restartVnc's metrics.
     */
    private Activity activity;
    private int sharpness = SHARPNESS_FHD;
    private MyBinder myBinder;
    /*画质设置：
     * 保证清晰度：QUALITY_BIAS_DEFINITION
     * 保证流畅度：QUALITY_BIAS_FRAMERATE
     */
    private int curQualityType = QUALITY_BIAS_DEFINITION;


    public VncSendService() {
        myBinder = new MyBinder();
    }

    /**
     * Computes the capture size from the real screen size, scaling the short side down to the
     * sharpness cap with integer math that keeps the aspect ratio, or the long side if only that
     * exceeds its cap.
     */
    private void adjustDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the previous values stay, which are zero before the first
        // successful call.
        if (wm == null) {
            return;
        }
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);

        screenDensity = metrics.densityDpi;
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        if (displayWidth > displayHeight) {
            // 对部分显示屏进行优化,使截图更快且保证分辨率,
            int stand;
            int another;
            if (sharpness == SHARPNESS_HD) {
                stand = 720;
                another = 1280;
            } else {
                stand = 1080;
                another = 1920;
            }
            // Landscape 2560x1440 at FHD: 1440 > 1080, so width = 2560*1080/1440 = 1920 and height
            // = 1080; 2400x1000 instead gives height = 1000*1920/2400 = 800 and width 1920.
            if (displayHeight > stand) {
                displayWidth = displayWidth * stand / displayHeight;
                displayHeight = stand;
            } else if (displayWidth > another) {
                displayHeight = displayHeight * another / displayWidth;
                displayWidth = another;
            }
        } else {
            // 对部分显示屏进行优化,使截图更快且保证分辨率, 1920*1080分辨率为例
            int stand;
            int another;
            if (sharpness == SHARPNESS_HD) {
                stand = 720;
                another = 1280;
            } else {
                stand = 1080;
                another = 1920;
            }
            // Portrait 1440x3200 at FHD: 1440 > 1080, so height = 3200*1080/1440 = 2400 and width
            // = 1080.
            if (displayWidth > stand) {
                displayHeight = displayHeight * stand / displayWidth;
                displayWidth = stand;
            } else if (displayHeight > another) {
                displayWidth = displayWidth * another / displayHeight;
                displayHeight = another;
            }
        }
    }

    private void createScreenShoot(ImageReader reader) {
        Image image = null;
        try {
            // acquireLatestImage skips older queued frames; with a reader limited to one image,
            // the close in finally is what lets the next frame be acquired.
            image = reader.acquireLatestImage();
            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                Image.Plane xplane = planes[0];
                ByteBuffer buffer = xplane.getBuffer();
                // The whole plane is copied, padding included; RGBA_8888 is 4 bytes per pixel,
                // hence the factor 4 below.
                byte[] data = new byte[buffer.capacity()];
                buffer.get(data, 0, data.length);
                int width = image.getWidth();
                // Row length in pixels including padding; for width 1080 with rowStride 4352 and
                // pixelStride 4 it is 1088, so row i moves from byte i*1088*4 to i*1080*4, and
                // bytes past the packed rows stay as they were.
                int pixel = xplane.getRowStride() / xplane.getPixelStride();
                if (pixel != width) {
                    // 去掉每行末尾的填充,使行紧密排列
                    for (int i = 0; i < image.getHeight(); i++) {
                        System.arraycopy(data, i * pixel * 4, data, i * width * 4, width * 4);
                    }
                }

                VncViewMP.getInstance().setData(data);
            }
        } catch (Exception e) {
            // A failure drops this frame only; the image is still closed.
            e.printStackTrace();
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Metrics are recomputed first so the resized virtual display and the native configuration use
     * the same size. The running projection is kept, as a consent gives only one: its display moves
     * to a new reader of the new size.
     */
    private void restartVnc() {
        adjustDisplayMetrics(activity);
        // The old reader's listener is detached before the field is replaced, so no callback
        // arrives from it afterwards.
        imageReader.setOnImageAvailableListener(null, null);
        imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 1);
        imageReader.setOnImageAvailableListener(this, null);
        virtualDisplay.resize(displayWidth, displayHeight, screenDensity);
        virtualDisplay.setSurface(imageReader.getSurface());
        Logger.info(TAG, "----------curQualityType:" + curQualityType);
        // The native side gets the same new size and the current quality type, so its
        // configuration matches the frames that follow.
        VncViewMP.getInstance().setVncConfigWithMode(displayWidth, displayHeight, curQualityType);
    }

    private void sendScreenData(ImageReader reader) {
        Image image;
        if ((image = reader.acquireLatestImage()) == null) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        Image.Plane xplane = planes[0];
        ByteBuffer buffer = xplane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        int pixel = xplane.getRowStride() / xplane.getPixelStride();//计算当缓冲不为屏幕宽度是补偿宽度
        VncViewMP.getInstance().setBuff(buffer, width, height, pixel);
        image.close();
    }

    private void startHost() {
        Logger.info(TAG, "----------curQualityType:" + curQualityType);
        // The host starts with the size from the last adjustDisplayMetrics, and then the local
        // user's state is reported as 2; stopHost reports 0.
        VncViewMP.getInstance().startVncHostWithMode(displayWidth, displayHeight, curQualityType);
        long userId = UserManager.getInstance().getLocalUserID();
        VncSendModel.getInstance().setUserVNCState(userId, (byte) 2);
    }

    /**
     * 开始屏幕共享
     */
    private boolean startShareScreen() {
        // Returns true once the consent activity is launched, not once consent is granted.
        try {
            pm = (MediaProjectionManager) activity.getSystemService(Context
                    .MEDIA_PROJECTION_SERVICE);
            if (pm == null) {
                return false;
            }
            try {
                Intent intent = pm.createScreenCaptureIntent();
                activity.startActivityForResult(intent, VncSendModel.PERMISSION_CODE);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        } catch (Exception e) {

            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    private void startVnc() {
        Logger.info(TAG, "屏幕分辨率 (Screen Resolution)"
                + ", 宽(Width) : "
                + displayWidth
                + ", 高(Height) : "
                + displayHeight);

        // Uses the resultCode and data stored by MyBinder.startVnc.
        mediaProjection = pm.getMediaProjection(resultCode, data);
        try {
            imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat
                    .RGBA_8888, 1);
            // With a null handler, the callback runs on the looper of the thread that registers
            // it.
            imageReader.setOnImageAvailableListener(this, null);
            // From Android 14 a capture needs a callback registered first.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // The display renders into the reader's surface, so each composed frame triggers
            // onImageAvailable.
            virtualDisplay = mediaProjection.createVirtualDisplay("VncDemo", displayWidth,
                    displayHeight,
                    screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, imageReader
                            .getSurface(), null, null);

        } catch (Exception e) {
            // A failure while building the reader or display is printed and foreground status is
            // dropped.
            e.printStackTrace();
            stopForeground(true);
        }
    }

    private void stopHost() {
        long userId = UserManager.getInstance().getLocalUserID();
        // The state is reported before the host stops, the reverse of startHost.
        VncSendModel.getInstance().setUserVNCState(userId, (byte) 0);
        VncViewMP.getInstance().stopVncHost();
    }

    /**
     * 停止虚拟屏发送VNC
     */
    private void stopVnc() {
        // The listener is detached first so no frame is handled while the display and projection
        // are released; fields are nulled so a repeated call skips them.
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only while sending; otherwise the next requestVnc recomputes the metrics.
        if (VncSendModel.getInstance().isVnc()) {

            restartVnc();
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onImageAvailable(ImageReader reader) {

        createScreenShoot(reader);

    }


    /**
     * Client API for bound callers; all state lives in the outer service.
     */
    public class MyBinder extends Binder {

        private void addShareBean(String title) {
            // Added under the local user's id and shown at once; the 2 matches the removal here
            // and in VncRecvModel.updateVncState.
            ShareBeanManager.add(new VncShareBean(2, UserModel.getInstance()
                    .getLocalUser().getUserID(), title));

            ShareBeanManager.setShowById(2L);
        }

        private void removeShareBean() {
            ShareBeanManager.remove(2L);
        }


        /**
         * 请求投屏
         *
         * @param activity
         */
        public boolean requestVnc(Activity activity) {
            VncSendService.this.activity = activity;
            // The activity is kept for later restarts as well as for this metrics pass.
            adjustDisplayMetrics(VncSendService.this.activity);
            return startShareScreen();
        }

        public void restartVnc() {
            if (!VncSendModel.getInstance().isVnc()) {
                return;
            }
            Logger.debug(TAG, "restartVnc()");
            // Runs only while sending, because the outer restartVnc needs the reader and display
            // created by startVnc.
            VncSendService.this.restartVnc();
        }

        public void setCurQualityType(int qualityType) {
            // Read by startHost and restartVnc, so it takes effect at the next start or restart.
            curQualityType = qualityType;
        }

        public void setVncSharpness(int type) {
            // Read only in adjustDisplayMetrics, so it must be set before requestVnc or a restart
            // to change the capture size.
            sharpness = type;
        }

        /**
         * 开始VNC发送
         *
         * @param resultCode
         * @param data
         */
        public void startVnc(int resultCode, Intent data, String title, Notification notification) {

            // A second start while sending is ignored, keeping the existing projection.
            if (VncSendModel.getInstance().isVnc()) {
                return;
            }

            VncSendService.this.resultCode = resultCode;
            VncSendService.this.data = data;
            // From Android 10 a projection is handed out only to a foreground service.
            startForeground(NOTIFICATION_ID, notification);

            // The host starts and the state is reported before capture begins; the flag is set and
            // the bean added only afterwards, so isVnc stays false during this setup.
            startHost();
            VncSendService.this.startVnc();
            VncSendModel.getInstance().setVncState(true);
            addShareBean(title);
        }

        /**
         * 结束VNC发送
         */
        public void stopVnc() {
            if (!VncSendModel.getInstance().isVnc()) {
                return;
            }

            // Teardown runs in reverse: bean removed, capture released, host stopped, then the
            // flag cleared.
            removeShareBean();
            VncSendService.this.stopVnc();
            stopHost();
            VncSendModel.getInstance().setVncState(false);
        }
    }
}
