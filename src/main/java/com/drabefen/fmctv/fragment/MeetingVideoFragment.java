/*
 * Arranges the video screens created by a VideoOperation inside a CustomGridLayout, switching
 * between grid, three-screen, two-screen, picture-in-picture and single full-screen arrangements.
 * setDisplayMode is the central path: it stores the mode in screenInfo, converts it to a visible
 * count, sets the grid dimensions and per-screen sizes, and then asks gridLayout to reposition.
 * Full-screen state is shared through fullScreenUserId, fullScreenMediaId and focusIndex:
 * showFullScreen sets them, setDisplayMode clears the ids, and focusIndex tells the next layout
 * which screen to refocus. Clicks and double taps never change the layout themselves; they go
 * through FullScreenCallback, and the host is expected to answer with showFullScreen or
 * setDisplayMode. onCreateView must run first, because it creates gridLayout, screenInfo and
 * videoOperation.
 */
package com.drabefen.fmctv.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.manager.meeting.video.BaseScreen;
import com.drabefen.manager.meeting.video.CustomGridLayout;
import com.drabefen.manager.meeting.video.CustomGridLayout.LayoutParams;
import com.drabefen.manager.meeting.video.RemoteScreen;
import com.drabefen.manager.meeting.video.ScreenInfo;
import com.drabefen.manager.meeting.video.VideoOperation;

import java.util.ArrayList;

/**
 *
 * @ClassName: MeetingVideoFragment
 */
public class MeetingVideoFragment extends BaseFragment implements VideoOperation.LayoutChangeListener {
    // 用于布局视频控件
    private CustomGridLayout gridLayout;
    // 全屏视频窗口的索引，-1表示无
    private int focusIndex = -1;
    // 屏幕信息
    private ScreenInfo screenInfo = null;
    // 用于创建视频控件、控制视频的布局
    private VideoOperation videoOperation = null;
    // 用于通知主界面全屏及布局的变化
    private FullScreenCallback callback = null;

    /**
     * 0 means no stream is in full screen; the touch listener and judgeLayoutChange test it
     * against 0.
     */
    private long fullScreenUserId;
    private int fullScreenMediaId;
    /**
     * Optional view supplied through setLoadingView; when null, visibility updates skip it.
     */
    private View loadingView;
    /**
     * Time of the previous ACTION_DOWN, used for double-tap detection; it is reset to 0 after a
     * match so a third tap does not count again.
     */
    private long lastClickTime;


    @Override
    protected void initData() {
    }

    /**
     * Pauses every RemoteScreen, visible or not; other screen types are left running.
     */
    public void pauseRemoteVideos() {
        ArrayList<BaseScreen> screens = videoOperation.getScreens();
        for (BaseScreen screen : screens) {
            if (screen instanceof RemoteScreen) {
                screen.pauseVideo();
            }
        }
    }

