package com.drabefen.manager.share;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.R;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.interfaces.AudioDevice;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.MultiAvmp;
import com.drabefen.nativeapi.interfaces.VideoRenderManager;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user's media share (a file played to the room): its MediaShareBean while it lasts, and the
 * receiving of its audio and video streams. Listeners hear of each change on the main thread,
 * with the share's audio and video stream ids (0 for none).
 */
public class MediaShareModel {

    /**
     * The media share's bean id in the data area.
     */
    static final long MEDIA_SHARE_ID = 4L;

    private static MediaShareModel instance;

    private final List<MediaStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean videoEnable = true;
    private long audioUserId;
    private byte audioId;
    private long videoUserId;
    private byte videoId;
    private long renderId;
    private MediaShareView renderView;

    public static synchronized MediaShareModel getInstance() {
        if (instance == null) {
            instance = new MediaShareModel();
        }
        return instance;
    }

    /**
     * Leaving the room: the screens' listeners are dropped with the model.
     */
    public static synchronized void releaseObj() {
        if (instance != null) {
            instance.listeners.clear();
            instance = null;
        }
    }

    public void setVideoEnable(boolean videoEnable) {
        this.videoEnable = videoEnable;
    }

    public void addMediaStateChangeListener(MediaStateChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMediaStateChangeListener(MediaStateChangeListener listener) {
        listeners.remove(listener);
    }

    private static MediaShareBean getBean() {
        BaseShareBean bean = ShareBeanManager.getById(MEDIA_SHARE_ID);
        return bean instanceof MediaShareBean ? (MediaShareBean) bean : null;
    }

    /**
     * A user's media share state changed in the room. A new share gets its bean and is put in the
     * data area; an ended one loses its bean.
     */
    public void updateMediaShareState(final BaseUser user) {
        final byte audio = user.getMediaShareAudioId();
        final byte video = user.getMediaShareVideoId();
        mainHandler.post(() -> {
            if (user.isMediaShareDone() || user.isMediaSharePause()) {
                if (getBean() == null) {
                    String title = BaseApplication.getContext().getString(R.string.media_share_title);
                    ShareBeanManager.add(new MediaShareBean(MEDIA_SHARE_ID, user.getUserID(), title));
                    ShareBeanManager.setShowById(MEDIA_SHARE_ID);
                    MeetingModel.getInstance().broadcastWbLayout(MeetingModel.DataActive.DATA_MEDIA_SHARE);
                }
            } else {
                ShareBeanManager.remove(MEDIA_SHARE_ID);
            }
            for (MediaStateChangeListener listener : listeners) {
                listener.mediaShareStateChange(user, audio, video);
            }
        });
    }

    public boolean isMediaShare() {
        return getBean() != null;
    }

    /**
     * Receives the share's audio stream audioId, once.
     */
    public void startMediaAudio(long userId, byte audioId) {
        MediaShareBean bean = getBean();
        if (bean == null || bean.openingAudio || audioId == 0) {
            return;
        }
        int source = AudioDevice.getInstance().addSource();
        MultiAvmp.getInstance().startRecvMedia(userId, (byte) 1, audioId, source);
        this.audioUserId = userId;
        this.audioId = audioId;
        bean.openingAudio = true;
    }

    public void stopMediaAudio() {
        if (audioId == 0) {
            return;
        }
        MultiAvmp.getInstance().stopRecvMedia(audioUserId, (byte) 1, audioId);
        audioId = 0;
        MediaShareBean bean = getBean();
        if (bean != null) {
            bean.openingAudio = false;
        }
    }

    /**
     * Receives the share's video stream videoId into view; notify hears of its first frame.
     */
    public void startMediaVideo(long userId, byte videoId, MediaShareView view, VideoRenderNotify notify) {
        MediaShareBean bean = getBean();
        if (!videoEnable || bean == null || videoId == 0) {
            return;
        }
        stopMediaVideo();
        renderId = VideoRenderManager.getInstance().addRemoteRender(userId, videoId, view, notify);
        MultiAvmp.getInstance().startRecvMedia(userId, (byte) 2, videoId, renderId);
        this.videoUserId = userId;
        this.videoId = videoId;
        renderView = view;
        view.setRenderId(renderId);
        bean.openingVideo = true;
    }

    public void stopMediaVideo() {
        if (renderId == 0) {
            return;
        }
        MultiAvmp.getInstance().stopRecvMedia(videoUserId, (byte) 2, videoId);
        VideoRenderManager.getInstance().removeRemoteRender(renderId);
        renderView.setRenderId(0);
        renderId = 0;
        videoId = 0;
        MediaShareBean bean = getBean();
        if (bean != null) {
            bean.openingVideo = false;
        }
    }

    /**
     * Ends the share for the room (the main speaker's close button).
     */
    public void closeMediaShare() {
        MediaShareBean bean = getBean();
        if (bean != null) {
            ConfDataContainer.getInstance().stopMediaShare(bean.getUserId());
        }
    }

    public void setMediaShareShowing() {
        ShareBeanManager.setShowByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE);
    }

    public interface MediaStateChangeListener {
        void mediaShareStateChange(BaseUser user, byte audioState, byte videoState);
    }
}
