package com.drabefen.manager.model;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.VideoChannel;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * The videos shown in the room: one VideoInfo per broadcast camera, in window order (position =
 * index). It follows the users' video state, and tells its observers on the main thread with a
 * VideoObserverMessage that carries copies of the changed video and of the whole list.
 */
public class VideoModel extends Observable {

    private static VideoModel instance;

    private final List<VideoInfo> videoInfos = new ArrayList<>();
    private VideoInfo fullScreenInfo;
    private boolean preFullScreen;
    private MeetingRoomConfState meetingRoomConfState;

    public enum VideoNotifyType {
        VIDEO_ADD, VIDEO_REMOVE, VIDEO_CHANGE_POS, VIDEO_FULL_SCREEN, VIDEO_OPEN_RENDER
    }

    public static class VideoObserverMessage {
        private final VideoNotifyType messageType;
        private final VideoInfo changedVideoInfo;
        private final List<VideoInfo> message;

        VideoObserverMessage(VideoNotifyType messageType, VideoInfo changedVideoInfo, List<VideoInfo> message) {
            this.messageType = messageType;
            this.changedVideoInfo = changedVideoInfo;
            this.message = message;
        }

        public VideoNotifyType getMessageType() {
            return messageType;
        }

        public VideoInfo getChangedVideoInfo() {
            return changedVideoInfo;
        }

        /**
         * All videos after the change, in window order.
         */
        public List<VideoInfo> getMessage() {
            return message;
        }
    }

    private VideoModel() {
    }

    public static synchronized VideoModel getInstance() {
        if (instance == null) {
            instance = new VideoModel();
        }
        return instance;
    }

    static synchronized void releaseObj() {
        if (instance != null) {
            instance.deleteObservers();
            instance = null;
        }
    }

    void setMeetingRoomConfState(MeetingRoomConfState state) {
        this.meetingRoomConfState = state;
    }

    private VideoInfo find(long userId, long mediaId) {
        for (VideoInfo info : videoInfos) {
            if (info.userId == userId && info.mediaId == (byte) mediaId) {
                return info;
            }
        }
        return null;
    }

    private void renumber() {
        for (int i = 0; i < videoInfos.size(); i++) {
            videoInfos.get(i).position = i;
        }
    }

    private void notifyVideo(VideoNotifyType type, VideoInfo changed) {
        // The changed video is the list's own copy when it is in the list, so an observer that
        // keeps the list holds the same object it is told about.
        List<VideoInfo> copies = new ArrayList<>();
        VideoInfo changedCopy = null;
        for (VideoInfo info : videoInfos) {
            VideoInfo copy = info.copyTo();
            copies.add(copy);
            if (info.equals(changed)) {
                changedCopy = copy;
            }
        }
        final VideoObserverMessage message = new VideoObserverMessage(type,
                changedCopy != null ? changedCopy : changed.copyTo(), copies);
        Runnable send = () -> {
            setChanged();
            notifyObservers(message);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            new Handler(Looper.getMainLooper()).post(send);
        }
    }

    // ───────────── entry points for MeetingRoomNotify ─────────────

    /**
     * Adds a window for each camera the user now broadcasts and removes those of cameras that
     * stopped; the other windows of the user get the new user state.
     */
    synchronized void onUserVideoChanged(BaseUser user) {
        List<Byte> done = new ArrayList<>();
        for (VideoChannel channel : user.getVideoChannelList()) {
            if (channel.state == 2) {
                done.add(channel.id);
            }
        }
        for (VideoInfo info : new ArrayList<>(videoInfos)) {
            if (info.userId != user.getUserID()) {
                continue;
            }
            if (done.contains(info.mediaId)) {
                info.setUser(user);
            } else {
                removeVideo(info);
            }
        }
        for (Byte mediaId : done) {
            if (find(user.getUserID(), mediaId) == null) {
                VideoInfo info = new VideoInfo();
                info.userId = user.getUserID();
                info.mediaId = mediaId;
                info.isLocalUser = user.isLocalUser();
                info.isReceiveVideo = !user.isLocalUser();
                info.setUser(user);
                videoInfos.add(info);
                renumber();
                notifyVideo(VideoNotifyType.VIDEO_ADD, info);
            }
        }
    }