    /**
     * Restarts only remote screens that have a user (userId != 0) and lie inside the visible
     * count, e.g. mode -3 gives count 3 so only indexes 0 to 2 restart, while modes -1 and -2 give
     * 0 so none do.
     */
    public void restartRemoteVideos() {
        int count = convertDisplayMode(screenInfo.displayMode);
        ArrayList<BaseScreen> screens = videoOperation.getScreens();
        for (int i=0; i<screens.size(); i++) {
            BaseScreen screen = screens.get(i);
            if (screen.userId != 0 && i < count && screen instanceof RemoteScreen) {
                screen.restartVideo();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(g()).inflate(R.layout.fragment_meeting_video, null);
        // bindViews must come before initVideo, which adds every screen to gridLayout.
        bindViews(root);
        initVideo();
        initData();
        return root;
    }

    @Override
    protected void bindViews(View view) {
        gridLayout = (CustomGridLayout) view.findViewById(R.id.videoGridLayout);
    }

    /**
     * 获取全屏视频用户id
     */
    public long getFullScreenUserId() {
        return fullScreenUserId;
    }
    /**
     * 获取全屏视频媒体id
     */
    public int getFullScreenMediaId() {
        return fullScreenMediaId;
    }
    /**
     * setDisplayMode also clears both ids; this reapplies the stored mode so the grid is rebuilt
     * without the full-screen screen.
     */
    public void resetFullScreen() {
        fullScreenUserId = 0;
        fullScreenMediaId = 0;
        setDisplayMode(screenInfo.displayMode);
    }

    /**
     * Focus moves only if the source screen holds it at the moment of the call.
     */
    public void moveFocus(int sourceIndex, int targetIndex) {
        ArrayList<BaseScreen> screens = videoOperation.getScreens();
        if (screens.get(sourceIndex).hasFocus()) {
            screens.get(targetIndex).requestFocus();
        }
    }

    /**
     * Builds the screens, gives each one borders, a top-left name label and the click and touch
     * listeners, adds them to the grid and then starts in mode -3, which convertDisplayMode maps
     * to three visible windows.
     */
    @Override
    protected void initVideo() {
        initScreenInfo();
        // Passing this as the listener routes addView, judgeLayoutChange and onChangeLayout back
        // to this fragment.
        videoOperation = new VideoOperation(g(), 6, this);
        // 为每一个BaseScreen添加边框
        videoOperation.setBackgroundResource(R.drawable.video_close_background, R.drawable.video_focus_background, -1, -1);
        // -2 is the Android WRAP_CONTENT value, so the name label sizes itself to its text, 20
        // pixels from the top-left corner.
        FrameLayout.LayoutParams nameParam = new FrameLayout.LayoutParams(-2, -2);
        nameParam.gravity = Gravity.TOP | Gravity.LEFT;
        nameParam.leftMargin = 20;
        nameParam.topMargin = 20;
        videoOperation.setTextParam(nameParam, R.drawable.video_info_background, -1);
        ArrayList<BaseScreen> baseScreens = videoOperation.getScreens();
        for (BaseScreen screen : baseScreens) {
            screen.setOnClickListener(screenClickListener);
            screen.setOnTouchListener(screenTouchListener);
            gridLayout.addView(screen.getView(), screen);
            if (screen instanceof RemoteScreen) {
                ((RemoteScreen) screen).setProgressBarResource(R.drawable.global_loading,
                        R.anim.global_loading_anim);
            }
        }
        // 初始显示模式
        setDisplayMode(-3);
    }

    /**
     * Screen size is read once here from the default display in pixels; every later width and
     * height is derived from these two values.
     */
    private void initScreenInfo() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) g().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenInfo = new ScreenInfo();
        screenInfo.screenWidth = metrics.widthPixels;
        screenInfo.screenHeight = metrics.heightPixels;
    }

    /**
     * 将显示模式换算为可见窗口数量，正数模式即为窗口数量
     */
    private int convertDisplayMode(int displayMode) {
        // Positive modes already are the window count; -4 and -3 mean three windows, -2 and -1
        // mean none, and 0 (picture-in-picture) means two. For example mode 9 gives 9 and mode -4
        // gives 3.
        int count = displayMode;
        switch (displayMode) {
            case -4:
            case -3:
                count = 3;
                break;
            case -2:
            case -1:
                count = 0;
                break;
            case 0:
                count = 2;
                break;
            default:
                break;
        }
        return count;
    }

