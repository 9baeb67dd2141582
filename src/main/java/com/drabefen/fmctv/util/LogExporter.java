/*
 * Collects the device's log directories into one zip and copies it to every mounted removable
 * storage volume, reporting outcomes to a single ExportCallback. startExport refuses to start
 * while an export is running, records the callback and the mounted paths in static fields, then
 * builds and starts a ZipArchiver on a pool thread. When zipping finishes, compressListener calls
 * compressAndCopy, which copies the archive to each storage path, deletes the local zip and passes
 * the per-path results to reportStorageResult. Completion, error and cancel outcomes are posted to
 * the main thread, where exportRunning is cleared. isExporting combines that flag, the compressor
 * state and the copier so only one export runs at a time.
 */
package com.drabefen.fmctv.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.filetransfer.FileCopier;
import com.drabefen.fmctv.filetransfer.ZipArchiver;
import com.drabefen.manager.config.DevicePlatform;
import com.drabefen.manager.crash.CrashHandler;
import com.drabefen.manager.crash.CrashLogUpload;
import com.drabefen.manager.model.ThreadPoolManager;
import com.drabefen.manager.util.CommonConstants;
import com.drabefen.manager.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;

public class LogExporter {
    /**
     * Supplies the 14-digit stamp, from year down to second, in each copy's file name, so exports
     * made in different seconds do not overwrite each other.
     */
    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    /**
     * These zero-length arrays are passed to toArray only to fix the element type of the returned
     * array.
     */
    private final static File[] EMPTY_FILES = new File[0];
    private final static String[] EMPTY_STRINGS = new String[0];
    private final static Boolean[] EMPTY_BOOLEANS = new Boolean[0];
    private static ZipArchiver currentCompressor;
    /**
     * A temporary archive on primary external storage, deleted after copying or when zipping
     * fails.
     */
    private static String logZipPath = Environment.getExternalStorageDirectory() + "/HSTLog.zip";
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each startExport call; outcomes go to whichever callback was registered most
     * recently.
     */
    private static ExportCallback callback;
    private static FileCopier fileZipper;
    /**
     * Mounted roots found by the last startExport; the copy loop and the result report both follow
     * this list's order.
     */
    private static List<String> storagePaths;
    private static volatile boolean exportRunning;

    private static final ZipArchiver.ZipListener compressListener = new ZipArchiver.NoOpZipListener() {
        // Holds directories plus files as reported by onTotals and serves as the denominator for
        // entry progress.
        private long entryCount = 0;

        @Override
        public void onTotals(int dirs, int files, long size) {
            Logger.info("USBExportLogHelper", "开始压缩, 文件夹：" + dirs + ", files: " + files + ", 总大小：" + size);
            entryCount = dirs + files;
        }

        @Override
        public void onFileStart(String srcFile) {
            Logger.info("USBExportLogHelper", "启动压缩, 计算压缩信息...");
        }

        @Override
        public void onError(String srcFile, int what, Exception ex) {
            Logger.error("USBExportLogHelper", "压缩错误: ", ex);
            // Removes the partial archive and clears the compressor so isExporting stops seeing
            // it; a CancellationException is reported as a cancel and any other failure as code 6.
            deleteQuietly(new File(srcFile));
            setCompressor(null);
            if (ex instanceof CancellationException) {
                notifyExportCancel(srcFile);
            } else {
                notifyExportError(6);
            }
        }

        @Override
        public void onEntryStart(ZipEntry ze, int index) {
            // Example: 3 directories and 7 files give entryCount 10, so entry index 4 logs 40.00%;
            // the zero check avoids a division before onTotals has run.
            float progress = (entryCount == 0) ? 0 : (index * 100f / entryCount);
            Logger.debug("USBExportLogHelper", String.format(Locale.US, "压缩进度:%.2f%%", progress));
        }

        @Override
        public void onFileDone(String srcFile) {
            Logger.info("USBExportLogHelper", "压缩完成：" + srcFile);
            // The compressor is cleared before copying begins; the fileZipper set inside
            // compressAndCopy then keeps isExporting true during the copy.
            setCompressor(null);
            compressAndCopy(srcFile);
        }
    };

