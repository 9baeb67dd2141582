/*
 * Loads, downsamples, recompresses and saves images on Android, along with some path and file
 * helpers. compressImage is the main path: it checks that the file exists and reads only the image
 * bounds to pick a sample size. It then decodes the image, re-encodes it through an in-memory JPEG
 * with compressImageSize, and passes the result to writeFileFromBitmap, which chooses the encoder
 * from the new path's extension. Path parsing relies on the last '/' and '.', and null means not
 * found. A separate route builds a BMP byte image by hand from a Bitmap's pixels.
 */
package com.drabefen.nativeapi.interfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 图片方法类
 */

public class ImageFuntion {
    /**
     * These fields are filled only by getImageSize and keep their previous values until it runs.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;

    /**
     * Builds the 14-byte file header. It holds two fixed bytes, then the size argument
     * little-endian in bytes 2-5 through shifts of 0, 8, 16 and 24, then four zero bytes. Byte 10
     * holds 54, which is 14 plus the 40-byte info header and matches the offset where
     * writeBmpFileFromBitmap places the pixel data.
     */
    private byte[] addBMPImageHeader(int size) {
        byte[] buffer = new byte[14];
        buffer[0] = 66;
        buffer[1] = 77;
        buffer[2] = (byte) (size >> 0);
        buffer[3] = (byte) (size >> 8);
        buffer[4] = (byte) (size >> 16);
        buffer[5] = (byte) (size >> 24);
        buffer[6] = 0;
        buffer[7] = 0;
        buffer[8] = 0;
        buffer[9] = 0;
        buffer[10] = 54;
        buffer[11] = 0;
        buffer[12] = 0;
        buffer[13] = 0;
        return buffer;
    }

    /**
     * Builds the 40-byte info header. Its first byte holds its own length, 40, and width and
     * height follow little-endian in bytes 4-11. The remaining bytes are constants copied as
     * written.
     */
    private byte[] addBMPImageInfosHeader(int nWidth, int nHeight) {
        byte[] buffer = new byte[40];
        buffer[0] = 40;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = (byte) (nWidth >> 0);
        buffer[5] = (byte) (nWidth >> 8);
        buffer[6] = (byte) (nWidth >> 16);
        buffer[7] = (byte) (nWidth >> 24);
        buffer[8] = (byte) (nHeight >> 0);
        buffer[9] = (byte) (nHeight >> 8);
        buffer[10] = (byte) (nHeight >> 16);
        buffer[11] = (byte) (nHeight >> 24);
        buffer[12] = 1;
        buffer[13] = 0;
        buffer[14] = 24;
        buffer[15] = 0;
        buffer[16] = 0;
        buffer[17] = 0;
        buffer[18] = 0;
        buffer[19] = 0;
        buffer[20] = 0;
        buffer[21] = 0;
        buffer[22] = 0;
        buffer[23] = 0;
        buffer[24] = -32;
        buffer[25] = 1;
        buffer[26] = 0;
        buffer[27] = 0;
        buffer[28] = 2;
        buffer[29] = 3;
        buffer[30] = 0;
        buffer[31] = 0;
        buffer[32] = 0;
        buffer[33] = 0;
        buffer[34] = 0;
        buffer[35] = 0;
        buffer[36] = 0;
        buffer[37] = 0;
        buffer[38] = 0;
        buffer[39] = 0;
        return buffer;
    }

