/*
 * Base Application that stores itself in a static field during onCreate and gives subclasses setup
 * steps for the meeting core and for crash capture and upload, plus helpers to test whether the
 * app is in the foreground and bring its task forward. initConfig starts MeetingCore with the
 * packaged config.xml and caches login and network parameters; initCrashHandler installs Java and,
 * optionally, native crash handling and queues the uploads. Native crashes come back through the
 * static nativeCrashCallback, which forwards to onNativeCrashed on the stored instance, so it and
 * getContext depend on onCreate having run.
 */
package com.drabefen.manager.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.drabefen.log.Logger;
import com.drabefen.manager.config.ConfigEntity;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.crash.AnalysisCrashInfoUpload;
import com.drabefen.manager.crash.CrashHandler;
import com.drabefen.manager.crash.CrashLogUpload;
import com.drabefen.manager.crash.CrashLogUtil;
import com.drabefen.manager.crash.CrashUploadParam;
import com.drabefen.manager.model.ThreadPoolManager;
import com.drabefen.manager.util.ScreenDeskUtil;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.interfaces.ConfConfig;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.MeetingCore;
import com.drabefen.nativeapi.interfaces.NativeCrashHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class BaseApplication extends Application {

    private static BaseApplication INSTANCE;

    /**
     * Joins the asset's lines with no separator, so a file "a\nb" yields "ab"; on any failure it
     * logs a warning and returns whatever was read so far.
     */
    private String getAssertFile(String str) {
        StringBuilder strbBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(this.getAssets().open(str)));
            String string = null;
            while ( (string = bufferedReader.readLine()) != null ) {
                strbBuilder.append(string);
            }
            bufferedReader.close();
        } catch (Exception e) {
            Logger.warn("BaseApplication", "error");
        }  finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Logger.warn("BaseApplication", "error");
                }
            }
        }

        return strbBuilder.toString();
    }

    /**
     * Creates the external log directory, hands MeetingCore the default server, the text of
     * config.xml and the files directory with a trailing slash, then adjusts the login and network
     * parameters read from ConfConfig before caching them.
     */
    protected void initConfig(String defaultServerIp, MeetingCore.MeetingCorePlatform platform) {
        ConfigEntity config = ConfigService.loadConfig(null, this);
        String configDirectory = getFilesDir().getAbsolutePath();
        // 创建LOG文件夹
        File fileLogs = new File(Environment.getExternalStorageDirectory() + "/log");
        if (fileLogs.exists() == false) {
            fileLogs.mkdirs();
        }
        MeetingCore.getInstance().init(defaultServerIp, getAssertFile("config.xml"), configDirectory + "/", platform);

        LoginParam loginInfo = ConfConfig.getInstance().readLoginParam();
        // 如果为true，使用默认服务器或者上次登陆的服务器地址，否则不使用默认地址
        if (config.isSaveDefaultServer) {
            // 默认不将上次服务器作为默认地址
            loginInfo.setServerAddr = false;
        } else {
            // Marks the server address as set and takes it from config.serverIp.
            loginInfo.setServerAddr = true;
            loginInfo.lastServerAddr = config.serverIp;
        }
        ConfDataContainer.getInstance().setLoginInfoToCache(loginInfo);
        // 设置默认登陆端口号
        NetworkParam serverPort = ConfConfig.getInstance().readNetworkParam();
        // 默认不设置
        serverPort.setServerPort = false;
        ConfDataContainer.getInstance().setLoginNetworkParamToCache(serverPort);
    }

    /**
     * initCrashInfoUpload runs whatever the flags say; isAnalysisCrashInfoUpload only reaches
     * initCrashLogUpload as its isUploadCrashInfo argument, and isCrashLogUpload only decides
     * whether native capture is set up.
     */
    protected final void initCrashHandler(
            boolean isCrashLogUpload,
            boolean isAnalysisCrashInfoUpload,
            String domain,
            CrashUploadParam uploadParam) {

        if (isCrashLogUpload) {
            initNativeCrash();
        }
        // 全局捕获Java异常并保存崩溃日志文件
        initJavaCrashHandler();

        // Both uploads go to ThreadPoolManager as one task, crash info first and crash logs
        // second.
        ThreadPoolManager.getInstance().execute(() -> {
            initCrashInfoUpload(domain, uploadParam);
            initCrashLogUpload(isAnalysisCrashInfoUpload, domain, uploadParam);
        });
    }

    protected void initJavaCrashHandler() {
        CrashHandler.getInstance().init(this.getApplicationContext());
    }

    /**
     * getMethod on the runtime class also finds the inherited public static nativeCrashCallback,
     * so subclasses need not redeclare it; NativeCrashHelper receives that Method with a
     * per-version directory. If the directory cannot be created, initHelper is never called; any
     * exception is only logged.
     */
    private void initNativeCrash() {
        // native crashsdk

        Class activityClass = this.getClass();
        try {
            // 这里反射调用的时候, 方法参数签名一定要和 nativeCrashCallback 中的一致, 否则 JNI 会找不到该方法, 会报错
            Method method = activityClass.getMethod(
                    "nativeCrashCallback",
                    new Class[]{boolean.class,
                            String.class}
            );

            // App version 2.3.1 on Android 12 gives HSTLOG_NATIVE_CRASH_PATH/2.3.1_12, so each
            // version and OS release gets its own folder.
            String crashFileDirName = CrashHandler.HSTLOG_NATIVE_CRASH_PATH
                    + File.separator
                    + CrashLogUtil.getAppVersionName()
                    + "_"
                    + Build.VERSION.RELEASE;
            // 创建文件路径和文件夹
            File fileDir = new File(crashFileDirName);
            if (!fileDir.exists()) {
                if (fileDir.mkdirs() == false) {
                    Logger.error("NativeCrashHelper", "create native crash dir fail, so return");
                    return;
                }
            }

            int sdkInitResultCode = NativeCrashHelper.getInstance().initHelper(
                    crashFileDirName, method
            );

            Logger.info("NativeCrashHelper", "initNativeCrash() resultCode=" + sdkInitResultCode);
        } catch (Exception e) {
            Logger.exception("NativeCrashHelper", "", e);
        }

    }

    /**
     * 设置日志输出文件目录，崩溃日志文件采集并上传服务器
     */
    protected void initCrashLogUpload(
            boolean isUploadCrashInfo,
            String domain,
            CrashUploadParam uploadParam) {
        // 上传日志设置
        new CrashLogUpload().uploadCrashLog(
                this.getApplicationContext(),
                isUploadCrashInfo,
                domain,
                uploadParam,
                null
        );
    }

    protected void initCrashInfoUpload(String domain, CrashUploadParam uploadParam) {
        // 上传崩溃分析信息
        new AnalysisCrashInfoUpload().uploadCrashInfo(
                this.getApplicationContext(),
                domain,
                uploadParam
                );
    }

    /**
     * Does nothing here. Subclasses override it, and nativeCrashCallback calls it on the stored
     * instance.
     */
    protected void onNativeCrashed(boolean result, String crashFilePath) {
    }

    /**
     * 注意: 此函数的参数签名不可修改, 否则 JNI 会找不到该方法, 进而调用失败
     *
     *      @param result 是否成功
     *      @param crashFilePath crash信息路径
     */
    public static void nativeCrashCallback(final boolean result, final String crashFilePath) {
        Logger.info("NativeCrashHelper", "succeeded = " + result + ", crashFilePath = " + crashFilePath);

        // 交给本地崩溃处理方法
        BaseApplication app = INSTANCE;
        // Reports arriving before onCreate has set INSTANCE are only logged.
        if (app != null) {
            app.onNativeCrashed(result, crashFilePath);
        }
    }

    /**
     * 判断程序是否在前台运行
     *
     * @return true表示在前台，false表示在后台
     */
    public static boolean isRunningForeground(Context context) {
        // True only when a running process at IMPORTANCE_FOREGROUND has the same name as this
        // app's process; foreground processes of other apps are ignored.
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcessInfos) {
            if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static BaseApplication getContext() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate, so getContext and nativeCrashCallback see the instance
        // from here on.
        INSTANCE = this;

        ScreenDeskUtil.registerLifecycleCallbacks(this);
    }

    //将程序从后台切回前台
    public void setTopApp() {
        // Does nothing when already in the foreground; otherwise it asks for up to 100 running
        // tasks and moves the first whose top activity belongs to this package to the front, with
        // no extra flags.
        boolean isForeground = isRunningForeground(this);
        //如果返回false，代表程序是后台运行
        if (!isForeground) {
            android.app.ActivityManager activityManager = (android.app.ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List<android.app.ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(100);
            //找到顶层页面属于本应用的任务
            for (android.app.ActivityManager.RunningTaskInfo taskInfo : tasksInfo) {
                if (taskInfo.topActivity.getPackageName().equals(this.getPackageName())) {
                    activityManager.moveTaskToFront(taskInfo.id, 0);
                    break;
                }
            }
        }
    }

}