    private static void compressAndCopy(String zipFile) {
        File sourceFile = new File(zipFile);
        // Covers the archive disappearing between zipping and copying, which reuses code 6 like a
        // compression failure.
        if (!sourceFile.exists()) {
            // 日志文件不存在
            notifyExportError(6);
            return;
        }
        fileZipper = new FileCopier();
        fileZipper.setListener(zipProgressListener);
        String storageFileName = "HST_TVLOG" + timeFormat.format(System.currentTimeMillis()) + ".zip";
        List<Boolean> copyResult = new ArrayList<>();
        List<File> sources = new ArrayList<>();
        sources.add(sourceFile);
        boolean isCopyToExtraStorage = false;
        for (String storagePath : storagePaths) {
            String storageTarget = storagePath + File.separator + storageFileName;
            // A plain copy into the storage directory is tried on each path until one succeeds;
            // later paths then get only the timestamped copy.
            if (!isCopyToExtraStorage) {
                isCopyToExtraStorage = copyLogToStorage(sourceFile, storagePath);
            }
            try {
                // Each storage path appends exactly one result in list order, so results[i] lines
                // up with path i when reportStorageResult pairs them.
                copyResult.add(fileZipper.copyAll(sources.toArray(EMPTY_FILES), new File(storageTarget)));
            } catch (CancellationException e) {
                e.printStackTrace();
                fileZipper = null;
                deleteQuietly(sourceFile);
                notifyExportCancel(zipFile);
                return;
            }
        }
        // Clearing fileZipper is what lets isExporting turn false once the main-thread
        // notification also resets exportRunning.
        fileZipper = null;
        deleteQuietly(sourceFile);
        Boolean[] results = copyResult.toArray(EMPTY_BOOLEANS);
        reportStorageResult(storagePaths.toArray(EMPTY_STRINGS), results);
    }

    private static List<String> getMountedStoragePaths(Context context) {
        String[] sdPaths = FileUtils.getExtSDCardPath(context);
        if (sdPaths == null || sdPaths.length <= 0) {
            Logger.warn("USBExportLogHelper", "Failed to get the storage path");
            return null;
        }
        List<String> mountedPaths = new ArrayList<>(sdPaths.length);
        for (String path : sdPaths) {
            // The built-in emulated storage path is skipped, so only other mounted volumes count;
            // if none qualify, the empty list is treated by startExport the same as null.
            if (!"/storage/emulated/0".equals(path) && FileUtils.checkMounted(context, path)) {
                mountedPaths.add(path);
            }
        }
        return mountedPaths;
    }

