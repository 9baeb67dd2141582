package com.drabefen.manager.crash;

import android.content.Context;
import android.os.Environment;

import com.drabefen.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Catches uncaught Java exceptions: writes each to its own file in HSTLOG_CRASH_DIR (named by
 * CrashLogUtil.getCrashFileName), records the crash time for the next start's crash report, then
 * hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static final String LOG_ROOT = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "FsMeeting" + File.separator + "log";

    /** Java crash files. */
    public static final String HSTLOG_CRASH_DIR = LOG_ROOT + File.separator + "crash";
    /** Native crash dumps, in one sub-directory per app version and OS release. */
    public static final String HSTLOG_NATIVE_CRASH_PATH = LOG_ROOT + File.separator + "nativecrash";
    /** Zipped crash logs waiting for upload. */
    public static final String HSTLOG_CACHE_DIR = LOG_ROOT + File.separator + "crashcache";
    /** The system log dump made for a log export. */
    public static final String ANDROID_DEVICE_LOG = LOG_ROOT + File.separator + "android_log.txt";

    /**
     * The line after which a crash file holds the exception's stack trace.
     */
    static final String STACK_MARKER = "Stack:";

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler as the default one, keeping the current default to hand on to.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Logger.exception(TAG, "uncaught exception in " + thread.getName(), throwable);
            long crashTime = System.currentTimeMillis();
            saveCrashFile(thread, throwable, crashTime);
            if (context != null) {
                CrashLogUtil.setCrashTime(context, crashTime);
            }
        } catch (Throwable t) {
            // Recording the crash must never hide it.
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private void saveCrashFile(Thread thread, Throwable throwable, long crashTime) throws IOException {
        File dir = new File(HSTLOG_CRASH_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, CrashLogUtil.getCrashFileName(crashTime));
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8))) {
            out.println("Time:" + CrashLogUtil.getCurrentTime());
            out.println("Version:" + safe(() -> CrashLogUtil.getAppVersionName()));
            out.println("OS:" + safe(() -> CrashLogUtil.getOsVersion()));
            out.println("Product:" + safe(() -> CrashLogUtil.getProductId())
                    + " " + safe(() -> CrashLogUtil.getProductName()));
            out.println("CPU:" + safe(() -> CrashLogUtil.getCpuInfo()));
            out.println("Memory:" + safe(() -> CrashLogUtil.getMemoryInfo()));
            out.println("Cameras:" + safe(() -> CrashLogUtil.getCameraNumberToString()));
            if (context != null) {
                out.println("RunInfo:" + safe(() -> CrashLogUtil.getRunInfo(context)));
            }
            out.println("Thread:" + thread.getName());
            out.println(STACK_MARKER);
            throwable.printStackTrace(out);
        }
    }

    private interface Source {
        String get();
    }

    /**
     * One failing detail doesn't lose the whole report.
     */
    private static String safe(Source source) {
        try {
            return source.get();
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
