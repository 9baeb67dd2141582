/*
 * Copies files from a set of source paths into a destination root. copyAll first walks every
 * source with collectFiles, which creates the target folders and builds a source-to-destination
 * map. It then copies each mapped file through copyFile and reports each result. An optional
 * PathResolver can override where each entry goes and hears when scanning starts and ends. An
 * optional CopyListener hears the file count, each file's outcome and the end. One file's failure
 * does not stop the rest, but a cancellation aborts the whole run.
 */
package com.drabefen.fmctv.filetransfer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * 文件拷贝
 */
public class FileCopier {

    /** true 强制停止拷贝进程 */
    private boolean copyFile = false;

    public interface CopyListener {

        void onCopyStart(int fileCount);

        void onCopyEnd();

        /**
         * state is 0 when the file copied and 1 when it failed, with t holding the failure; index
         * counts from 1 up to fileCount.
         */
        void onFileCopied(int fileCount, int index, File source, File target,
                int state, Throwable t);
    }

    private CopyListener listener = null;

    public void setListener(CopyListener listener) {
        this.listener = listener;
    }

    public interface PathResolver {

        void onScanStart();

        void onScanEnd();

        /**
         * 获得文件需要保存的路径
         *
         * @param source 当前文件
         * @param rootDir 上一级目录
         */
        File resolve(File source, File rootDir);
    }

    private PathResolver resolver = null;

    /**
     * @param sources 如果是文件夹则只保存文件夹下的文件
     * @param root 保存至哪个根目录
     */
    public boolean copyAll(File[] sources, File root) {
        // Keyed by source, so a file reached twice keeps only its last destination; HashMap
        // iteration means files are copied in no fixed order.
        Map<File, File> copys = new HashMap<>();

        notifyScanStart();
        for (File source : sources) {
            collectFiles(copys, source, root);
        }
        notifyScanEnd();

        final int fileCount = copys.size();
        notifyCopyStart(fileCount);

        int current = 0;
        boolean success = true;
        for (Map.Entry<File, File> copy : copys.entrySet()) {
            ++current;
            File source = copy.getKey();
            File dest = copy.getValue();
            // A failed file sets success to false, but the loop goes on; only cancellation stops
            // it, which skips this file's notice and onCopyEnd.
            Throwable err = copyFile(source, dest);
            if (err instanceof CancellationException) {
                throw ((CancellationException) err);
            }
            success = success && err == null;
            notifyFileCopied(fileCount, current, source, dest, err);
        }
        notifyCopyEnd();
        return success;
    }

    /**
     * 获得文件要保存的路径
     */
    private File resolveTarget(File source, File root) {
        // A null resolver, or a null result from it, leaves the target as the root passed in.
        if (resolver != null) {
            File target = resolver.resolve(source, root);
            if (target != null) return target;
        }
        return root;
    }

    /**
     * 获得需要拷贝的文件
     */
    private void collectFiles(Map<File, File> copys, File source, File root) {
        // With no resolver the target is the root given. A top-level directory therefore maps to
        // root itself, so its children land directly in root: source /a holding x.txt with root /r
        // gives /a/x.txt -> /r/x.txt. A top-level plain file also maps to root itself, so root is
        // used as that file's full destination path.
        File temp = resolveTarget(source, root);
        if (source.isDirectory()) {
            // Folders are created during the scan, so empty source folders still appear in the
            // target.
            if (!temp.exists()) temp.mkdirs();
            File[] files = source.listFiles();
            if (files != null) {
                for (File file : files) {
                    collectFiles(copys, file, new File(temp, file.getName()));
                }
            }
        } else {
            copys.put(source, temp);
        }
    }

    private Throwable copyFile(File source, File dest) {

        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;

        try {

            File targetDir = dest.getParentFile();
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            fileInputStream = new FileInputStream(source);

            fileOutputStream = new FileOutputStream(dest);

            // Reads 2 MiB at a time; the cancel flag is checked once per buffer.
            byte[] buffer = new byte[2 * 1024 * 1024];

            int readLen;
            while ((readLen = fileInputStream.read(buffer)) != -1) {
                if (copyFile) {
                    throw new CancellationException("user cancel in copying...");
                }
                fileOutputStream.write(buffer, 0, readLen);
            }

            // flush and sync push the bytes to the storage device before the file counts as
            // copied.
            fileOutputStream.flush();
            fileOutputStream.getFD().sync();

        } catch (Exception e) {

            e.printStackTrace();
            // Any exception, cancellation included, is returned rather than thrown; a null return
            // means success.
            return e;

        } finally {

            // Both streams are closed whether or not the copy succeeded; a failure to close is
            // only logged.
            closeQuietly(fileInputStream);
            closeQuietly(fileOutputStream);

        }

        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyScanStart() {
        if (resolver != null) {
            resolver.onScanStart();
        }
    }

    private void notifyScanEnd() {
        if(resolver != null) {
            resolver.onScanEnd();
        }
    }

    private void notifyCopyStart(int fileCount) {
        if(listener != null) {
            listener.onCopyStart(fileCount);
        }
    }

    private void notifyCopyEnd() {
        if(listener != null) {
            listener.onCopyEnd();
        }
    }

    private void notifyFileCopied(int fileCount, int current, File source, File dest, Throwable t) {
        if(this.listener != null) {
            int state = t == null ? 0 : 1;
            listener.onFileCopied(fileCount, current, source, dest, state, t);
        }
    }

}