    /**
     * Turns each packed colour int from Bitmap.getPixels into 3 bytes: the low byte, then bits
     * 8-15, then bits 16-23, so the top byte is dropped. The outer loop walks the pixel array
     * backwards one width at a time, so with width 4 the first pass copies indices length-4
     * through length-1, left to right.
     */
    private byte[] addBmpRgb888(int[] bmpdata, int nWidth, int nHeight) {
        int nEndPixel = bmpdata.length;
        System.out.println(bmpdata.length);
        int nDataIndex = 0;
        byte[] lineData = new byte[nHeight * nWidth * 3];
        int nStartPixel;
        // rows are written bottom-up, 3 bytes per pixel
        for (int nLine = nEndPixel - 1; nLine >= nWidth; nLine = nStartPixel) {
            nStartPixel = nLine - nWidth;
            for (int i = nStartPixel + 1; i <= nLine; i++) {
                lineData[nDataIndex] = (byte) bmpdata[i];
                int nDataIndex2 = nDataIndex + 1;
                lineData[nDataIndex2] = (byte) (bmpdata[i] >> 8);
                lineData[nDataIndex2 + 1] = (byte) (bmpdata[i] >> 16);
                nDataIndex += 3;
            }
        }
        return lineData;
    }

    /**
     * Returns false for a null bitmap or an empty name or directory. The name is appended straight
     * to the directory, so the directory must end with a separator.
     */
    private boolean writeBmpFileFromBitmap(Bitmap bmp, String sFileName, String sFileDirPath) {
        if (bmp == null || sFileName.isEmpty() || sFileDirPath.isEmpty()) {
            return false;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] data = new int[width * height];
        int bitmapWidth = width;
        int bitmapHeight = height;
        bmp.getPixels(data, 0, width, 0, 0, bitmapWidth, bitmapHeight);
        byte[] bmpdata = addBmpRgb888(data, bitmapWidth, bitmapHeight);
        byte[] fileHead = addBMPImageHeader(bmpdata.length);
        byte[] infoHead = addBMPImageInfosHeader(bitmapWidth, bitmapHeight);
        // The image is laid out as file header at offset 0, info header at 14 and pixel bytes at
        // 54. The copies below rely on these fixed offsets matching the header lengths.
        byte[] imgData = new byte[fileHead.length + infoHead.length + bmpdata.length];
        System.arraycopy(fileHead, 0, imgData, 0, fileHead.length);
        System.arraycopy(infoHead, 0, imgData, 14, infoHead.length);
        System.arraycopy(bmpdata, 0, imgData, 54, bmpdata.length);
        FileOutputStream os = null;
        try {
            // An existing file is overwritten. On an IOException the finally block closes the
            // stream and false is returned.
            os = new FileOutputStream(sFileDirPath + sFileName);
            os.write(imgData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns everything up to and including the last '/', for example '/data/x/a.jpg' gives
     * '/data/x/'. It returns null unless the path contains both a '/' and a '.' anywhere.
     */
    public String getDirPath(String sFullPath) {
        int pos = sFullPath.lastIndexOf("/");
        int posPoint = sFullPath.lastIndexOf(".");
        if (pos != -1 && posPoint != -1) {
            return sFullPath.substring(0, pos + 1);
        }
        return null;
    }

    /**
     * Returns true only after a full write, and every exception is logged and reported as false.
     * The extension is upper-cased with the default locale before matching, so 'photo.Jpeg' takes
     * the JPEG branch.
     */
    private boolean writeFileFromBitmap(String sFullPath, Bitmap image) {
        try {
            if (image == null) {
                Log.v("ImageFuntion", "writeFileFromBitmap image was nil");
                return false;
            } else if (sFullPath.isEmpty()) {
                Log.v("ImageFuntion", "sFullPath.isEmpty");
                return false;
            }
            String sFileName = getFileName(sFullPath);
            String sDirPath = getDirPath(sFullPath);
            String sFileExName = null;
            // getFileName returns null when there is no '/', so bare names are rejected here.
            if (sFileName == null || sFileName.isEmpty() || sDirPath.isEmpty()) {
                Log.v("ImageFuntion", "sFileName.isEmpty() || sDirPath.isEmpty()");
                return false;
            }
            sFileExName = getFileExName(sFileName);
            if (sFileExName != null && !sFileExName.isEmpty()) {
                String sFileExName2 = sFileExName.toUpperCase(Locale.getDefault());
                if (sFileExName2.equals("BMP")) {
                    Log.v("ImageFuntion", "sFileExName.equals( sBmp )");
                    // Anything already at the target, file or directory, is deleted first. A
                    // missing target only logs a warning.
                    File delFile = new File(sDirPath, sFileName);
                    deleteFile(delFile);
                    File file = new File(sDirPath, sFileName);
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        // The stream is closed even when compress or flush throws; the exception
                        // then reaches the outer catch, which returns false.
                        fos.close();
                    }
                    return true;
                } else if (sFileExName2.equals("PNG")) {
                    Log.v("ImageFuntion", "sFileExName.equals( sPng )");
                    File delFile2 = new File(sDirPath, sFileName);
                    deleteFile(delFile2);
                    File file2 = new File(sDirPath, sFileName);
                    FileOutputStream fos2 = new FileOutputStream(file2);
                    try {
                        // Android's PNG encoder ignores the quality argument, so this output is
                        // lossless.
                        image.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                        fos2.flush();
                    } finally {
                        fos2.close();
                    }
                    return true;
                } else if (!sFileExName2.equals("JPG") && !sFileExName2.equals("JPEG")) {
                    return false;
                }
                Log.v("ImageFuntion", "sFileExName.equals( sJpg/sJpeg )");
                File delFile3 = new File(sDirPath, sFileName);
                deleteFile(delFile3);
                File file3 = new File(sDirPath, sFileName);
                FileOutputStream fos3 = new FileOutputStream(file3);
                try {
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos3);
                    fos3.flush();
                } finally {
                    fos3.close();
                }
                return true;
            }
            Log.v("ImageFuntion", "sFileExName.isEmpty");
            return false;
        } catch (Exception e) {
            Log.w("ImageFuntion", "writeFileFromBitmap faild");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 1 when the compressed copy was written and -1 on failure. Failures include an empty
     * path, a missing file, a path with no '.', a failed decode or a failed write.
     */
    public int compressImage(String sFullPath, int compressRatio, int maxWidth, int maxHeight) {
        if (sFullPath.isEmpty()) {
            Log.v("ImageFuntion", "sFullPath.isEmpty()");
            return -1;
        } else if (!fileIsExists(sFullPath)) {
            Log.v("ImageFuntion", "sFullPath not have file!");
            return -1;
        } else {
            String sFileExName = getFileExName(sFullPath);
            if (sFileExName == null) {
                Log.v("ImageFuntion", "sFileExName.isEmpty()");
                return -1;
            }
            int nWidth = 0;
            int nHeight = 0;
            // The maximum heap is converted to whole megabytes. Below 64, the sample size is
            // chosen from estimated memory and maxWidth/maxHeight are ignored.
            long maxMemory = Runtime.getRuntime().maxMemory();
            int maxHeapSize = (int) Math.min(maxMemory / 1048576, Integer.MAX_VALUE);
            BitmapFactory.Options opts1 = new BitmapFactory.Options();
            // This first decode fills only outWidth and outHeight and allocates no pixels.
            opts1.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sFullPath, opts1);
            if (maxHeapSize < 64) {
                // small heap: downsample by total pixel memory
                nWidth = opts1.outWidth;
                nHeight = opts1.outHeight;
                // The estimated ARGB size in KB is divided by 256 KB blocks, and its square root
                // becomes the sample size, because sampling shrinks both sides. For example,
                // 4000x3000 gives 46875 KB, 183 blocks and a square root of 13.5, so inSampleSize
                // is 13.
                int itotal_pixel = ((nWidth * nHeight) * 4) / 1024;
                int i_pre_scale = itotal_pixel / 256;
                if (i_pre_scale > 1) {
                    opts1.inSampleSize = (int) Math.sqrt(i_pre_scale);
                } else {
                    opts1.inSampleSize = 1;
                }
            } else if (opts1.outWidth > maxWidth || opts1.outHeight > maxHeight) {
                // Uses the larger of the integer quotients of size over limit. For example,
                // 4000x3000 with limits 1280x720 gives 3 and 4, so 4. Both limits must be
                // positive, or this division throws an ArithmeticException that is not caught
                // here.
                nWidth = opts1.outWidth / maxWidth;
                nHeight = opts1.outHeight / maxHeight;
                int scale_be = nWidth <= nHeight ? nHeight : nWidth;
                opts1.inSampleSize = scale_be;
            } else {
                opts1.inSampleSize = 1;
            }
            // The second decode allocates pixels at the chosen sample size.
            opts1.inJustDecodeBounds = false;
            Bitmap image2 = BitmapFactory.decodeFile(sFullPath, opts1);
            if (image2 == null) {
                Log.v("ImageFuntion", "BitmapFactory.decodeFile2 was null!");
                return -1;
            }
            Bitmap imageCompressed = compressImageSize(image2, 100);
            int pos = sFullPath.lastIndexOf("/") + 1;
            String sDirPath = sFullPath.substring(0, pos);
            String sFileName = sFullPath.substring(pos);
            // The copy goes beside the source with 'compress' prefixed to the file name, so
            // '/data/x/a.png' becomes '/data/x/compressa.png'. writeFileFromBitmap then encodes by
            // that extension and replaces any earlier copy.
            String sNewFullPath = sDirPath + "compress" + sFileName;
            if (writeFileFromBitmap(sNewFullPath, imageCompressed)) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Quality is (maxKB / current KB) * 100 in integer arithmetic, clamped to 30..100. A 4000 KB
     * bitmap gives 100/4000 = 0, so 30; a 50 KB one gives 200, so 100; under 1 KB gives 100.
     * getByteCount is the in-memory pixel size, not the file size. The JPEG bytes are decoded
     * back, so the result keeps its dimensions but carries JPEG loss.
     */
    private Bitmap compressImageSize(Bitmap image, int maxKB) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int nCurKB = image.getByteCount() / 1024;
        int options = nCurKB > 0 ? (maxKB / nCurKB) * 100 : 100;
        if (options < 30) {
            options = 30;
        } else if (options > 100) {
            options = 100;
        }
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

    /**
     * Deletes a file, or a directory after recursively deleting its children, since File.delete
     * removes only empty directories. A missing path only logs a warning.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    deleteFile(listFiles[i]);
                }
            }
            file.delete();
            return;
        }
        Log.w("ImageFuntion", "detelefile:file not exist！");
    }

    /**
     * Returns the text after the last '.', or null when there is none. 'a/b.tar.gz' gives 'gz',
     * and a trailing '.' gives an empty string.
     */
    public static String getFileExName(String sFullPath) {
        int posFileName = sFullPath.lastIndexOf(".");
        if (posFileName != -1) {
            return sFullPath.substring(posFileName + 1, sFullPath.length());
        }
        return null;
    }

    /**
     * Returns the text after the last '/', or null when there is none. A bare 'a.jpg' yields null,
     * and a path ending in '/' yields an empty string.
     */
    public static String getFileName(String sFullPath) {
        int pos = sFullPath.lastIndexOf("/");
        if (pos != -1) {
            return sFullPath.substring(pos + 1, sFullPath.length());
        }
        return null;
    }

    /**
     * Returns false for a missing file or any exception. For an existing file the size is also
     * logged, which opens and closes the file once.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
            Log.w("ImageFuntion", "fileIsExists and size :" + getFileSize(f));
            return true;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * The size comes from FileInputStream.available, and errors are printed and leave 0. For a
     * missing path an empty file is created and 0 returned, though fileIsExists calls this only
     * after exists() is true.
     */
    private long getFileSize(File f) throws IOException {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                size = fis.available();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            f.createNewFile();
        }
        return size;
    }

    /**
     * Decodes bounds only, so nothing is allocated, and writes the results to imageWidth and
     * imageHeight instead of returning them.
     */
    public void getImageSize(String imagePath) {
        Log.w("imagefuntion-", "ImagePath=" + imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        this.imageWidth = options.outWidth;
        this.imageHeight = options.outHeight;
    }
}
