/*
 * Runs the app self-update flow: a check finds out whether a newer build exists, a dialog offers
 * it, and the APK is downloaded into the app's files directory and handed to the system installer.
 * There are two check paths, a room-based HTTP request parsed into UpdateResultDto and a cloud
 * UpdateChecker, and both lead to the same UpdateDialog and downloadApk steps. The shared
 * singleton holds the current dialog, the checker, a one-shot pending flag and the caller's
 * UpdateCallback. That callback gets (can, result) at each exit: (true,0) on request failure,
 * parse error, null result or cancel of an optional update; (true,1) when there is no update;
 * (false,0) on cancel of a forced update; (false,2) just before install. Set the callback before
 * starting a check, since each dialog captures it when it is created.
 */
package com.drabefen.fmctv.fsutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.view.DownloadDialog;
import com.drabefen.fmctv.view.UpdateDialog;
import com.drabefen.http.AnalyticHttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ReqCheckUpdate;
import com.drabefen.log.Logger;
import com.drabefen.manager.model.updatecenter.UpdateCenterModel;
import com.drabefen.manager.model.updatecenter.UpdateResultDto;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.ManifestUtils;
import com.drabefen.nativeapi.adaptor.ClientConfig;
import com.drabefen.nativeapi.interfaces.ConfConfig;

import java.io.File;

public class UpdateManager {
    private UpdateDialog updateDialog;
    private UpdateChecker updateChecker;
    /**
     * One-shot flag: when true, the next dialog opens through showDialog() instead of show(), and
     * the flag is then reset.
     */
    private boolean dialogPending = false;
    /**
     * The listeners read this field at the moment they fire, so replacing it mid-flow redirects
     * later reports; each UpdateDialog instead keeps the value it got when it was created.
     */
    private UpdateCallback callback;

    public interface UpdateCallback {
        /**
         * can is false only when a forced update is cancelled or the installer is about to be
         * started.
         */
        void canContinueAfterDismiss(boolean can, int result);
    }

    private static UpdateManager instance;

