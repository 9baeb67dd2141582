package com.drabefen.nativeapi.interfaces;

/**
 * Progress of a file sent with RemoteFileConvert.convert. May be called on any thread.
 */
public interface RemoteFileConvertNotify {

    /**
     * status: see FileConvertInfo.UploadState.
     */
    void onFileUploadState(long fileId, long totalSize, long uploadSize, int status);

    /**
     * state: see FileConvertInfo.ConvertState; queueFiles is the number of files ahead.
     */
    void onFileConvertState(long fileId, String id, int state, int queueFiles, long remainTime);

    /**
     * The converted document is saved in the room's file list under guid; errCode 0 is success.
     */
    void onFileSaveState(long fileId, String guid, long errCode);
}
