/*
 * Shares a local file into the meeting. Pictures open straight on the whiteboard; other files go
 * to RemoteFileConvert for upload and conversion, and its notifications return to this singleton
 * through RemoteFileConvertNotify. fileId holds the current job and is 0 when idle, so it both
 * blocks a second start and marks what cancel may abort. UploadHandler keeps one 30-second
 * watchdog message pending and re-arms it on each notification; if the next notification never
 * comes, the watchdog fails and cancels the job. Progress and results go to one
 * UploadStateListener, and each kind of failure is retried twice before the job is dropped.
 */
package com.drabefen.manager.model;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.drabefen.log.Logger;
import com.drabefen.manager.share.DocManager;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.WhiteBoardManager;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.util.FileShareUtils;
import com.drabefen.manager.util.UiHelper;
import com.drabefen.nativeapi.adaptor.FileConvertInfo;
import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.interfaces.RemoteFileConvert;
import com.drabefen.nativeapi.interfaces.RemoteFileConvertNotify;

import java.io.File;

public class UploadFileModel implements RemoteFileConvertNotify {
    private static final String TAG = "UploadFileModel";

    private static UploadFileModel instance = null;
    private RemoteFileConvert remoteFileConvert;
    private UploadStateListener uploadStateListener;

    private long fileId = 0;
    //文件过大，无法上传
    private long overLengthFileId = 0;
    /**
     * Failure counts for the current job; cancel() sets both back to 0.
     */
    private int uploadFailTime = 0;
    private int convertFailTime = 0;
    /**
     * True from a successful start until the first sendOvertimeMsg, which then keeps the pending
     * NOTIFY_START_UPLOAD message instead of clearing it.
     */
    private boolean startUpload = false;

    private String curFileName = "";
    private String filePath = "";

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * builds the object, which is the first caller of getInstance.
     */
    private UploadHandler uploadHandler = new UploadHandler();

    public static UploadFileModel getInstance() {
        if (instance == null) {
            instance = new UploadFileModel();
        }
        return instance;
    }

    /**
     * Drops the listener and the shared reference, so a later getInstance builds a new object with
     * its own RemoteFileConvert.
     */
    public static void releaseObj() {
        if (instance != null) {
            instance.uploadStateListener = null;
            instance = null;
        }
    }

    private UploadFileModel() {
        remoteFileConvert = new RemoteFileConvert();
        create();
    }

    /**
     * In CULTIVATE_LAYOUT the data area is set as the layout and then made full screen; in any
     * other layout, full screen is left first and the normal layout is then restored.
     */
    private void broadcastLayoutContainData() {
        if (MeetingModel.getInstance().getLayoutType() == MeetingModel.LayoutType.CULTIVATE_LAYOUT) {
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
        } else {
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
        }
    }

