/*
 * Hosts the media-share video view and reacts to media-share state changes. bindViews puts a
 * MediaShareView at the back of the container. initData creates the loading and share-switch
 * dialogs, and initListeners registers with MediaShareModel, MeetingModel and UserModel.
 * onDestroyView stops playback if a share is running and removes those three registrations.
 * mediaShareStateChange starts, pauses or stops audio and video according to the sharer's state.
 * The render callback closes the loading dialog once frames arrive, and the hidden flag keeps the
 * view and dialogs out of sight while the fragment is hidden. The close button's visibility
 * follows the local user's isMainSpeakerDone flag.
 */
package com.drabefen.fmctv.mediashare;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.dialog.ShareSwitchDialog;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingInfo;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.BaseShareBean;
import com.drabefen.manager.share.MediaShareBean;
import com.drabefen.manager.share.MediaShareModel;
import com.drabefen.manager.share.MediaShareView;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.manager.util.HandlerUtils;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MediaShareFragment extends BaseFragment implements View.OnClickListener, MediaShareModel.MediaStateChangeListener, VideoRenderNotify {

    private FrameLayout container;
    private ImageButton switchButton;
    private ImageButton closeButton;
    //暂停图片
    private ImageView pauseImageView;

    private MediaShareView mediaShareView;
    private MediaShareModel mediaShareModel;
    private MeetingModel meetingModel;
    private MediaUserStateListener userStateListener = new MediaUserStateListener();
    private MediaLayoutObserver meetingObserver = new MediaLayoutObserver();
    private LoadingDialog startingDialog;
    private ShareSwitchDialog switchDialog;
    /**
     * 多媒体共享默认背景图片
     */
    private ImageView defaultBackgroundView;
    private LinearLayout defaultBgLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout loadingLayout;
    private ImageView loadingImageView;

    /**
     * Kept in step with onHiddenChanged. While it is true, startVideo still starts the video but
     * leaves the view GONE and skips the loading dialog.
     */
    private boolean hidden = false;

    /**
     * Outside audio meetings the loading dialog opens here. It is closed by onVideoRenderNotify, a
     * pause or stop state, hiding the fragment, or a layout that does not show media share.
     */
    private void startVideo(long userID, byte state) {
        if (hidden) {
            mediaShareView.setVisibility(View.GONE);
        } else {
            if (!MeetingModel.getInstance().isAudioMeeting()) {
                toggleStartingDialog(true);
            }
            Log.d("MediaShareFragment", "startVideo: " + state);
            mediaShareView.setVisibility(View.VISIBLE);
        }
        // The z-order flags are set before startMediaVideo, whether or not the view is visible, so
        // they are already in place when it is shown.
        mediaShareView.setZOrderOnTop(true);
        mediaShareView.setZOrderMediaOverlay(true);
        mediaShareModel.startMediaVideo(userID, state, mediaShareView, this);
    }

    private void showPauseImage(){
        pauseImageView.setVisibility(View.VISIBLE);
        // The media view sits at index 0 of the container, so bringing the pause image to the
        // front keeps it on top.
        container.bringChildToFront(pauseImageView);
    }

    /**
     * Audio is stopped first, then the pause image is hidden and video is stopped and hidden. Used
     * for a stopped share, for teardown, and for a type-4 update about the local user.
     */
    private void stopMedia() {
        mediaShareModel.stopMediaAudio();
        hideMediaVideo();
    }

    private void hideMediaVideo() {
        pauseImageView.setVisibility(View.GONE);
        mediaShareModel.stopMediaVideo();
        mediaShareView.setVisibility(View.GONE);
    }

    /**
     * 关闭"正在接收多媒体"提示框
     */
    private void dismissStartingDialog() {
        toggleStartingDialog(false);
    }

    /**
     * 根据是否仅共享音频设置默认背景图片
     */
    private void updateAudioIcon(boolean isAudio) {
        mediaShareView.setIsAudio(isAudio);
        if (isAudio) {
            defaultBackgroundView.setImageResource(R.drawable.share_music);
        } else {
            defaultBackgroundView.setImageResource(R.drawable.share_video);
        }
    }
    /**
     * Does nothing until initData has created the dialog. Show is skipped when the dialog is
     * already visible, so repeated calls do not open it twice.
     */
    private void toggleStartingDialog(boolean show) {
        if (startingDialog == null) {
            return;
        }
        if (show) {
            if (!startingDialog.isShowing()) {
                startingDialog.show();
            }
        } else {
            startingDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. bindViews must run before initData, which reads closeButton,
        // and initListeners relies on the model that initData fetched.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_media_share, null);
        bindViews(v);
        initData();
        initListeners();
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("MediaShareFragment", "onHiddenChanged: " + hidden);
        this.hidden = hidden;
        if (hidden) {
            toggleStartingDialog(false);
            if (switchDialog != null && switchDialog.isShowing()) {
                switchDialog.dismiss();
            }
            mediaShareView.setVisibility(View.GONE);
        } else {
            List<BaseShareBean> beans = ShareBeanManager.getByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE);
            if (null != beans && !beans.isEmpty()) {
                mediaShareView.setVisibility(View.VISIBLE);
                mediaShareView.setZOrderOnTop(true);
                mediaShareView.setZOrderMediaOverlay(true);
            }
            if (defaultBgLayout.getVisibility() != View.VISIBLE) {
                toggleStartingDialog(true);
            }
        }
    }

    @Override
    protected void initData() {
        mediaShareModel = MediaShareModel.getInstance();
        mediaShareModel.setVideoEnable(true);
        startingDialog = new LoadingDialog(getActivity());
        startingDialog.setTips(getString(R.string.starting_media_share));
        switchDialog = new ShareSwitchDialog(getActivity());
        // Hides the close button at creation when the local user's isMainSpeakerDone is false.
        // mediaShareStateChange and a type-64 update can show it again.
        if (!UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        mediaShareModel.addMediaStateChangeListener(this);
        closeButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        meetingModel = MeetingModel.getInstance();
        meetingModel.addObserver(meetingObserver);
        UserModel.getInstance().addUserStateUpdateListener(userStateListener);
    }

    @Override
    protected void bindViews(View view) {
        container = (FrameLayout) view.findViewById(R.id.media_share_layout);
        closeButton = (ImageButton) view.findViewById(R.id.media_share_close_button);
        switchButton = (ImageButton) view.findViewById(R.id.media_share_switch_button);
        pauseImageView = (ImageView) view.findViewById(R.id.pause_image_view);
        defaultBackgroundView = (ImageView) view.findViewById(R.id.default_background_image_view);
        defaultBgLayout = (LinearLayout) view.findViewById(R.id.defult_bg);

        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_content);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        loadingImageView = (ImageView) view.findViewById(R.id.iv_loading);

        // Created in code and inserted full size at index 0, so the layout's own views are drawn
        // over it. It stays GONE until a video starts.
        mediaShareView = new MediaShareView(getActivity(), 0, 0, this);
        mediaShareView.setZOrderMediaOverlay(false);
        mediaShareView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(mediaShareView, 0, params);
    }

    @Override
    public void mediaShareStateChange(BaseUser user, byte audioState, byte videoState) {
        Log.d("MediaShareFragment", "mediaShareStateChange: " + user.getMediaShareState());
        if (audioState != 0 && videoState == 0) {
            //仅共享音频的时候，需要显示默认图标
            updateAudioIcon(true);
            defaultBgLayout.setVisibility(View.VISIBLE);
        } else {
            if (MeetingModel.getInstance().isAudioMeeting()) {
                updateAudioIcon(false);
                defaultBgLayout.setVisibility(View.VISIBLE);
            } else {
                updateAudioIcon(false);
                defaultBgLayout.setVisibility(View.GONE);
            }
        }
        List<BaseShareBean> beans = ShareBeanManager.getByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE);
        if (user.isMediaShareDone()) {
            pauseImageView.setVisibility(View.GONE);
            //开始共享多媒体
            mediaShareModel.startMediaAudio(user.getUserID(), audioState);
            if (mediaShareModel.isMediaShare()) {
                // With no media-share bean registered, returns before any video start. Audio has
                // already been started above.
                if (null == beans || beans.isEmpty()) {
                    return;
                }
                // Only the first media-share bean is consulted, and it is cast to MediaShareBean.
                MediaShareBean bean = (MediaShareBean) beans.get(0);
                if (videoState != 0 && !bean.isOpeningVideo()) {
                    //播放视频
                    startVideo(user.getUserID(), videoState);
                    if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (user.isMediaSharePause()) {
            if (null == beans || beans.isEmpty()) {
                    return;
                }
            MediaShareBean bean = (MediaShareBean) beans.get(0);
            if (!bean.isOpeningAudio()  && audioState != 0) {
                mediaShareModel.startMediaAudio(user.getUserID(), audioState);
            }
            if (!bean.isOpeningVideo() && videoState != 0) {
                //播放视频
                startVideo(user.getUserID(), videoState);
            }
            // Checked after the start calls above, so the toast uses whatever opening flags the
            // bean reports at this point.
            if (bean.isOpeningVideo() || bean.isOpeningAudio()) {
                ToastUtils.showShort(getContext(), getContext().getString(R.string.mediaShare_pause));
            }
            showPauseImage();
            toggleStartingDialog(false);
        } else {
            // Any state other than done or paused is handled as a stopped share, and the close
            // button is hidden again for a user whose isMainSpeakerDone is true.
            defaultBgLayout.setVisibility(View.VISIBLE);
            stopMedia();
            toggleStartingDialog(false);
            if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.media_share_switch_button) {
            switchDialog.show();
        } else if (view.getId() == R.id.media_share_close_button) {
            MediaShareModel.getInstance().closeMediaShare();
            MeetingModel.getInstance().broadcastWbLayout(MeetingModel.DataActive.DATA_WHITEBOARD);
        }
    }

    /**
     * 视频开始渲染后关闭"正在接收多媒体"提示框
     */
    @Override
    public void onVideoRenderNotify(long id, long event) {
        // The dismissal is posted to the main thread whichever thread delivers this callback, so
        // the dialog is always touched from the main thread.
        HandlerUtils.postToMain(this::dismissStartingDialog);
        Log.d("MediaShareFragment", "onVideoRenderNotify: " + event);
    }

    class MediaLayoutObserver implements Observer {

        /**
         * 当前布局下是否显示多媒体共享
         */
        private boolean shouldShowMediaShare(MeetingModel.LayoutType layoutType, MeetingModel.DataActive dataActive) {
            // The cultivate layout always shows media share, and the standard layout shows it only
            // when media share is the active data. Example: STANDARD_LAYOUT with DATA_WHITEBOARD
            // returns false, so update only closes the loading dialog.
            return layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT ||
                    (layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT
                            && dataActive == MeetingModel.DataActive.DATA_MEDIA_SHARE);
        }

        @Override
        public void update(Observable observable, Object o) {
            MeetingInfo info = (MeetingInfo) o;
            if (shouldShowMediaShare(info.layoutType, info.dataActive)) {
                mediaShareModel.setMediaShareShowing();
            } else {
                toggleStartingDialog(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Playback is stopped only while a share is running. All three registrations are removed
        // and the view is detached before the base class tears down the view.
        if (mediaShareModel.isMediaShare()) {
            stopMedia();
        }
        UserModel.getInstance().removeUserStateUpdateListener(userStateListener);
        mediaShareModel.removeMediaStateChangeListener(this);
        meetingModel.deleteObserver(meetingObserver);
        container.removeView(mediaShareView);
        super.onDestroyView();
    }

    private class MediaUserStateListener extends UserHelper.UserStateUpdateListener {

        public MediaUserStateListener() {
            // Passes 68 and main-thread delivery to the base listener, so onUserStateUpdate runs
            // on the main thread and may change views.
            super(68, UserHelper.UserStateUpdateListener.ThreadMode.MAIN);
        }

        @Override
        public void onUserStateUpdate(int type, BaseUser user, BaseUser[] updateUsers) {

            // Type 4 acts only while a share is running and the update is about the local user.
            // Then playback stops, every media-share bean is removed, and event 2 is sent if the
            // first removed bean was the one shown.
            if (type == 4) {
                if (!mediaShareModel.isMediaShare()) {
                    return;
                }
                if (user.getUserID() != UserModel.getInstance().getLocalUser().getUserID()) {
                    return;
                }
                List<BaseShareBean> beans = ShareBeanManager.getByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE);
                if (null == beans || beans.isEmpty()) {
                    return;
                }
                stopMedia();
                MediaShareBean bean = (MediaShareBean) beans.get(0);
                ShareBeanManager.removeByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE);
                if (bean.isShow()) {
                    EventUtil.sendEvent(2, null);
                }
            } else if (type == 64) {
                if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
