/*
 * Keeps a list of screen views in step with the video list from VideoModel. VideoModel calls
 * update with a message holding the full current video list and the one changed entry; update
 * merges that list into videoInfos and sends the change to the add, remove, reorder, full-screen
 * or render handler. The handlers rebind, add, drop or move views in screenViews and report each
 * change to one optional listener. A separate 1x1 localScreenView always shows the local camera,
 * and user name changes from UserModel are pushed into the bound views. A single shared instance
 * is kept until release clears it.
 */
package com.drabefen.fmctv.model;

import android.content.Context;
import android.widget.FrameLayout;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.view.VideoScreenView;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VideoController implements Observer {
    /**
     * Set by getInstance and cleared by release; the constructor itself does not store it.
     */
    public static VideoController instance = null;

    private Context context;
    private VideoControllerListener listener;
    /**
     * Last known video list; entries are reused across messages by mergeVideoInfos so that equal
     * entries keep their existing objects.
     */
    private List<VideoInfo> videoInfos = new ArrayList<>();
    /**
     * Order matters: reorderScreenViews keeps index i in step with videoInfos index i, and
     * onVideoRemoved tops the list back up to six views.
     */
    private ArrayList<VideoScreenView> screenViews = new ArrayList<>();
    /**
     * Local camera preview, kept apart from screenViews; its 1x1 size means it is not meant to be
     * seen as a tile.
     */
    private VideoScreenView localScreenView;
    private VideoInfo localVideoInfo;
    private UserHelper.UserStateUpdateListener userStateListener;

    public VideoController(Context context) {
        this.context = context;
        this.userStateListener = createUserStateListener();
        localScreenView = new VideoScreenView(context);
        localScreenView.setFocusable(false);
        localScreenView.setTouchable(false);
        localScreenView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        VideoModel.getInstance().addObserver(this);
        UserModel.getInstance().addUserStateUpdateListener(this.userStateListener);

        // In an audio meeting no camera is opened, no screen views are made and the local preview
        // is left unbound.
        if (MeetingModel.getInstance().isAudioMeeting()) {
            return;
        }

        int cameraID = ConfigService.getSavedCameraId("android_camera_config", context);
        int numOfCams = CameraDeviceController.getInstance().getNumberOfCameras();
        // A saved id out of range or -1 is replaced: with one camera it becomes 0, otherwise 1.
        // For example, saved 2 with two cameras gives 1; saved -1 with one camera gives 0.
        if (cameraID >= numOfCams || cameraID == -1) {
            cameraID = (numOfCams == 1) ? 0 : 1;
        }

        CameraDeviceController.getInstance().openCameraOnEnterById(context, cameraID);
        // The chosen id is written under both config names so both read back the same camera.
        ConfigService.saveCameraID("android_camera_config", context, cameraID);
        ConfigService.saveCameraID("android_video_config", context, cameraID);
        // Six empty views are made up front; onVideoAdded binds them before it makes any new view.
        for (int i = 0; i < 6; i++) {
            VideoScreenView view = new VideoScreenView(context);
            screenViews.add(view);
        }
        initLocalView();
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    public static VideoController getInstance(Context context) {
        if (instance == null) {
            instance = new VideoController(context);
        }
        return instance;
    }

    private VideoScreenView findScreenView(VideoInfo videoInfo) {
        for (VideoScreenView screenView : screenViews) {
            VideoInfo info = screenView.getVideoInfo();
            if (info != null && info.equals(videoInfo)) {
                return screenView;
            }
        }
        return null;
    }

    /**
     * For each incoming entry it looks for an equal entry in the current list and, on a match,
     * puts the result of copyTo with the existing entry in the new list, otherwise the incoming
     * entry itself. The changed entry is replaced the same way whenever the scan meets an equal
     * existing entry, so the handlers get the object the views already hold. With an empty
     * incoming list the result is empty and the changed entry comes back as passed in.
     */
    private VideoInfo mergeVideoInfos(List<VideoInfo> infos, VideoInfo videoInfo) {
        // 1. 用新校正过的 AddVideoList 替换原来的 list
        // 2. 让 UI 线程中使用的 changeVideoInfo 也是校正过了的、UI 线程已知的那个通知
        boolean exists;
        List<VideoInfo> newList = new ArrayList<>();
        for (VideoInfo info : infos) {
            exists = false;
            for (VideoInfo screenInfo : videoInfos) {
                if (screenInfo.equals(videoInfo))
                    videoInfo = videoInfo.copyTo(screenInfo);

                if (info.equals(screenInfo)) {
                    newList.add(info.copyTo(screenInfo));
                    exists = true;
                    break;
                }
            }

            if (!exists)
                newList.add(info);
        }

        this.videoInfos = newList;
        return videoInfo;
    }

    private void onFullScreenChanged(VideoInfo videoInfo) {
        VideoScreenView screenView = findScreenView(videoInfo);
        // Entering full screen hides every other view; leaving it shows all of them again.
        if (videoInfo.isFullScreen()) {
            for (VideoScreenView view : screenViews) {
                if (view != screenView) {
                    view.setVideoShown(false);
                }
            }
        } else {
            for (VideoScreenView view : screenViews) {
                if (view != null) {
                    view.setVideoShown(true);
                }
            }
        }
        // The target view is shown and reported in both cases; the whole list is re-sent only when
        // leaving full screen, so the layout can rebuild its grid.
        if (listener != null && screenView != null) {
            screenView.setVideoShown(true);
            listener.onScreenViewFullScreen(screenView);
            if (!videoInfo.isFullScreen()) {
                listener.onScreenViewsChanged(screenViews);
            }
        }
    }

    private void onVideoAdded(VideoInfo videoInfo) {
        VideoScreenView screenView = null;
        // When there are more videos than views a fresh view is appended; otherwise the view at
        // the video's position is taken, and then replaced by the first view with no video bound,
        // if there is one.
        if (screenViews.size() < videoInfos.size()) {
            screenView = new VideoScreenView(context);
            screenViews.add(screenView);
        } else {
            // 使用已有的 ScreenView 进行绑定
            screenView = screenViews.get(videoInfo.getPosition());
            if (screenView != null) {
                // 检查所在位置是否已经绑定过内容
                for (VideoScreenView view : screenViews) {
                    if (view.getVideoInfo() == null) {
                        screenView = view;
                        break;
                    }
                }
            }
        }

        // A local video with no camera stops here; a view appended just above stays in screenViews
        // but is not reported or bound.
        if (videoInfo.isLocalUser()) {
            if (!CameraDeviceController.getInstance().hasCamera()) {
                return;
            }
        }

        if (listener != null) {
            listener.onScreenViewAdded(screenView);
        }
        // A reused view that already holds a video is not rebound; onScreenViewAdded has been sent
        // for it either way.
        if (screenView != null && screenView.getVideoInfo() == null) {
            screenView.bindVideo(videoInfo);
        }

        if (videoInfo.isLocalUser()) {
            localVideoInfo = videoInfo;
        }

        if (listener != null) {
            listener.onScreenViewsChanged(screenViews);
        }
    }

    private void onVideoRemoved(VideoInfo videoInfo) {
        // Matches on user id and media id, not equals, and stops at the first match; the break
        // also keeps the loop from running on after removing from the list it iterates.
        for (VideoScreenView view : screenViews) {
            if (!view.isVideoEmpty()
                    && view.getVideoInfo().getUserId() == videoInfo.getUserId()
                    && view.getVideoInfo().getMediaId() == videoInfo.getMediaId()) {

                view.resetVideo();
                screenViews.remove(view);
                if (listener != null) {
                    listener.onScreenViewRemoved(view);
                }
                break;
            }
        }

        // Refills up to six views so the grid keeps its empty slots after a removal.
        if (screenViews.size() < 6) {
            VideoScreenView view = new VideoScreenView(context);
            screenViews.add(view);
            if (listener != null) {
                listener.onScreenViewAdded(view);
            }
        }

        // 针对本地的特殊处理, 先对本地视频进行关闭与重启动
        if (videoInfo.isLocalUser()) {
            localScreenView.resetVideo();
            localScreenView.bindVideo(videoInfo);
        }

        // A removed full-screen video turns full screen off through VideoModel and makes the
        // listener lay out all views again.
        if (videoInfo.isFullScreen() && listener != null) {
            VideoModel.getInstance().broadcastVideoFullScreen(videoInfo, false);
            listener.onScreenViewsChanged(screenViews);
        }
    }

    /**
     * Starts rendering only on the view bound to an equal entry; if no view holds it, nothing
     * happens.
     */
    private void onVideoRenderOpened(VideoInfo videoInfo) {
        VideoScreenView item = null;
        for (VideoScreenView view : screenViews) {
            if (view.getVideoInfo() != null && view.getVideoInfo().equals(videoInfo)) {
                item = view;
                break;
            }
        }
        if (item == null) {
            return;
        }
        item.startRecvRender();
    }

    private void initLocalView() {
        createLocalVideoInfo();
        localScreenView.bindVideo(localVideoInfo);
        localScreenView.setClickable(false);
    }

    private void createLocalVideoInfo() {
        localVideoInfo = new VideoInfo();
        VideoModel.getInstance().createLocalVideoInfo(localVideoInfo);
    }

    private UserHelper.UserStateUpdateListener createUserStateListener() {
        // Updates the displayed name on each view bound to the changed user.
        return new UserHelper.UserStateUpdateListener(1024, UserHelper.UserStateUpdateListener.ThreadMode.MAIN) {
            @Override
            public void onUserStateUpdate(int userInfoChanged, BaseUser changedUser, BaseUser[] allUsers) {
                for (int i = 0; i < screenViews.size(); i++) {
                    VideoScreenView screenView = screenViews.get(i);
                    if (screenView.getVideoInfo() == null) {
                        // Stops at the first unbound view, so bound views after an empty one are
                        // not updated.
                        break;
                    }
                    if (screenView.getVideoInfo().getUserId() == changedUser.getUserID()) {
                        screenView.setUserName(changedUser);
                    }
                }
            }
        };
    }

    /**
     * For each index i of videoInfos, when the view at i holds another user or media, the view
     * holding the wanted one is moved to i. For example, videos [A, B] and views [B, A]: at i = 0,
     * k = 1 matches A, so it is removed and inserted at 0, giving [A, B]. This reads screenViews
     * up to videoInfos.size() - 1, so there must be at least as many views as videos.
     */
    private void reorderScreenViews() {
        for (int i = 0; i < videoInfos.size(); i++) {
            VideoInfo info2 = screenViews.get(i).getVideoInfo();
            if (videoInfos.get(i) == null || info2 == null) {
                continue;
            }

            if (videoInfos.get(i).getUserId() != info2.getUserId()
                    || videoInfos.get(i).getMediaId() != info2.getMediaId()) {
                for (int k = 0; k < videoInfos.size(); k++) {
                    VideoScreenView v = screenViews.get(k);
                    if (v == null || v.getVideoInfo() == null) {
                        continue;
                    }
                    VideoInfo info = v.getVideoInfo();
                    if (info.getUserId() == videoInfos.get(i).getUserId()
                            && info.getMediaId() == videoInfos.get(i).getMediaId()) {
                        screenViews.add(i, screenViews.remove(k));
                        Logger.debug("VideoController", k + "--------->" + i);
                    }
                }
            }
        }
        if(listener != null) {
            listener.onScreenViewsChanged(screenViews);
        }
    }

    public int indexOfScreenView(VideoScreenView screenView) {
        return screenViews.indexOf(screenView);
    }

    /**
     * Only unregisters and drops the shared instance; cameras and views are released by
     * releaseVideo.
     */
    public void release() {
        VideoModel.getInstance().deleteObserver(this);
        UserModel.getInstance().removeUserStateUpdateListener(userStateListener);
        instance = null;
    }

    public void setListener(VideoControllerListener listener) {
        this.listener = listener;
    }

    public VideoScreenView getLocalScreenView() {
        return localScreenView;
    }

    public VideoScreenView getLocalUserScreenView() {
        for (VideoScreenView view : screenViews) {
            if (view.getVideoInfo() != null && view.getVideoInfo().isLocalUser()) {
                return view;
            }
        }
        return null;
    }

    public VideoInfo getLocalVideoInfo() {
        return localVideoInfo;
    }

    /**
     * Does nothing in an audio meeting, which matches the constructor having opened no camera
     * then.
     */
    public void releaseVideo() {
        if (MeetingModel.getInstance().isAudioMeeting()) {
            return;
        }

        for (VideoScreenView view : screenViews) {
            if (view.getVideoInfo() == null)
                continue;

            view.resetVideo();
        }

        // After clearing, screenViews is empty until later add or remove messages refill it.
        this.screenViews.clear();
        localScreenView.resetVideo();
        CameraDeviceController.getInstance().closeCamera();
        CameraDeviceController.getInstance().releaseObj();
    }

    /**
     * Returns the live list, so changes made by the caller affect this controller.
     */
    public ArrayList<VideoScreenView> getScreenViews() {
        return screenViews;
    }

    @Override
    public void update(Observable observable, Object data) {
        //该 observable 会收到所有的 VideoType～
        VideoModel.VideoObserverMessage message = (VideoModel.VideoObserverMessage) data;

        VideoInfo changedVideoInfo = message.getChangedVideoInfo();
        // The first message with data is taken as it is; later ones are merged so existing entries
        // are kept.
        if (videoInfos == null || videoInfos.size() == 0) {
            videoInfos = message.getMessage();
        } else {
            changedVideoInfo = mergeVideoInfos(message.getMessage(), changedVideoInfo);
        }

        switch (message.getMessageType()) {
            case VIDEO_ADD:
                onVideoAdded(changedVideoInfo);
                break;

            case VIDEO_REMOVE:
                onVideoRemoved(changedVideoInfo);
                break;

            case VIDEO_CHANGE_POS:
                reorderScreenViews();
                break;

            case VIDEO_FULL_SCREEN:
                onFullScreenChanged(changedVideoInfo);
                break;

            case VIDEO_OPEN_RENDER:
                onVideoRenderOpened(changedVideoInfo);
                break;

        }
    }

    public interface VideoControllerListener {
        void onScreenViewAdded(VideoScreenView screenView);

        void onScreenViewsChanged(ArrayList<VideoScreenView> screenViews);

        void onScreenViewRemoved(VideoScreenView screenView);

        void onScreenViewFullScreen(VideoScreenView screenView);

    }

}