    synchronized void onUserLeave(long userId) {
        for (VideoInfo info : new ArrayList<>(videoInfos)) {
            if (info.userId == userId) {
                removeVideo(info);
            }
        }
    }

    private void removeVideo(VideoInfo info) {
        videoInfos.remove(info);
        preFullScreen = fullScreenInfo != null;
        if (fullScreenInfo != null && fullScreenInfo.equals(info)) {
            fullScreenInfo = null;
        }
        renumber();
        notifyVideo(VideoNotifyType.VIDEO_REMOVE, info);
    }

    /**
     * Puts the videos in the order of the room's split area, as the main speaker laid them out.
     */
    synchronized void onVideosDataBlock(RoomWndState.DataBlock[] blocks) {
        if (blocks == null) {
            return;
        }
        List<VideoInfo> ordered = new ArrayList<>();
        for (RoomWndState.DataBlock block : blocks) {
            VideoInfo info = find(block.dataID, block.userData);
            if (info != null && !ordered.contains(info)) {
                ordered.add(info);
            }
        }
        for (VideoInfo info : videoInfos) {
            if (!ordered.contains(info)) {
                ordered.add(info);
            }
        }
        if (ordered.equals(videoInfos)) {
            return;
        }
        videoInfos.clear();
        videoInfos.addAll(ordered);
        renumber();
        notifyVideo(VideoNotifyType.VIDEO_CHANGE_POS, videoInfos.get(0));
    }

    // ───────────── full screen (applied by MeetingModel.updateLayoutType) ─────────────

    public synchronized void setVideoInfoFullScreen(long userId, long mediaId) {
        VideoInfo info = find(userId, mediaId);
        if (info == null || info.equals(fullScreenInfo)) {
            return;
        }
        cancelFullScreen();
        info.isFullScreen = true;
        fullScreenInfo = info;
        notifyVideo(VideoNotifyType.VIDEO_FULL_SCREEN, info);
    }

    public synchronized void cancelFullScreen() {
        if (fullScreenInfo == null) {
            return;
        }
        VideoInfo info = fullScreenInfo;
        info.isFullScreen = false;
        fullScreenInfo = null;
        notifyVideo(VideoNotifyType.VIDEO_FULL_SCREEN, info);
    }

    /**
     * Whether a video was full screen before the last one was removed.
     */
    public synchronized boolean isPreFullScreen() {
        return preFullScreen;
    }

    public synchronized boolean hasVideoFullScreen() {
        return fullScreenInfo != null;
    }

    public synchronized VideoInfo getFullScreenVideoInfo() {
        return fullScreenInfo == null ? null : fullScreenInfo.copyTo();
    }

    /**
     * Shows the video full screen, or leaves full screen. The main speaker's choice goes to the
     * whole room; anyone else's stays on this screen.
     */
    public void broadcastVideoFullScreen(VideoInfo videoInfo, boolean fullScreen) {
        if (videoInfo == null) {
            return;
        }
        MeetingModel meetingModel = MeetingModel.getInstance();
        RoomWndState state = meetingModel.getCurrentRoomWndState();
        state.fullDataBlock = new RoomWndState.DataBlock();
        if (fullScreen) {
            state.fullDataBlock.dataType = RoomWndState.DataType.DATA_TYPE_VIDEO.getValue();
            state.fullDataBlock.dataID = videoInfo.getUserId();
            state.fullDataBlock.userData = videoInfo.getMediaId();
        }
        meetingModel.updateRoomWndState(state);
        meetingModel.broadcastFullScreenMode(fullScreen ? MeetingModel.FullType.VIDEO_FULL_SCREEN
                : MeetingModel.FullType.NOT_FULL_SCREEN, true);
    }