    /**
     * 取消上传，播文档，播图片都走这里
     */
    private void cancel() {
        // Resets the job and removes every pending watchdog or start message, then rebroadcasts
        // the layout; off the UI thread, the broadcast is posted to uploadHandler.
        fileId = 0;
        uploadFailTime = 0;
        convertFailTime = 0;
        uploadHandler.removeCallbacksAndMessages(null);
        if (UiHelper.isUiThread()) {
            broadcastLayoutContainData();
        } else {
            uploadHandler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastLayoutContainData();
                }
            });
        }
    }

    private void create() {
        remoteFileConvert.init(this);
    }

    private void openFail(boolean afterConvert) {
        if (uploadStateListener != null) {
            uploadStateListener.openFail(afterConvert);
        }
        // cancel(false) does nothing when fileId is already 0, so only a job still in progress
        // gets reset.
        cancel(false);
    }

    private void sendOvertimeMsg(int what) {
        // Example: start sets startUpload and queues NOTIFY_START_UPLOAD for 100 ms later. An
        // upload notice arriving at 50 ms clears the flag and leaves that message queued. When
        // NOTIFY_START_UPLOAD then calls here, all messages are cleared, so only one watchdog
        // stays pending.
        if (startUpload) {
            startUpload = false;
        } else {
            uploadHandler.removeCallbacksAndMessages(null);
        }
        long delayTime = 30 * 1000;
        uploadHandler.sendEmptyMessageDelayed(what, delayTime);
    }

    private void startSharePicture(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image dimensions from the file, without allocating pixels, for openWb.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        WhiteBoardModel.getInstance().openWb(filePath, options.outWidth, options.outHeight);
        broadcastLayoutContainData();
    }

    private void updateOrConvertFail(boolean isUpload) {
        int failTime;
        if (isUpload) {
            failTime = ++uploadFailTime;
        } else {
            failTime = ++convertFailTime;
        }
        // The counter is raised before the check, so failures 1 and 2 restart the whole upload and
        // conversion of filePath, and failure 3 resets the job without telling the server.
        // Example: two upload failures followed by one conversion failure leave the counts at 2
        // and 1, so every one of them retries.
        if (failTime < 3) {
            fileId = remoteFileConvert.convert(DocManager.getRootDirGuid(), filePath, true, "jpg", 320);
            // If the retry cannot be started, it is reported as an upload failure and the job is
            // reset.
            if (fileId == 0) {
                if (uploadStateListener != null) {
                    uploadStateListener.uploadFail(false, 0);
                }
                cancel();
            }
        } else {
            cancel(false);
        }
    }

    /**
     * No-op when idle; with notifyServer set, the conversion side is told to stop the job before
     * local state is reset.
     */
    public void cancel(boolean notifyServer) {
        if (fileId != 0) {
            //取消上传，发取消转换的消息过去
            if (notifyServer) {
                remoteFileConvert.cancel(fileId);
            }
            cancel();
        }
    }

    public void destroy() {
        // The server is asked to cancel only when a job is running; release then frees the
        // converter.
        boolean isConvert = (fileId != 0);
        cancel(isConvert);
        remoteFileConvert.release();
    }

    public int getConvertFailTime() {
        return convertFailTime;
    }

    public String getCurFileName() {
        return curFileName;
    }

    public long getFileId() {
        return fileId;
    }

    public int getUploadFailTime() {
        return uploadFailTime;
    }

    /**
     * 是否有播文档正在转换，文档上传中，文档转换中
     */
    public boolean isStart() {
        return fileId != 0;
    }

    @Override
    public void onFileConvertState(long fileId, String id, int convertState, int queueFiles, long remainTime) {
        Logger.info(TAG, "Convert fileId: " + fileId + ", state: " + convertState +
                ", queueFiles: " + queueFiles + ", remainTime: " + remainTime);
        // Without a listener the notice is only logged and the watchdog is not re-armed. Otherwise
        // the state is mapped: waiting reports the queue length, converting reports the file name,
        // failed triggers a retry, and canceled ends the job.
        if (uploadStateListener == null) {
            return;
        }
        sendOvertimeMsg(UploadHandler.NOTIFY_CONVERT_OVERTIME);
        if (convertState == FileConvertInfo.ConvertState.CONVERT_STATE_WAITNG.getValue()) {
            uploadStateListener.updateQueueInfo(queueFiles);
        } else if (convertState == FileConvertInfo.ConvertState.CONVERT_STATE_CONVERTING.getValue()) {
            uploadStateListener.updateConvertInfo(curFileName);
        } else if (convertState == FileConvertInfo.ConvertState.CONVERT_STATE_FAILED.getValue()) {
            updateOrConvertFail(false);
            uploadStateListener.convertFail(true);
        } else if (convertState == FileConvertInfo.ConvertState.CONVERT_STATE_CANCELED.getValue()) {
            // The conversion side already canceled, so the job is reset without sending a cancel
            // back.
            uploadStateListener.convertFail(false);
            cancel(false);
        }
    }

    @Override
    public void onFileSaveState(long fileId, String id, long errCode) {
        Logger.info(TAG, "SaveState, fileId : " + fileId + ", id : " + id + ", result : " + errCode);
        // A save result ends the wait, so all watchdog messages are removed before errCode is
        // checked; 0 means success.
        uploadHandler.removeCallbacksAndMessages(null);
        boolean convertSuccess = (errCode == 0);
        if (convertSuccess) {
            // When the whiteboard has no room, the document is not opened and openFail(true)
            // reports it.
            if (!WhiteBoardManager.isFull()) {
                // Finds the saved document in the root directory list by its guid and opens only
                // the first match.
                for (FileListItem fileListItem : DocManager.getCurDocList(DocManager.getRootDirGuid())) {
                    if (id.equals(fileListItem.guidFile)) {
                        // Opening runs on uploadHandler's thread; a negative id goes through
                        // openFail, which resets the job, and the last line leaves fileId at 0 in
                        // either case.
                        uploadHandler.post(() -> {
                            long itemId = WhiteBoardModel.getInstance().openWb(fileListItem);
                            ShareBeanManager.setShowById(itemId);
                            broadcastLayoutContainData();
                            if (itemId < 0) {
                                openFail(false);
                            }
                            getInstance().fileId = 0;
                        });
                        break;
                    }
                }
            } else {
                openFail(true);
            }
        } else {
            openFail(false);
        }
    }

    @Override
    public void onFileUploadState(long fileId, long totalSize, long uploadSize, int uploadStatus) {
        Logger.info(TAG, "Upload fileId: " + fileId + ", totalBytes: " + totalSize +
                ", UploadedBytes: " + uploadSize + ", state: " + uploadStatus);
        if (uploadStateListener == null) {
            return;
        }
        // Same listener check and watchdog re-arm as onFileConvertState, here using the upload
        // watchdog.
        sendOvertimeMsg(UploadHandler.NOTIFY_UPDATE_OVERTIME);
        // The unknown state counts as an upload failure: a retry starts, and then the listener
        // gets the failure and the latest byte counts.
        if (uploadStatus == FileConvertInfo.UploadState.UPLOAD_STATE_UNKNOWN.getValue()) {
            updateOrConvertFail(true);
            uploadStateListener.uploadFail(true, uploadStatus);
            uploadStateListener.updateUploadInfo(totalSize, uploadSize);
        } else if (uploadStatus == FileConvertInfo.UploadState.UPLOAD_STATE_UPLOADING.getValue()) {
            uploadStateListener.updateUploadInfo(totalSize, uploadSize);
        } else {
            // Status 5 does not end the job here; its id is kept in overLengthFileId for
            // NOTIFY_START_UPLOAD to detect. Every other status is reported through uploadFail and
            // resets the job.
            if (uploadStatus == 5) {
                overLengthFileId = fileId;
            } else {
                uploadStateListener.uploadFail(false, uploadStatus);
                cancel(false);
            }
        }
    }

    public void setUploadStateListener(UploadStateListener uploadStateListener) {
        this.uploadStateListener = uploadStateListener;
    }

    public void start(File file) {
        // A missing file is ignored without any callback.
        if (!file.exists()) {
            return;
        }
        // Supported picture names skip conversion and open at once, even while a job is running.
        if (FileShareUtils.isSupportFormatByFileName(file.getName())) {
            startSharePicture(file.getAbsolutePath());
            return;
        }
        // Only one conversion job runs at a time, so a start while fileId is set is ignored.
        if (fileId != 0) {
            return;
        }

        filePath = file.getAbsolutePath();
        fileId = remoteFileConvert.convert(DocManager.getRootDirGuid(), filePath, true, "jpg", 320);
        Logger.info(TAG, "start upload fileId : " + fileId + ", filePath: " + filePath + ", length:" + filePath.length());
        // A return of 0 means no job was created, so nothing is armed and the state stays idle.
        if (fileId == 0) {
            if (uploadStateListener != null) {
                uploadStateListener.uploadFail(false, 0);
            }
            return;
        }
        startUpload = true;
        curFileName = file.getName();
        uploadHandler.sendEmptyMessageDelayed(UploadHandler.NOTIFY_START_UPLOAD, 100);
    }

    private static class UploadHandler extends Handler {
        static final int NOTIFY_UPDATE_OVERTIME = 1;
        static final int NOTIFY_CONVERT_OVERTIME = 2;
        static final int NOTIFY_START_UPLOAD = 3;

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "UploadHandler msg : " + msg.what);
            // The handler class is static, so it reaches the model through getInstance; every
            // message is dropped while no listener is set.
            UploadFileModel model = UploadFileModel.getInstance();
            if (model.uploadStateListener == null) {
                return;
            }
            switch (msg.what) {
                case NOTIFY_START_UPLOAD:
                    // True when status 5 arrived for this job before this message ran: both ids
                    // are zeroed and the failure is reported with 5, without a server cancel.
                    if (model.overLengthFileId == model.fileId) {
                        removeCallbacksAndMessages(null);
                        model.fileId = model.overLengthFileId = 0;
                        model.uploadStateListener.uploadFail(false, 5);
                        break;
                    }
                    model.sendOvertimeMsg(UploadHandler.NOTIFY_UPDATE_OVERTIME);
                    model.broadcastLayoutContainData();
                    // A total of -1 with 0 progress is the first progress report, sent as
                    // uploading begins.
                    model.uploadStateListener.updateUploadInfo((long) -1, 0);
                    break;
                case NOTIFY_UPDATE_OVERTIME:
                    // 30 seconds passed with no upload notification, so the failure is reported
                    // and the job is canceled on both sides.
                    model.uploadStateListener.uploadFail(false, 0);
                    model.cancel(true);
                    break;
                case NOTIFY_CONVERT_OVERTIME:
                    model.uploadStateListener.convertFail(false);
                    model.cancel(true);
                    break;
            }
        }
    }


    public interface UploadStateListener {
        /**
         * 打开播文档或者播图片失败
         */
        void openFail(boolean afterConvert);

        /**
         * 文档转换失败
         */
        void convertFail(boolean isTimeout);

        /**
         * 转换过程中的文件名
         */
        void updateConvertInfo(String fileName);

        /**
         * 排队中的数量
         */
        void updateQueueInfo(int queueSize);

        /**
         * 上传失败(上传过程中出错)
         */
        void uploadFail(boolean isTimeout, int errorState);

        /**
         * 更新上传进度
         */
        void updateUploadInfo(long total, long progress);
    }
}
