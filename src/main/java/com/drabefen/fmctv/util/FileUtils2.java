package com.drabefen.fmctv.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils2 {
    public final static String externalStorageDir = Environment.getExternalStorageDirectory().getPath() + File.separator;
    public final static String soundMeterDir = externalStorageDir + "SoundMeter" + File.separator;

    static {
        // 创建目录
        File dir = new File(externalStorageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(soundMeterDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    /**
     * Copies a file to a directory preserving the file date.
     * <p>
     * This method copies the contents of the specified source file
     * to a file of the same name in the specified destination directory.
     * If the destination file exists, then this method will overwrite it.
     * <p>
     * <strong>Note:</strong> This method tries to preserve the file's last
     * modified date/times using {@link File#setLastModified(long)}, however
     * it is not guaranteed that the operation will succeed.
     * If the modification operation fails, no indication is provided.
     *
     * @param srcFile  an existing file to copy, must not be {@code null}
     * @param destFile the directory to place the copy in, must not be {@code null}
     * @throws NullPointerException if source or destination is {@code null}
     * @throws IOException          if source or destination is invalid
     * @throws IOException          if an IO error occurs during copying
     */
    public static void copyFileToDirectory(final File srcFile, final File destFile)
            throws IOException {
        copyFileToDirectory(srcFile, destFile, true);
    }

    /**
     * Copies a file to a directory optionally preserving the file date.
     * <p>
     * This method copies the contents of the specified source file
     * to a file of the same name in the specified destination directory.
     * The destination directory is created if it does not exist.
     * If the destination file exists, then this method will overwrite it.
     * <p>
     * <strong>Note:</strong> Setting <code>preserveFileDate</code> to
     * {@code true} tries to preserve the file's last modified
     * date/times using {@link File#setLastModified(long)}, however it is
     * not guaranteed that the operation will succeed.
     * If the modification operation fails, no indication is provided.
     *
     * @param srcFile          an existing file to copy, must not be {@code null}
     * @param destDir          the directory to place the copy in, must not be {@code null}
     * @param preserveFileDate true if the file date of the copy
     *                         should be the same as the original
     * @throws NullPointerException if source or destination is {@code null}
     * @throws IOException          if source or destination is invalid
     * @throws IOException          if an IO error occurs during copying
     */
    public static void copyFileToDirectory(final File srcFile, final File destDir,
                                           final boolean preserveFileDate) throws IOException {
        if (destDir == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (destDir.exists() && !destDir.isDirectory()) {
            throw new IllegalArgumentException("Destination '" + destDir +
                    "' is not a directory");
        }
        final File destFile = new File(destDir, srcFile.getName());
        copyFile(srcFile, destFile, preserveFileDate);
    }

    /**
     * Validates the given arguments.
     * <ul>
     * <li>Throws a {@code NullPointerException}, if {@code source} is {@code null}</li>
     * <li>Throws a {@code NullPointerException}, if {@code destination} is {@code null}</li>
     * <li>Throws a {@code FileNotFoundException}, if {@code source} does not exist</li>
     * </ul>
     *
     * @param source      the File to copy from, must not be {@code null}
     * @param destination the File to copy to, must not be {@code null}
     * @throws NullPointerException  if any of the given {@link File}s are {@code null}
     * @throws FileNotFoundException if {@code source} does not exist
     */
    private static void checkSourceAndDestination(final File source,
                                                  final File destination) throws FileNotFoundException {
        if (source == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destination == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (source.exists() == false) {
            throw new FileNotFoundException("Source '" + source + "' does not exist");
        }
    }

    public static void copyFile(final File srcFile, final File destFile,
                                final boolean preserveFileDate) throws IOException {
        checkSourceAndDestination(srcFile, destFile);
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }
        final File parentFile = destFile.getParentFile();
        if (parentFile != null) {
            if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                throw new IOException("Destination '" + parentFile + "' directory cannot be created");
            }
        }
        if (destFile.exists() && destFile.canWrite() == false) {
            throw new IOException("Destination '" + destFile + "' exists but is read-only");
        }
        copyStreams(srcFile, destFile, preserveFileDate);
    }

    private static void copyStreams(File fromFile, File toFile, boolean preserveFileDate)
            throws IOException {
        if (toFile.exists() && toFile.isDirectory()) {
            throw new IOException("Destination '" + toFile + "' exists but is a directory");
        }
        try (FileInputStream fis = new FileInputStream(fromFile);
             FileChannel input = fis.getChannel();
             FileOutputStream fos = new FileOutputStream(toFile);
             FileChannel output = fos.getChannel()) {
            long size = input.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                final long remain = size - pos;
                count = remain > (1024 * 1024 * 30) ? (1024 * 1024 * 30) : remain;
                final long bytesCopied = output.transferFrom(input, pos, count);
                if (bytesCopied == 0) { // can happen if the file is truncated after caching the size
                    break; // ensure we don't loop forever
                }
                pos += bytesCopied;
            }
            fos.flush();
            fos.getFD().sync();
        }
        long srcLen = fromFile.length();
        long dstLen = toFile.length();
        if (srcLen != dstLen) {
            throw new IOException("Failed to copy full contents from '" + fromFile + "' to '" + toFile + "' " +
                    "Expected length: " + srcLen + " Actual: " + dstLen);
        }
        if (preserveFileDate) {
            toFile.setLastModified(fromFile.lastModified());
        }
    }


}