    /**
     * Moves the video to the first (large) window; the main speaker sends the new order to the room.
     */
    public void broadcastVideoToFirst(VideoInfo videoInfo) {
        synchronized (this) {
            VideoInfo info = videoInfo == null ? null : find(videoInfo.getUserId(), videoInfo.getMediaId());
            if (info == null || videoInfos.indexOf(info) == 0) {
                return;
            }
            videoInfos.remove(info);
            videoInfos.add(0, info);
            renumber();
            notifyVideo(VideoNotifyType.VIDEO_CHANGE_POS, info);
        }
        BaseUser local = UserModel.getInstance().getLocalUser();
        if (local != null && local.isMainSpeakerDone()) {
            int count = MeetingModel.getInstance().getMeetingInfo().videoNumber;
            for (RoomWndState.SplitStyle style : RoomWndState.SplitStyle.values()) {
                if (style.getValue() == count) {
                    MeetingModel.getInstance().broadcastVideoLayout(style);
                    break;
                }
            }
        }
    }

    /**
     * Voice motivation: the user who speaks gets the first window.
     */
    public void setAudioEnergy(long userId) {
        VideoInfo first = null;
        synchronized (this) {
            for (VideoInfo info : videoInfos) {
                if (info.userId == userId) {
                    first = info.copyTo();
                    break;
                }
            }
        }
        if (first != null) {
            broadcastVideoToFirst(first);
        }
    }

    // ───────────── camera requests ─────────────

    /**
     * The local camera is switched through the camera controller; a remote user's first camera
     * through switchVideoState.
     */
    public void broadcastVideoByUser(BaseUser user) {
        if (user == null) {
            return;
        }
        if (user.isLocalUser()) {
            CameraDeviceController.getInstance().broadcastLocalVideo(!user.isVideoDone());
        } else {
            List<VideoChannel> channels = user.getVideoChannelList();
            if (!channels.isEmpty()) {
                switchVideoState(user, channels.get(0).id);
            }
        }
    }

    /**
     * Opens or closes one camera of a user. Another user's camera needs the chair or the main
     * speaker.
     */
    public void switchVideoState(BaseUser user, byte channelId) {
        if (user == null) {
            return;
        }
        if (user.isLocalUser()) {
            CameraDeviceController.getInstance().broadcastLocalVideo(!user.isVideoDone());
            return;
        }
        BaseUser local = UserModel.getInstance().getLocalUser();
        if (meetingRoomConfState == null || local == null || !local.checkControlRemotePermission()) {
            return;
        }
        boolean open = user.getVideoManager().getChannelState(channelId) != 2;
        meetingRoomConfState.userVideoState(user.getUserID(), channelId, (byte) (open ? 2 : 0));
    }

    // ───────────── layout data ─────────────

    public synchronized RoomWndState.DataBlock[] getVideosDataBlock() {
        RoomWndState.DataBlock[] blocks = new RoomWndState.DataBlock[videoInfos.size()];
        for (int i = 0; i < blocks.length; i++) {
            VideoInfo info = videoInfos.get(i);
            blocks[i] = new RoomWndState.DataBlock();
            blocks[i].dataType = RoomWndState.DataType.DATA_TYPE_VIDEO.getValue();
            blocks[i].dataID = info.userId;
            blocks[i].userData = info.mediaId;
        }
        return blocks;
    }

    /**
     * Fills the VideoInfo of the local preview: the local user's first camera.
     */
    public void createLocalVideoInfo(VideoInfo videoInfo) {
        BaseUser local = UserModel.getInstance().getLocalUser();
        videoInfo.isLocalUser = true;
        videoInfo.mediaId = 0;
        videoInfo.position = -1;
        if (local != null) {
            videoInfo.userId = local.getUserID();
            videoInfo.setUser(local);
        }
    }
}