    private static void notifyExportError(final int code) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared on the main thread just before the callback, so it
                    // already reads false inside the callback.
                    exportRunning = false;
                    callback.onExportError(code);
                }
            });
        }
    }

    private static void notifyExportCompleted(final String[] paths, final Boolean[] result) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    exportRunning = false;
                    callback.onExportCompleted(paths, result);
                }
            });
        }
    }

    private static void notifyExportCancel(String srcFile) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    exportRunning = false;
                    callback.onExportCancel();
                }
            });
        }
    }

    private static boolean copyLogToStorage(File logFile, String storagePath) {
        try {
            // 程序退出时删除同名文件
            File existedZipFile = new File(storagePath, logFile.getName());
            // Schedules removal, at VM exit, of the file in the storage directory that has the
            // log's name; any exception during the copy makes this return false instead of
            // propagating.
            existedZipFile.deleteOnExit();
            // 复制日志文件到存储目录
            FileUtils2.copyFileToDirectory(logFile, new File(storagePath));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void reportStorageResult(String[] paths, Boolean[] results) {
        int reason;
        for (int i = 0; i < results.length; i++) {
            // Unboxes each result; only the first failed path is reported, with a reason taken
            // from that path's state, and any later paths are not examined.
            boolean success = results[i];
            if (!success) {
                String storagePath = paths[i];
                if (!FileUtils.checkMounted(HstApplication.getContext(), storagePath)) {
                    // U盘未挂载
                    reason = 1;
                } else {
                    long availableSize = FileUtils.getBlockAvailableSize(storagePath);
                    long totalSize = FileUtils.getBlockTotalSize(storagePath);
                    // 当前可用空间小于5% 判定为空间不足
                    if (totalSize > 0 && (availableSize * 1f) / totalSize < 0.05) {
                        reason = 5;
                    } else {
                        reason = 4;
                    }
                }
                notifyExportError(reason);
                return;
            }
        }
        // Reached only when every copy succeeded, so the callback receives the paths together with
        // all-true results.
        notifyExportCompleted(paths, results);
    }

    private static void deleteQuietly(File path) {
        try {
            // Deletion errors are printed and swallowed so that cleanup never stops the reporting
            // that follows.
            FileUtils.deleteDir(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static FileCopier.CopyListener zipProgressListener = new FileCopier.CopyListener() {
        @Override
        public void onCopyStart(int size) {
            Logger.debug("USBExportLogHelper", "copy start");
        }

        @Override
        public void onFileCopied(int size, int done, File src, File target, int result, Throwable error) {
            // Example: done 1 of size 2 logs 50.0%; this listener only logs and has no effect on
            // the export result.
            final float fProgress = done * 100f / size;
            Logger.debug("USBExportLogHelper", "copy progress = " + fProgress + "%, what =" + result);
        }

        @Override
        public void onCopyEnd() {
            Logger.debug("USBExportLogHelper", "copy end");
        }
    };

    public static synchronized void startExport(Context context, ExportCallback callback) {
        // Both early refusals call the callback directly on the caller's thread, whereas later
        // outcomes are posted to the main thread.
        if (isExporting()) {
            // 正在导出
            callback.onExportError(-1);
            return;
        }
        // The callback is stored before the storage check, so a call refused for lack of storage
        // still replaces the previous callback.
        LogExporter.callback = callback;
        storagePaths = getMountedStoragePaths(context);
        if (storagePaths == null || storagePaths.size() <= 0) {
            // 未识别到U盘
            callback.onExportError(2);
            return;
        }
        callback.onExportStart();
        // log文件生成后再复制到u盘中
        exportRunning = true;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ZipArchiver.ZipBuilder zipBuilder = new ZipArchiver.ZipBuilder().setBaseName(logZipPath);
                // crash log
                File crashLog = new File(CrashHandler.HSTLOG_CRASH_DIR);
                // Each standard log directory is added only if it exists, so a missing one makes
                // the archive smaller instead of failing the export.
                if (crashLog.exists()) {
                    zipBuilder.addFile(crashLog);
                }
                // platform
                File platformLog = new File(CrashLogUpload.PLATFORM_FRONT_DIR);
                if (platformLog.exists()) {
                    zipBuilder.addFile(platformLog);
                }
                // hstlog
                File hstLog = new File(CommonConstants.getDeviceLogDir());
                if (hstLog.exists()) {
                    zipBuilder.addFile(hstLog);
                }
                // avcore log
                File avcoreLog = new File(CommonConstants.HSTAvcoreLog);
                if (avcoreLog.exists()) {
                    zipBuilder.addFile(avcoreLog);
                }
                // On the A3 platform three system paths are added without the existence check used
                // for the directories above.
                if ("A3".equalsIgnoreCase(DevicePlatform.getPlatformName())) {
                    File dropboxLog = new File("/data/system/dropbox");
                    File tombstonesLog = new File("/data/tombstones");
                    File kernelLog = new File("/sys/fs/pstore");
                    zipBuilder.addFile(dropboxLog).addFile(tombstonesLog).addFile(kernelLog);
                }
                // android log
                File androidLog = new File(CrashHandler.ANDROID_DEVICE_LOG);
                // The dumped Android log is scheduled for removal at VM exit and is added only
                // when printLog2File reports success.
                androidLog.deleteOnExit();
                if (CrashLogUpload.printLog2File(context, androidLog)) {
                    zipBuilder.addFile(androidLog);
                }
                currentCompressor = zipBuilder.build();
                currentCompressor.setListener(compressListener);
                // Later progress arrives through compressListener, and the copy step starts from
                // its onFileDone.
                currentCompressor.zip();
            }
        });
    }

    private static synchronized boolean isExporting() {
        // 压缩状态为1时视为正在导出
        return exportRunning || (currentCompressor != null && currentCompressor.getState() == 1) || fileZipper != null;
    }

    /**
     * Synchronized on the class like isExporting, so clearing the compressor from listener
     * callbacks does not interleave with that check.
     */
    private synchronized static void setCompressor(ZipArchiver zipper) {
        currentCompressor = zipper;
    }

    public interface ExportCallback {
        void onExportStart();

        /**
         * Codes used here: -1 already exporting, 2 no removable storage, 1 storage not mounted, 5
         * under 5% free space, 4 copy failed otherwise, 6 archive failed or missing.
         */
        void onExportError(int errCode);

        /**
         * storagePath and savedLogZip are parallel arrays: savedLogZip[i] is the copy result for
         * storagePath[i].
         */
        void onExportCompleted(String[] storagePath, Boolean[] savedLogZip);

        void onExportCancel();
    }
}
