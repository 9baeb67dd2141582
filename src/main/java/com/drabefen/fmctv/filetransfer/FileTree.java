/*
 * Walks a set of root files and folders and records, for each entry, its absolute path mapped to a
 * slash-separated path under rootName. It also sums the byte size of all plain files. scan returns
 * the two maps and the total as a TreeSnapshot.
 */
package com.drabefen.fmctv.filetransfer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class FileTree {

    private final File[] roots;
    private final String rootName;

    FileTree(String rootName, File[] roots) {
        this.rootName = rootName;
        this.roots = roots;
    }

    /**
     * 遍历指定的文件夹
     */
    public TreeSnapshot scan() {
        Map<String, String> directories = new HashMap<>();
        Map<String, String> files = new HashMap<>();
        long total = 0;
        // Null roots give an empty snapshot with size 0.
        if (roots != null) {
            for (File root : roots) {
                total += collectEntries(directories, files, root, rootName);
            }
        }
        return new TreeSnapshot(directories, files, total);
    }

    private long collectEntries(Map<String, String> directories,
            Map<String, String> files, File file,
            String root) {
        // Example with rootName "": folder /data/pics holding a.jpg gives directories {/data/pics
        // -> /pics/} and files {/data/pics/a.jpg -> /pics/a.jpg}; folder paths end in a slash.
        String to = root + "/" + file.getName();
        if (file.isDirectory()) {
            directories.put(file.getAbsolutePath(), to + "/");
            File[] children = file.listFiles();
            // A folder adds no size of its own; its total is the sum of the file lengths beneath
            // it, and a folder whose listing is null counts 0.
            long total = 0;
            if (children != null) {
                for (File temp : children) {
                    total += collectEntries(directories, files, temp, to);
                }
            }
            return total;
        } else {
            files.put(file.getAbsolutePath(), to);
            return file.length();
        }
    }

    public static class TreeSnapshot {

        /**
         * Both maps are stored and returned as the same objects passed in, keyed by absolute path.
         */
        private final Map<String, String> directoryEntries;
        private final Map<String, String> fileEntries;

        private final long totalSize;

        public TreeSnapshot(Map<String, String> directoryEntries,
                Map<String, String> fileEntries, long total) {
            this.directoryEntries = directoryEntries;
            this.fileEntries = fileEntries;
            this.totalSize = total;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public Map<String, String> getDirectoryEntries() {
            return directoryEntries;
        }

        public Map<String, String> getFileEntries() {
            return fileEntries;
        }
    }

}
