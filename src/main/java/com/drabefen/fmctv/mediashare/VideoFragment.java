/*
 * Places the video screen views held by the VideoController singleton into a VariableLayout and
 * picks the layout style from meeting state. initData moves every existing view into the layout
 * and applies the current MeetingInfo. After that, controller callbacks add, remove, reorder and
 * full-screen views, while the MeetingModel and VideoModel observers change the style and the
 * visibility of contentView. setContentView and setListener must be called before the view is
 * created, because onCreateView already applies the meeting info and reports the local view. When
 * a camera preview dialog is set and showing, its video names are refreshed 50 ms after a view is
 * added or removed.
 */
package com.drabefen.fmctv.mediashare;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.dialog.CameraPreviewDialog;
import com.drabefen.fmctv.model.VideoController;
import com.drabefen.fmctv.model.VideoController.VideoControllerListener;
import com.drabefen.fmctv.view.VariableLayout;
import com.drabefen.fmctv.view.VideoScreenView;
import com.drabefen.manager.model.MeetingInfo;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.util.UiHelper;

import java.util.ArrayList;
import java.util.Observable;

public class VideoFragment extends BaseFragment {
    private VariableLayout videoLayout;
    /**
     * Style set before the first meeting info is applied. applyMeetingInfo replaces it unless the
     * layout type matches none of its branches.
     */
    private VariableLayout.LayoutStyle layoutStyle = VariableLayout.LayoutStyle.StyleFour;
    private VideoController videoViewManager;
    private MeetingInfo meetingInfo;

    private View contentView;
    private CameraPreviewDialog dialog;
    private final java.util.Observer meetingInfoObserver = new MeetingInfoVideoObserver();
    private final java.util.Observer videoNotifyObserver = new VideoNotifyObserver();
    private MeetingModel meetingModel;

    private void applyLayoutStyle(VariableLayout.LayoutStyle style) {
        videoLayout.setLayoutStyle(style);
        videoLayout.requestFocus();
    }

    /**
     * Maps a video count to a style; 0, negative counts and counts above four all fall back to
     * StyleSix. Example: 3 videos give StylePhotoInPhoto.
     */
    private VariableLayout.LayoutStyle styleForVideoCount(int videoCount) {
        VariableLayout.LayoutStyle layoutStyle = VariableLayout.LayoutStyle.StyleSix;

        switch (videoCount) {
            case 1:
                layoutStyle = VariableLayout.LayoutStyle.StyleOne;
                break;
            case 2:
                layoutStyle = VariableLayout.LayoutStyle.StyleTwo;
                break;
            case 3:
                layoutStyle = VariableLayout.LayoutStyle.StylePhotoInPhoto;
                break;
            case 4:
                layoutStyle = VariableLayout.LayoutStyle.StyleFour;
                break;
        }
        return layoutStyle;
    }

    private void setAllAspectRatio(boolean specialAspectRatio) {
        ArrayList<VideoScreenView> allScreenViews = videoViewManager.getScreenViews();
        for (VideoScreenView screenView : allScreenViews) {
            screenView.setSpecialAspectRatio(specialAspectRatio);
        }
    }

    /**
     * Sets visibility first, then style. Audio-only meetings hide the area and stop there. Layout
     * types other than video, standard and cultivate keep the current style.
     */
    private void applyMeetingInfo(MeetingInfo meetingInfo) {
        VariableLayout.LayoutStyle newLayoutStyle;
        contentView.setVisibility(View.VISIBLE);

        if (meetingInfo.productType == MeetingModel.ProductType.PRODUCT_TYPE_AUDIO_ONLY) {
            contentView.setVisibility(View.GONE);
            return;
        }

        // Data full screen hides the videos unless a video is itself full screen, and their
        // overlay flag is cleared first. Data-and-video full screen keeps them visible.
        if ((meetingInfo.fullType == MeetingModel.FullType.DATA_FULL_SCREEN)
                && !VideoModel.getInstance().hasVideoFullScreen()) {
            ArrayList<VideoScreenView> allScreenViews = videoViewManager.getScreenViews();
            for (VideoScreenView screenView : allScreenViews) {
                screenView.setZOrderMediaOverlay(false);
            }
            contentView.setVisibility(View.GONE);
        } else if (meetingInfo.fullType == MeetingModel.FullType.DATA_AND_VIDEO_FULL_SCREEN) {
            contentView.setVisibility(View.VISIBLE);
        }

        if (meetingInfo.layoutType == MeetingModel.LayoutType.VIDEO_LAYOUT) {
            setAllAspectRatio(false);
            // In the video layout the style follows the meeting's videoNumber, not how many views
            // the controller holds.
            newLayoutStyle = styleForVideoCount(meetingInfo.videoNumber);
            if (newLayoutStyle == VariableLayout.LayoutStyle.StylePhotoInPhoto) {
                ArrayList<VideoScreenView> allScreenViews = videoViewManager.getScreenViews();

                // With at least three views, the second view gets the overlay flag and the first
                // loses it. onScreenViewsChanged repeats this after a reorder.
                if (allScreenViews.size() > 2) {
                    allScreenViews.get(0).setZOrderMediaOverlay(false);
                    allScreenViews.get(1).setZOrderMediaOverlay(true);
                }
            }
        } else if (meetingInfo.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT
                || meetingInfo.layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT) {
            // Standard and cultivate layouts use one fixed style with the special aspect ratio.
            newLayoutStyle = VariableLayout.LayoutStyle.StyleThree;
            setAllAspectRatio(true);
        } else {
            return;
        }

        applyLayoutStyle(newLayoutStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_meeting_video, null);
        videoViewManager = VideoController.getInstance(getActivity());

        bindViews(fragmentView);
        initData();
        initListeners();

        return fragmentView;
    }

