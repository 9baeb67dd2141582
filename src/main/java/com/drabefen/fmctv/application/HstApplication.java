/*
 * Sets up process-wide services for the TV client when the app process starts. attachBaseContext
 * runs first: it installs MultiDex on old devices, publishes the static instance, marks the
 * platform as TV and starts logging, so everything after it can log. onCreate then configures the
 * meeting core with a native library directory, then HTTP, crash handling, UMS analytics and an
 * optional server address from settings, and registers the USB camera receiver last. setHandler
 * and getCameraReceiver depend on that receiver, which stays null until onCreate has run.
 */
package com.drabefen.fmctv.application;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.drabefen.fmctv.FeatureFlags;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.receiver.USBCameraReceiver;
import com.drabefen.http.HttpRequest;
import com.drabefen.libumsm.data.UmsInit;
import com.drabefen.log.ConsoleAppender;
import com.drabefen.log.FileAppender;
import com.drabefen.log.Logger;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.config.DevicePlatform;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.CommonConstants;
import com.drabefen.manager.util.ManifestUtils;
import com.drabefen.nativeapi.interfaces.MeetingCore;
import com.wbtech.ums.UmsAgent;

public class HstApplication extends BaseApplication {

    private static final String TAG = "HstApplication";

    private USBCameraReceiver cameraReceiver;

    /**
     * Assigned in attachBaseContext, so getInstance returns null until the application's base
     * context has been attached.
     */
    private static HstApplication instance;

    public static HstApplication getInstance() {
        return instance;
    }

    private String getLibDir(Context context) {
        // Derives the native library directory from the files directory by swapping "files" for
        // "lib": for example /data/data/pkg/files/ becomes /data/data/pkg/lib/.
        String libDir = getFilesDir().getAbsolutePath() + "/";
        libDir = libDir.replace("files", "lib");
        return libDir;
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        //注册USB摄像头插入广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        //注册USB摄像头拔出广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Kept in a field so setHandler and getCameraReceiver can reach the same receiver that was
        // registered.
        cameraReceiver = new USBCameraReceiver();
        registerReceiver(cameraReceiver, filter);
    }
    private void initUmsAnalytics() {
        try {
            // Any exception during analytics setup is printed and swallowed, so a failure here
            // still lets onCreate go on to initSerialConnection and registerUsbReceiver.
            Logger.info(TAG, "UMS_APP_KEY:" + ManifestUtils.getUmsAppKey()
                    + " UMS_APP_ID:" + ManifestUtils.getUmsAppId()
                    + " UMS_CHANNEL:" + ManifestUtils.getUmsChannel()
                    + " UMS_BASE_URL:" + ManifestUtils.getAnalysisBaseUrl());
            /*Umsinit*/
            UmsInit.setBaseUrl(ManifestUtils.getAnalysisBaseUrl());
            UmsInit.setAppKey(ManifestUtils.getUmsAppKey());
            UmsInit.setDebugMode(true);

            /*UmsAgent*/
            UmsAgent.setPlatform(DevicePlatform.getPlatformName());
            UmsAgent.setBaseURL(ManifestUtils.getAnalysisBaseUrl());
            UmsAgent.setDebugMode(true);                            // 调试模式
            UmsAgent.setDefaultReportPolicy(this, 1);
            UmsAgent.postClientData(this);                          // 采集信息
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSerialConnection() {
        // A custom address is applied only when settings say the server is not an FM server and
        // both host and port are non-empty; a non-numeric port makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        if (AppSettings.isNotFmServer(this)) {
            String host = AppSettings.getServerHost(this);
            String port = AppSettings.getServerPort(this);
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
                ServerConfigUtils.setServerAddress(host, Integer.parseInt(port));
            }
        }
    }

    private void initHttp() {
        HttpRequest.setNetConfig(getApplicationContext(), "network.xml");
        HttpRequest.setLanguage(AppUtils.getAcceptLanguageForHttpHeader());
    }

    /**
     * 日志系统初始化
     */
    private void initAppLog() {
        FileAppender.Config config = new FileAppender.Config();
        config.logDir = CommonConstants.getDeviceLogDir();
        // 日志文件名
        config.completedFileName = "applog1.txt";
        config.cacheFileName = "applog0.txt";
        // 单一日志文件最大占用 1M 空间
        config.sizeLimit = 1048576L;
        // 不加密
        config.encryptLevel = 0;
        Logger.init(1024,
                new ConsoleAppender(2),
                new FileAppender(2, config));
    }

    public void setHandler(Handler handler) {
        // cameraReceiver is only created in registerUsbReceiver during onCreate, so calling this
        // earlier throws NullPointerException.
        cameraReceiver.setHandler(handler);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Below API 21 the runtime cannot load secondary dex files by itself, so MultiDex must be
        // installed here, before any class from those files is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this);
        }

        instance = this;

        // Set before onCreate so that DevicePlatform.getPlatformName, read in initUmsAnalytics,
        // already reports TV.
        DevicePlatform.setPlatform(DevicePlatform.Platform.TV);

        // 日志初始化
        initAppLog();
    }

    public USBCameraReceiver getCameraReceiver() {
        return cameraReceiver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initConfig(getLibDir(this), MeetingCore.MeetingCorePlatform.App);

        initHttp();

        initCrashHandler(true, FeatureFlags.enabled, "network.xml", null);

        initUmsAnalytics();

        initSerialConnection();

        registerUsbReceiver();
    }

}