    /**
     * Creates the single instance on the first call, without synchronization.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }

        return instance;
    }

    /**
     * 根据房间ID获取版本列表，判断是否要升级
     */
    private void requestUpdateCheck(int bPartnerID, final Context context) {
        // Builds the request from the manifest app key, app id and channel, the installed version
        // name and the update language; bPartnerID is the only field the caller supplies.
        ReqCheckUpdate reqCheckUpdate = new ReqCheckUpdate(ManifestUtils.getUmsAppKey(), AppUtils.getAppVersionName());
        reqCheckUpdate.setAppid(ManifestUtils.getUmsAppId());
        reqCheckUpdate.setBpartnerId(bPartnerID);
        reqCheckUpdate.setChannel(ManifestUtils.getUmsChannel());
        reqCheckUpdate.setLang(AppUtils.getAcceptLanguageForUpdate());

        AnalyticHttpRequest httpRequest = new AnalyticHttpRequest();
        httpRequest.getUpdateRequest(new BaseHttpRequest.HttpResult() {
            @Override
            public void onFailure(String url, int errorCode, String errorMessage) {
                Logger.debug("UpdateAndDownload", "checkUpdateByRoomId onFailure:------>" + errorCode);
                // A network failure still lets the caller continue: it reports (true, 0) and shows
                // no dialog.
                if (callback != null) {
                    callback.canContinueAfterDismiss(true, 0);
                }
            }

            @Override
            public void onSuccess(String url, String result) {
                try {
                    // The try also wraps showUpdateDialog, so a JSON parse error or any exception
                    // while building the dialog reports (true, 0) instead of propagating.
                    UpdateResultDto resultDto = new Gson().fromJson(result, UpdateResultDto.class);
                    Logger.debug("UpdateAndDownload", "checkUpdateByRoomId onSuccess:------>" + result);
                    showUpdateDialog(context, resultDto);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.canContinueAfterDismiss(true, 0);
                    }
                }

            }
        }, UpdateCenterModel.getInstance().getUpdateRequestDto(bPartnerID),
                RuntimeFlags.getConfigCenterAddress());
    }

    private void installApk(final File file, final Context context) {
        // Reports (false, 2) before the installer starts, so the caller is told even when the
        // install intent then fails and only a toast is shown.
        if (callback != null) {
            callback.canContinueAfterDismiss(false, 2);
        }

        if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", file);
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                // Gives the installer temporary read access to the content URI; without it the
                // installer cannot open the APK.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.error("DownloadAPKCallback", "catch exception" + e.toString());
                ToastUtils.showShort(context, R.string.install_failed);
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Before 7.0 the installer reads the file by its path.
                file.setReadable(true, false);
                intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.android.package-archive");
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showShort(context, R.string.install_failed);
            }
        }
    }

    private void downloadApk(String url, boolean isLaterVisible, final Context context) {
        // The progress dialog is shown first, so the no-storage branch has to dismiss it before
        // returning.
        final DownloadDialog dialog = new DownloadDialog(context);
        dialog.show();
        final File file = getDownloadFile(context);
        if (file == null) {
            ToastUtils.showShort(context, context.getString(R.string.download_sd_card_disable));
            dialog.dismiss();
            return;
        }

        // On success the dialog closes and installApk runs; on failure the dialog stays open
        // showing an error tip and the callback is not told, so the user leaves through cancel.
        FileDownloader.start(url, file, dialog, new FileDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
                installApk(file, context);
            }

            @Override
            public void onFailure() {
                dialog.setTipText(context.getString(R.string.download_down_fail));
            }
        });

        dialog.setCancelListener(new DownloadDialog.CancelListener() {
            @Override
            public void onCancel(DownloadDialog dialog1) {
                dialog1.dismiss();
                // Cancelling stops the download and then reports (true, 0) if the update was
                // optional or (false, 0) if it was forced, so only an optional update lets the
                // caller continue.
                FileDownloader.cancel();
                ToastUtils.showShort(context, context.getString(R.string.download_cancel_tip));
                if (callback != null) {
                    if (isLaterVisible) {
                        callback.canContinueAfterDismiss(true, 0);
                    } else {
                        callback.canContinueAfterDismiss(false, 0);
                    }
                }
            }
        });
    }

    /**
     * 获取下载文件: kept in the app's own folder, which no other app can write before the install.
     */
    private File getDownloadFile(Context context) {

        // 先判断SD卡是否存在
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            // null means external storage is not mounted; downloadApk turns that into a toast and
            // stops.
            return null;
        }

        File file = new File(context.getFilesDir(), "FsMeeting.apk");
        // A leftover APK under the fixed name in the app's files directory is deleted, so each
        // download writes a fresh file.
        if (file != null && file.exists()) {
            file.delete();
        }
        return file;
    }

    private void cloudCheckUpdate(final Context context) {
        // Each call replaces any earlier checker; both listener methods clear the listener before
        // they act.
        updateChecker = new UpdateChecker();
        updateChecker.setListener(new UpdateChecker.UpdateListener() {
            @Override
            public void onNotUpdateNeeded() {
                Logger.debug("UpdateAndDownload", "pteCloudCheckUpdate() onNoUpdate()");
                updateChecker.clearListener();

                if (callback != null) {
                    // No update reports (true, 1), the same code as a DTO without a new version.
                    callback.canContinueAfterDismiss(true, 1);
                }
            }

            @Override
            public void onUpdateAvailable(boolean forceUpdate, String version,
                                          String[] serverList) {
                updateChecker.clearListener();
                final String title = context.getString(R.string.update_new_version);
                final String description = context.getString(R.string.update_new_version) + ":"
                        + version + "\n" + context.getString(R.string.update_update_quickly);
                // Only the first server entry is used as the download URL, and forceUpdate is
                // inverted to decide whether the later button is shown.
                final String url = serverList[0];
                showCloudUpdateDialog(context, title, description, url, !forceUpdate);
                Logger.debug("UpdateAndDownload", "cloudCheckUpdate() onUpdate() title:" + title +
                        " desc:" + description + " url:" + url);
            }
        });
        updateChecker.checkUpdate();
        // Logs the client config for diagnostics only; it has no effect on the check.
        logClientConfig();
    }

    private void logClientConfig() {
        ClientConfig config = ConfConfig.getInstance().readClientConfig();
        Logger.debug("UpdateAndDownload", "ProductID:" + config.productID + " ProductName:" + config.productName +
                " ClientVersion:" + config.clientVersion);

        // If lsDefServer is null, no server lines are logged.
        if (config.lsDefServer != null) {
            String[] servers = config.lsDefServer;
            for (int i = 0; i < servers.length; ++i) {
                Logger.debug("UpdateAndDownload", "server[" + i + "]:" + servers[i]);
            }
        }
    }

    /**
     * 检查升级
     */
    public void checkUpdate(Context context) {
        // This is the same gate as ServerConfigUtils.shouldCheckUpdate; when it fails nothing runs
        // and the callback is never called.
        if (AppSettings.isNotFmServer(context) && !ServerConfigUtils.isFmServer()) {
            cloudCheckUpdate(context);
        }
    }

    /**
     * 根据房间Id检查升级
     *
     * @param context 上下文
     * @param roomID  房间ID
     */
    public void checkUpdateByRoomId(Context context, int roomID) {
        // The room ID is sent as the request's bPartnerID.
        requestUpdateCheck(roomID, context);
    }


    public void showUpdateDialog(final Context context, final UpdateResultDto updateResultDto) {
        // Exit codes before any dialog is made: a null DTO gives (true, 0) and no new version
        // gives (true, 1).
        if (updateResultDto == null) {
            if (callback != null) {
                callback.canContinueAfterDismiss(true, 0);
            }
            return;
        }

        if (!updateResultDto.isHasNewVersion()) {
            if (callback != null) {
                callback.canContinueAfterDismiss(true, 1);
            }
            return;
        }

        String title = updateResultDto.getTitle();
        String newVersionStr;
        // An optional update gets the optional prefix and a visible later button; a forced one
        // gets the must-update text and no later button.
        if (updateResultDto.isOptionalUpdate()) {
            newVersionStr = context.getString(R.string.find_new_version_optional_update);
        } else {
            newVersionStr = context.getString(R.string.find_new_version_must_update);
        }
        // The final text is the prefix, an empty line, then the server's description.
        String desc = newVersionStr
                + "\n\n" + updateResultDto.getDesc();

        updateDialog = new UpdateDialog(context);
        updateDialog.setLaterVisible(updateResultDto.isOptionalUpdate());
        updateDialog.setTitle(title);
        updateDialog.setDesc(desc);
        // The dialog keeps the callback that is current now; a later setCallback does not reach
        // it.
        updateDialog.setCallback(callback);
        updateDialog.setUpdateListener(new UpdateDialog.UpdateListener() {
            @Override
            public void onUpdateNow(UpdateDialog dialog) {
                dialog.dismiss();
                // The field is cleared once the user picks update, before the download starts.
                updateDialog = null;

                downloadApk(updateResultDto.getUpdateUrl(), updateResultDto.isOptionalUpdate(), context);
            }
        });
        // Uses up the pending flag: only the first dialog after setPendingDialog(true) opens
        // through showDialog().
        if (dialogPending) {
            updateDialog.showDialog();
            dialogPending = false;
        } else {
            updateDialog.show();
        }
    }

    /**
     * Cloud counterpart of showUpdateDialog with the same prefix, later-button and show logic, but
     * the title, text and URL are passed in directly and there are no null or no-update checks.
     */
    public void showCloudUpdateDialog(final Context context, final String title, String desc, final String url,
                                      final Boolean isLaterVisible) {
        String newVersionStr;
        if (isLaterVisible) {
            newVersionStr = context.getString(R.string.find_new_version_optional_update);
        } else {
            newVersionStr = context.getString(R.string.find_new_version_must_update);
        }

        desc = newVersionStr + "\n\n" + desc;
        updateDialog = new UpdateDialog(context);
        updateDialog.setLaterVisible(isLaterVisible);
        updateDialog.setTitle(title);
        updateDialog.setDesc(desc);
        updateDialog.setCallback(callback);
        updateDialog.setUpdateListener(new UpdateDialog.UpdateListener() {
            @Override
            public void onUpdateNow(UpdateDialog dialog) {
                dialog.dismiss();
                updateDialog = null;
                downloadApk(url, isLaterVisible, context);
            }
        });
        if (dialogPending) {
            updateDialog.showDialog();
            dialogPending = false;
        } else {
            updateDialog.show();
        }
    }

    /**
     * Listeners pick up the new value when they fire; dialogs pick it up only if it is set before
     * they are created.
     */
    public void setCallback(UpdateCallback updateCallback) {
        callback = updateCallback;
    }

    /**
     * Sets up the one-shot showDialog() path for the next dialog made by either show method.
     */
    public void setPendingDialog(boolean enable) {
        dialogPending = enable;
    }

}