    private void updateVisibility(final int count) {
        // The Runnable is posted to the loading view's queue so the visibility change runs on the
        // UI thread; the loading view is shown whenever at least one window is visible.
        videoOperation.showVisibleVideo(count);
        if (loadingView != null) {
            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    if (count == 0) {
                        loadingView.setVisibility(View.GONE);
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 根据窗口数量设定网格的行列数，并生成第一个窗口的LayoutParams
     */
    private LayoutParams createLayoutParams(int count) {
        // Sets the grid dimensions as a side effect and returns params for the first screen only.
        // For 6 windows the 3 by 3 grid has screen 0 spanning 2 by 2, leaving 9 - 4 = 5 single
        // cells; for 12, a 6 by 6 grid with a 5 by 5 first screen leaves 36 - 25 = 11 cells. Any
        // other count leaves the grid dimensions as they were.
        LayoutParams params = new LayoutParams(-2, -2);
        switch (count) {
            case 1:
                gridLayout.setColumnCount(1, 1);
                params.rowSpan = 1;
                params.columnSpan = 1;
                break;
            case 3:
                gridLayout.setColumnCount(1, 3);
                params.rowSpan = 1;
                params.columnSpan = 1;
                break;
            case 4:
                gridLayout.setColumnCount(2, 2);
                params.rowSpan = 1;
                params.columnSpan = 1;
                break;
            case 6:
                gridLayout.setColumnCount(3, 3);
                params.rowSpan = 2;
                params.columnSpan = 2;
                break;
            case 9:
                gridLayout.setColumnCount(3, 3);
                params.rowSpan = 1;
                params.columnSpan = 1;
                break;
            case 12:
                gridLayout.setColumnCount(6, 6);
                params.rowSpan = 5;
                params.columnSpan = 5;
                break;
            case 16:
                gridLayout.setColumnCount(4, 4);
                params.rowSpan = 1;
                params.columnSpan = 1;
                break;
            default:
                break;

        }
        return params;
    }

    /**
     * Applies one resource to every screen, hidden ones included.
     */
    private void setScreenBackground(int hasFocusId) {
        ArrayList<BaseScreen> screens = videoOperation.getScreens();
        for (BaseScreen screen : screens) {
            screen.setBackgroundResource(hasFocusId);
        }
    }

    /**
     * Screen 0 fills the whole display and screen 1 gets a quarter of each side, e.g. 1920x1080
     * gives 480x270 for the inset.
     */
    private void layoutPictureInPicture() {
        int halfWidth = screenInfo.screenWidth / 4;
        int halfHeight = screenInfo.screenHeight / 4;
        ArrayList<BaseScreen> screens = videoOperation.getScreens();
        videoOperation.setIsPhotoInPhto(true);

        gridLayout.removeView(screens.get(0).getView(), screens.get(0));
        gridLayout.addView(screens.get(0).getView(), screens.get(0));
        screens.get(0).setLayoutParams(screenInfo.screenWidth, screenInfo.screenHeight);

        screens.get(1).setLayoutParams(halfWidth, halfHeight);
        screens.get(1).getView().setLayoutParams(new LayoutParams(halfWidth, halfHeight));
        gridLayout.setIsPhotoInPhoto(true);
        gridLayout.updatePosition(screens);

        // Any pending focus target is dropped; this mode always focuses screen 0.
        if (focusIndex >= 0) {
            focusIndex = -1;
        }
        screens.get(0).requestFocus();
    }

    /**
     * Two side-by-side screens of half the width with a 16:9 height, e.g. a 1920-pixel-wide screen
     * gives 960x540 each.
     */
    private void layoutTwoScreens() {
        int halfWidth = screenInfo.screenWidth / 2;
        int halfHeight = halfWidth * 9 / 16;
        ArrayList<BaseScreen> screens = videoOperation.getScreens();

        screens.get(0).setLayoutParams(halfWidth, halfHeight);
        screens.get(0).getView().setLayoutParams(new LayoutParams(halfWidth, halfHeight));

        screens.get(1).setLayoutParams(halfWidth, halfHeight);
        screens.get(1).getView().setLayoutParams(new LayoutParams(halfWidth, halfHeight));
        gridLayout.setIsTwoScreen(true);
        gridLayout.updatePosition(screens);

        // A pending focusIndex, left by a full-screen view, wins over the default of screen 0 and
        // is consumed here.
        if (focusIndex >= 0) {
            screens.get(focusIndex).requestFocus();
            focusIndex = -1;
        } else {
            screens.get(0).requestFocus();
        }
    }

    /**
     * Clicks are ignored in modes 0 and 1; the other modes hand off to handleScreenClick.
     */
    OnClickListener screenClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (screenInfo.displayMode == 0
                    || screenInfo.displayMode == 1) {
                return;
            }
            handleScreenClick();
        }
    };

    /**
     * Two ACTION_DOWN events 100 to 500 ms apart count as a double tap, e.g. taps at 1000 and 1300
     * ms match, while 50 ms apart does not. A match on a screen with a user enters full screen
     * when none is active and exits otherwise. Returning false lets the click listener still
     * receive the events.
     */
    OnTouchListener screenTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (screenInfo.displayMode == 0
                    || screenInfo.displayMode == 1) {
                return false;
            }
            if (MotionEvent.ACTION_DOWN == event.getAction()) {
                BaseScreen screen = (BaseScreen) v;
                long lastTime = lastClickTime;
                lastClickTime = System.currentTimeMillis();
                if (lastClickTime - lastTime > 100 && lastClickTime - lastTime < 500) {
                    lastClickTime = 0;
                    if (screen.userId != 0) {
                        if (fullScreenUserId == 0) {
                            callback.FullVideo(screen.userId, screen.mediaId);
                        } else {
                            callback.exitFullVideo();
                        }
                    }
                }
            }
             return false;
        }
    };

    /**
     * Outside full screen, the first focused screen is sent to full screen only if it has a user.
     * In full screen, the stored stream is looked up again: if it has gone the host is told to
     * exit, otherwise it is requested again so the layout is refreshed.
     */
    private void handleScreenClick() {
        ArrayList<BaseScreen> screens = videoOperation.getScreens();
        if (callback == null) {
            return;
        }
        if (focusIndex < 0) {
            for (BaseScreen screen : screens) {
                if (screen.isFocused()) {
                    if (screen.userId != 0) {
                        callback.FullVideo(screen.userId, screen.mediaId);
                    }
                    break;
                }
            }
        } else {
            if (videoOperation.isScreenExistIndex(fullScreenUserId, fullScreenMediaId) < 0) {
                callback.exitFullVideo();
            } else {
                callback.FullVideo(fullScreenUserId, fullScreenMediaId);
            }
        }
    }

    public void setCallback(FullScreenCallback callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the host: FullVideo asks to enter full screen, exitFullVideo asks to leave
     * it, and changeLayout reports that the grid was rebuilt.
     */
    public interface FullScreenCallback {
        void FullVideo(long userId, int mediaId);
        void exitFullVideo();
        void changeLayout();
    }

    /**
     * 全屏展示指定媒体流
     */
    public boolean showFullScreen(long userId, int mediaId) {
        // Ids are stored before the lookup, so they stay set even when the stream is not found.
        fullScreenUserId = userId;
        fullScreenMediaId = mediaId;
        focusIndex = videoOperation.isScreenExistIndex(fullScreenUserId, fullScreenMediaId);
        // When found, the screen is given 1x1 grid params and the full display size, only its
        // index is left visible, and focusIndex is kept so the next setDisplayMode refocuses it.
        if (focusIndex >= 0) {
            ArrayList<BaseScreen> screens = videoOperation.getScreens();
            screens.get(focusIndex).getView().setLayoutParams(createLayoutParams(1));
            screens.get(focusIndex).setLayoutParams(screenInfo.screenWidth, screenInfo.screenHeight);
            gridLayout.setFullScreen(fullScreenUserId, fullScreenMediaId);

            gridLayout.updatePosition(screens);
            screens.get(focusIndex).requestFocus();

            setScreenBackground(R.drawable.video_close_background);
            videoOperation.showVisibleVideoByIndex(focusIndex);
            return true;
        } else {
            callback.exitFullVideo();
            return false;
        }
    }

    @Override
    public void addView(BaseScreen screen) {
        // Called by VideoOperation to attach a newly created screen's view to the grid.
        gridLayout.addView(screen.getView(), screen);
    }

    /**
     * Clears the ids and all special grid flags first so every mode starts from a plain grid;
     * modes -1 and -2 stop after hiding everything, and 0 and 2 hand off to their own layouts.
     */
    public void setDisplayMode(int displayMode) {
        fullScreenUserId = 0;
        fullScreenMediaId = 0;
        screenInfo.displayMode = displayMode;
        int count = convertDisplayMode(displayMode);
        updateVisibility(count);
        this.videoOperation.setIsPhotoInPhto(false);
        gridLayout.setIsPhotoInPhoto(false);
        gridLayout.setIsTwoScreen(false);
        gridLayout.setFullScreen(0, 0);

        switch (displayMode) {
            case -4:
            case -3:
                setScreenBackground(R.drawable.video_close_background_threescreen);
                break;
            case -2:
            case -1:
                return;
            case 0:
                setScreenBackground(R.drawable.video_close_background);
                layoutPictureInPicture();
                return;
            case 2:
                setScreenBackground(R.drawable.video_close_background);
                layoutTwoScreens();
                return;
            default:
                setScreenBackground(R.drawable.video_close_background);
                break;
        }

        LayoutParams defaultParams = createLayoutParams(count);

        // Three-window modes use a quarter of the width per video instead of dividing by the
        // column count, e.g. 1920 gives 480.
        if (count == 3) {
            screenInfo.videoWidth = screenInfo.screenWidth / 4;
        } else {
            screenInfo.videoWidth = screenInfo.screenWidth / gridLayout.getColumn();
        }
        screenInfo.videoHeight = screenInfo.screenHeight / gridLayout.getRow();
        ArrayList<BaseScreen> screens = videoOperation.getScreens();

        LayoutParams params = new LayoutParams(-2, -2);
        params.columnSpan = 1;
        params.rowSpan = 1;

        // Screen 0 covers its span in cells and the rest are one cell minus one pixel, e.g. mode 6
        // on 1920x1080 gives 640x360 cells, so screen 0 is 1280x720 and the others are 639x359.
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                screens.get(i).getView().setLayoutParams(defaultParams);
                screens.get(i).setLayoutParams(screenInfo.videoWidth * defaultParams.columnSpan,
                        screenInfo.videoHeight * defaultParams.rowSpan);
            } else {
                screens.get(i).getView().setLayoutParams(params);
                screens.get(i).setLayoutParams(screenInfo.videoWidth - 1, screenInfo.videoHeight - 1);
            }
        }
        gridLayout.updatePosition(screens);
        // A pending full-screen index gets focus back first; positive modes otherwise focus screen
        // 0, and three-window modes move focus to screen 0 only when the focused screen has no
        // user.
        if (focusIndex >= 0) {
            screens.get(focusIndex).requestFocus();
            focusIndex = -1;
        } else if (displayMode > 0) {
            screens.get(0).requestFocus();
        } else if (displayMode == -3 ||
                displayMode == -4) {
            for (int i = 0; i < screens.size(); i++) {
                if (screens.get(i).getView().isFocused()) {
                    if (screens.get(i).userId <= 0) {
                        screens.get(0).requestFocus();
                    }
                }
            }
        }
    }

    public void setLoadingView(View view) {
        loadingView = view;
    }

    /**
     * True only outside full screen and when the new count is below the visible count, e.g. mode 4
     * with count 3; in modes -1 and -2 the visible count is 0, so it is never true there.
     */
    @Override
    public boolean judgeLayoutChange(int count) {
        return (fullScreenUserId == 0) && (count < convertDisplayMode(screenInfo.displayMode));
    }

    /**
     * In full screen the stored stream is re-evaluated; otherwise the current mode is rebuilt and
     * the host is notified.
     */
    @Override
    public void onChangeLayout() {
        if (focusIndex != -1) {
            handleScreenClick();
        } else {
            setDisplayMode(screenInfo.displayMode);
            callback.changeLayout();
        }
    }
}