    public void setDialog(CameraPreviewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void bindViews(View rootView) {
        videoLayout = (VariableLayout) rootView.findViewById(R.id.fragment_video_layout);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setVideoFocusable(boolean focusable) {
        for (VideoScreenView screenView : videoViewManager.getScreenViews()) {
            screenView.setVideoFocusable(focusable);
        }
    }

    @Override
    protected void initData() {
        videoLayout.setLayoutStyle(layoutStyle);

        // 初始化 VariableLayout
        for (VideoScreenView screenView : videoViewManager.getScreenViews()) {
            // Each view is detached from any earlier parent before being added at the controller's
            // index, so the layout's child order follows the controller's order.
            int index = videoViewManager.indexOfScreenView(screenView);
            UiHelper.removeViewFromParent(screenView);
            VariableLayout.StyleLayoutParams layoutParams = new VariableLayout.StyleLayoutParams(0, 0);
            videoLayout.addView(screenView, index, layoutParams);
        }

        meetingInfo = MeetingModel.getInstance().getMeetingInfo();
        applyMeetingInfo(meetingInfo);
    }

    /**
     * Must be set before onCreateView, because initListeners reports the local view to it once
     * there.
     */
    private VideoFragmentListener listener;

    public void setListener(VideoFragmentListener listener) {
        this.listener = listener;
    }

    public interface VideoFragmentListener {
        void videoFragmentInitComplete(VideoScreenView videoScreenView);
    }

    VideoControllerListener videoViewListener = new VideoControllerListener() {
        @Override
        public void onScreenViewAdded(VideoScreenView videoScreenView) {
            VariableLayout.StyleLayoutParams params = new VariableLayout.StyleLayoutParams(0, 0);
            int index = videoViewManager.indexOfScreenView(videoScreenView);
            // Inserted at the controller's index so the order matches getScreenViews.
            videoLayout.addView(videoScreenView, index, params);
            if (dialog != null && dialog.isShowing()) {
                // Names are refreshed 50 ms later through handler, and only while the preview
                // dialog is showing.
                handler.sendEmptyMessageDelayed(0, 50);
            }
        }

        @Override
        public void onScreenViewsChanged(ArrayList<VideoScreenView> allVideos) {
            ArrayList<View> childViews = new ArrayList<>();
            // Reorders are ignored while a video is full screen.
            if (VideoModel.getInstance().hasVideoFullScreen()) {
                return;
            }

            for (View view : allVideos) {
                childViews.add(view);
            }

            if (videoLayout != null) {
                // Reapplies the same overlay flags as applyMeetingInfo, because the view order has
                // changed.
                if (videoLayout.getLayoutStyle() == VariableLayout.LayoutStyle.StylePhotoInPhoto) {
                    if (allVideos.size() > 2) {
                        allVideos.get(0).setZOrderMediaOverlay(false);
                        allVideos.get(1).setZOrderMediaOverlay(true);
                    }
                }
                videoLayout.setChildViews(childViews);
            }
        }

        @Override
        public void onScreenViewRemoved(VideoScreenView videoScreenView) {
            if (videoLayout != null) {
                videoLayout.removeView(videoScreenView);
                if (dialog != null && dialog.isShowing()) {
                    handler.sendEmptyMessageDelayed(0, 50);
                }
            }
        }

        @Override
        public void onScreenViewFullScreen(VideoScreenView videoScreenView) {
            // Views without VideoInfo are ignored. The info's isFullScreen value decides whether
            // the view enters or leaves full screen.
            if (videoScreenView == null || videoScreenView.getVideoInfo() == null) {
                return;
            }

            VideoInfo videoInfo = videoScreenView.getVideoInfo();
            videoLayout.setFullScreenView(videoScreenView, videoInfo.isFullScreen());
            videoScreenView.showFocusHint();
        }
    };

    @Override
    protected void initListeners() {
        // Runs on each view creation; onDestroyView removes the two observers added here.
        videoViewManager.setListener(videoViewListener);

        meetingModel = MeetingModel.getInstance();
        meetingModel.addObserver(meetingInfoObserver);
        VideoModel.getInstance().addObserver(videoNotifyObserver);

        VideoScreenView videoScreenView = getFirstVideo();
        if (listener != null) {
            listener.videoFragmentInitComplete(videoScreenView);
        }
    }

    @Override
    public void onDestroyView() {
        // meetingModel is set in initListeners during onCreateView, so it is non-null here once a
        // view has been created.
        meetingModel.deleteObserver(meetingInfoObserver);
        VideoModel.getInstance().deleteObserver(videoNotifyObserver);
        super.onDestroyView();
    }

    private class MeetingInfoVideoObserver implements java.util.Observer {
        @Override
        public void update(Observable o, Object arg) {
            meetingInfo = (MeetingInfo) arg;
            // The local view is reset once for each screen view whose user ID equals the local
            // user's. Views with no info, or with no user on either side, are skipped.
            VideoController videoController = VideoController.getInstance(getActivity());
            VideoScreenView localView = videoController.getLocalScreenView();
            if (null != localView) {
                VideoInfo localInfo = localView.getVideoInfo();
                if (null != localInfo) {
                    ArrayList<VideoScreenView> videoScreenViews = videoController.getScreenViews();
                    if (null != videoScreenViews && !videoScreenViews.isEmpty()) {
                        for (VideoScreenView videoScreenView : videoScreenViews) {
                            VideoInfo videoInfo = videoScreenView.getVideoInfo();
                            if (null != videoInfo) {
                                if (null == videoInfo.getVideoUser()) {
                                    // pass
                                } else if (null == localInfo.getVideoUser()) {
                                    // pass
                                } else {
                                    if (videoInfo.getVideoUser().getUserID() == localInfo.getVideoUser().getUserID()) {
                                        localView.resetVideo();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The layout and visibility are then rebuilt from the new info.
            applyMeetingInfo(meetingInfo);
        }
    }

    public void releaseVideos() {
        if (videoViewManager != null) {
            videoViewManager.releaseVideo();
            videoViewManager.release();
        }
    }

    public boolean isLayoutFull() {
        return videoLayout.isNearBottom();
    }

    public boolean isPhotoInPhotoStyle() {
        return videoLayout.getLayoutStyle() == VariableLayout.LayoutStyle.StylePhotoInPhoto;
    }

    public boolean hasLayoutFocus() {
        return videoLayout.hasFocus();
    }

    /**
     * Delegates to VariableLayout, which moves focus to its first child; resumeLayout moves it to
     * the second.
     */
    public void stopLayout() {
        videoLayout.focusFirstChild();
    }

    public void resumeLayout() {
        videoLayout.focusSecondChild();
    }

    public VideoScreenView getFirstVideo() {
        return videoViewManager.getLocalScreenView();
    }

    private class VideoNotifyObserver implements java.util.Observer {

        @Override
        public void update(Observable observable, Object o) {
            VideoModel.VideoObserverMessage videoObserverMessage = (VideoModel.VideoObserverMessage) o;

            // Acts only during data full screen: a video going full screen shows the area, and
            // leaving full screen hides it again, matching the hide done in applyMeetingInfo.
            if (meetingInfo != null &&
                    meetingInfo.fullType == MeetingModel.FullType.DATA_FULL_SCREEN &&
                    videoObserverMessage.getMessageType() == VideoModel.VideoNotifyType.VIDEO_FULL_SCREEN) {
                contentView.setVisibility(VideoModel.getInstance().hasVideoFullScreen() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Built with the looper of the thread that creates the fragment. Every message, whatever its
     * what value, refreshes the dialog names; both senders in this class check that dialog is set
     * first.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            dialog.refreshVideoName();
            return false;
        }
    });
}
