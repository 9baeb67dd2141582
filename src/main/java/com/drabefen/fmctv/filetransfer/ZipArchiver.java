/*
 * Packs a fixed list of files and folders into one zip file at a given path. ZipBuilder gathers
 * the sources and the output path. zip scans the sources with FileTree, writes every folder entry,
 * then streams each file into its own entry. Along the way it reports totals, entry starts, byte
 * progress, and then completion or an error to an optional ZipListener. An int state tracks the
 * run: 0 new, 1 running, 2 done, 3 failed, and 4 makes every notice except errors throw a
 * CancellationException. Each instance can zip only once.
 */
package com.drabefen.fmctv.filetransfer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipArchiver {
    private final String outputPath;
    private final File[] sources;

    private int state = 0;

    public static class ZipBuilder {
        private String baseName = null;
        private List<File> files = new ArrayList<>();

        public ZipBuilder addFile(File file) {
            if(files.contains(file)) {
                // Files are compared with File.equals, so adding the same path twice throws.
                throw new RuntimeException("file has exit");
            }
            files.add(file);
            return this;
        }

        public ZipBuilder setBaseName(String baseName) {
            // Used as the output file path; if it is left null, zip fails when opening the output
            // and reports the failure through onError.
            this.baseName = baseName;
            return this;
        }

        public ZipArchiver build() {
            return new ZipArchiver(baseName, files.toArray(new File[0]));
        }

    }

    private ZipArchiver(String basePath, File[] sources) {
        this.outputPath = basePath;
        this.sources = sources;
    }

    public interface ZipListener {

        void onTotals(int folderCount, int fileCount, long totalSize);

        void onFileStart(String targetPath);
        void onEntryStart(ZipEntry entry, int index);

        void onError(String targetPath, int state, Exception e);
        void onEntryProgress(ZipEntry entry, long total, long current);

        void onFileDone(String targetPath);
    }

    public static class NoOpZipListener implements ZipListener {
        /**
         * Empty implementations, so a caller can extend this class and override only the callbacks
         * it needs.
         */
        @Override
        public void onTotals(int folderCount, int fileCount, long totalSize) {}

        @Override
        public void onFileStart(String targetPath) {}
        @Override
        public void onEntryStart(ZipEntry entry, int index) {}

        @Override
        public void onError(String targetPath, int state, Exception e) {}
        @Override
        public void onEntryProgress(ZipEntry entry, long total, long current) {}

        @Override
        public void onFileDone(String targetPath) {}
    }

    private int entryIndex = -1;
    private ZipListener listener = null;

    /**
     * 设置状态
     */
    private void setState(int state) {
        // States 2, 3 and 4 are final: an error after cancellation keeps 4, and a later setState
        // cannot undo done or failed.
        if(this.state != 4 && this.state != 3 && this.state != 2) {
            this.state = state;
        }
    }

    private void notifyTotals(int folderCount, int fileCount, long totalSize) {
        checkCancel();
        // Resets the counter so the first entry started gets index 1.
        entryIndex = 0;
        if (listener != null) {
            listener.onTotals(folderCount, fileCount, totalSize);
        }
    }

    private void notifyFileDone(String targetPath) {
        checkCancel();
        setState(2);
        if (listener != null) {
            listener.onFileDone(targetPath);
        }
    }

    private void notifyFileStart(String targetPath) {
        checkCancel();
        setState(1);
        if (listener != null) {
            listener.onFileStart(targetPath);
        }
    }

    private void notifyEntryProgress(ZipEntry entry, long total, long current) {
        checkCancel();
        if(listener != null) {
            listener.onEntryProgress(entry, total, current);
        }
    }

    private void notifyEntryStart(ZipEntry entry) {
        checkCancel();
        entryIndex++;
        if(listener != null) {
            listener.onEntryStart(entry, entryIndex);
        }
    }

    private void notifyError(String targetPath, int state, Exception e) {
        setState(3);
        if (listener != null) {
            listener.onError(targetPath, state, e);
        }
    }

    private void checkCancel() {
        if(state == 4){
            throw new CancellationException("this zipper has cancel");
        }
    }

    public void setListener(ZipListener listener) {
        this.listener = listener;
    }

    public synchronized boolean zip() {
        // Any state other than 0 means this instance already ran or was cancelled; the listener
        // gets onError with that state and a null exception.
        if (state != 0) {
            notifyError(this.outputPath, this.state, null);
            return false;
        }

        FileInputStream in = null;
        ZipOutputStream out = null;

        try {
            notifyFileStart(this.outputPath);

            // rootName "" makes every entry name start with a slash, e.g. /pics/a.jpg.
            FileTree.TreeSnapshot snapshot = new FileTree("", sources).scan();

            FileOutputStream os = new FileOutputStream(this.outputPath);
            out = new ZipOutputStream(os);

            Map<String, String> directoryEntries = snapshot.getDirectoryEntries();
            Map<String, String> fileEntries = snapshot.getFileEntries();

            notifyTotals(directoryEntries.size(), fileEntries.size(), snapshot.getTotalSize());

            // 写入文件夹
            for (Map.Entry<String, String> entry : directoryEntries.entrySet()) {
                // Folder entries have names ending in a slash, carry no data, and are all written
                // before any file entry.
                ZipEntry directory = new ZipEntry(entry.getValue());
                notifyEntryStart(directory);
                out.putNextEntry(directory);
            }

            byte[] buffer = new byte[1024 * 1024];
            // 写入文件
            for (Map.Entry<String, String> entry : fileEntries.entrySet()) {
                ZipEntry file = new ZipEntry(entry.getValue());
                notifyEntryStart(file);
                out.putNextEntry(file);

                File source = new File(entry.getKey());
                in = new FileInputStream(source);

                // 获得文件大小 进度监听器
                long read = 0;
                // total is the file's length at this moment; progress then reports the running
                // byte count after each chunk read, rising to total.
                long total = source.length();
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    read += len;
                    notifyEntryProgress(file, total, read);
                }
                // Each input is closed after its entry, so the finally only has to close the last
                // one when an exception comes mid-file.
                in.close();
            }
            // finish writes the zip's closing directory before success is reported.
            out.finish();
            notifyFileDone(this.outputPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The state passed is the one before this failure, e.g. 1 for an I/O error mid-run or
            // 4 after cancellation; notifyError then moves it to 3 unless it was already final.
            notifyError(this.outputPath, this.state, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public int getState() {
        return state;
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

}
