/*
 * Shows one participant's video in a frame with a name label, a loading image and a focus outline.
 * bindVideo creates a SurfaceView and, for a remote user, registers a remote render and starts
 * receiving media. The surface callbacks then hand the holder to the camera controller for local
 * video, or re-attach and unpause the remote render. RenderNotifier moves the render notification
 * onto the main thread and hides the loading image once the matching render reports. Visibility
 * changes and off-screen layouts pause or resume reception, and resetVideo releases everything
 * bound; touch, Enter and Back send full-screen or move-to-first broadcasts through VideoModel.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.util.UiHelper;
import com.drabefen.nativeapi.interfaces.MultiAvmp;
import com.drabefen.nativeapi.interfaces.VideoRenderManager;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

/**
 * 视频窗口视图
 *
 */
public class VideoScreenView extends FrameLayout {
    private static final String VIDEO_SCREEN_VIEW = "VideoScreenView";

    private RenderNotifier renderNotifier;
    public SurfaceView surfaceView;
    private VideoInfo videoInfo;
    /**
     * Handle returned by addRemoteRender; onRenderReady accepts only notifications that carry this
     * id.
     */
    private long renderId;

    private int mediaIndex;

    private int mediaSlot;

    // 加载的状态
    private boolean loading;

    // 视频聚焦提示
    protected ImageView focusView;

    //视频用户信息
    protected TextView infoView;

    private ImageView loadingView;

    private Animation loadingAnimation;
    public Context context;

    // 是否允许触控
    private boolean touchEnabled = true;

    // 是否允许在视频上产生聚焦效果
    private boolean focusEnabled;

    // 屏幕的尺寸：供隐藏渲染判断
    private Point screenSize;

    // 视频播放的状态
    private VideoState state;

    /**
     * 枚举播放的状态：停止、播放和暂停
     *
     */
    public enum VideoState {
        STATE_NONE, // 视频窗口没有视频
        STATE_START, // 播放状态
        STATE_PAUSE // 暂停的状态
    }

    /**
     * 构造方法
     *
     * @param context
     */
    public VideoScreenView(Context context) {
        // This constructor builds the child views; the two-argument constructor only sets default
        // values.
        this(context, null);
        // Must be set before initView, which reads this field to create the label and the loading
        // image and to look up the display.
        this.context = context;
        initView(context);
        // The notifier starts unbound; addRemoteRender binds it to this view.
        renderNotifier = new RenderNotifier();
    }

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     */
    public VideoScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediaIndex = 0;
        mediaSlot = 0;
        loading = true;
        loadingView = null;
        loadingAnimation = null;
        touchEnabled = true;
        focusEnabled = true;
        screenSize = new Point();
        state = VideoState.STATE_NONE;
    }

    /**
     * Static, so it holds no implicit reference to the view. Its only link is screenView, which is
     * bound in addRemoteRender and cleared in releaseRender, so notifications after release go
     * nowhere.
     */
    private static class RenderNotifier implements VideoRenderNotify {

        VideoScreenView screenView = null;

        private void notifyRenderReady(long userId, long renderId) {
            dispatchRenderReady(userId, renderId);
        }

        /**
         * 分发渲染准备就绪的消息
         *
         * @param userId
         * @param renderId
         */
        void dispatchRenderReady(long userId, long renderId) {
            if (screenView != null) {
                screenView.onRenderReady(userId, renderId);
            }
        }

        void bindScreen(VideoScreenView screen){
            screenView = screen;
        }

        @Override
        public void onVideoRenderNotify(long userId, long renderId) {
            Logger.debug(VIDEO_SCREEN_VIEW, "onVideoRenderNotify : userID = " + userId + ", renderID = " + renderId);
            // Native notifications may arrive on any thread. Off the UI thread they are posted to
            // the main looper, so onRenderReady runs on the UI thread.
            if (UiHelper.isUiThread()) {
                dispatchRenderReady(userId, renderId);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> notifyRenderReady(userId, renderId));
            }
        }
    }

    /**
     * 初始化视图
     *
     * @param context
     */
    private void initView(Context context) {
        setFocusable(true);
        initInfoView();
        initLoadingView();
        // 设置关闭状态时的背景
        setCloseBackground();
        setPadding(1, 1, 1, 1);
        initLayoutParams();
        focusView = new ImageView(context);
        focusView.setBackgroundResource(R.drawable.video_focus_background);
        focusView.setVisibility(INVISIBLE);
        setFocusable(true);

        // The focus outline is the only child added here; bindVideo adds the others.
        addView(focusView);

        // The display size in pixels is read once and later compared with layout offsets in
        // onLayout.
        readScreenSize(screenSize);
    }

    private void readScreenSize(Point size){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
    }

    /**
     * surfaceView创建回调
     *
     * @param holder
     */
    private void onSurfaceReady(SurfaceHolder holder) {
        // For local video the camera draws into this holder, so the loading image is hidden. For
        // remote video the render is re-attached to the surface and unpaused, matching the pause
        // in onSurfaceDestroyed.
        if (isLocalVideo()) {
            CameraDeviceController.getInstance().setSurfaceViewHolder(holder);
            setProgressViewVisibility(INVISIBLE);
        } else {
            if (videoInfo != null) {
                Logger.info(VIDEO_SCREEN_VIEW, "dealSurfaceViewCreate : start render");
                VideoRenderManager.getInstance().setRemoteRenderWnd(renderId, surfaceView, renderNotifier);
                VideoRenderManager.getInstance().pauseRender(renderId, false);
            }
        }
        // loading is set true in both branches, even after setProgressViewVisibility cleared it,
        // so a later render-ready notification is still accepted.
        loading = true;
    }

    /**
     * 构建视频用户显示的名称
     *
     * @param user
     * @return
     */
    private String buildUserName(BaseUser user) {
        String userName = "";
        if (user != null) {
            userName = user.getNickName();
            // With more than one channel the 1-based media number from the bound videoInfo is
            // appended; e.g. media id 0 gives "Name 1".
            if (user.getVideoManager().getChannelCount() > 1L) {
                userName += " " + (videoInfo.getMediaId() + 1);
            }
        }
        return userName;
    }

    /**
     * 设置渲染暂停的状态
     *
     * @param visibility
     */
    private void setRenderPaused(boolean visibility) {
        // true resumes both receiving and rendering and marks STATE_START; false pauses both and
        // marks STATE_PAUSE.
        MultiAvmp.getInstance().pauseRecvMedia(videoInfo.getUserId(), (byte) 2, videoInfo.getMediaId(),
                !visibility);
        VideoRenderManager.getInstance().pauseRender(renderId, !visibility);
        state = visibility ? VideoState.STATE_START : VideoState.STATE_PAUSE;
    }

    private void createSurfaceView(){
        // Each bind creates a fresh surface whose creation and destruction drive onSurfaceReady
        // and onSurfaceDestroyed.
        surfaceView = new SurfaceView(context);
        surfaceView.setVisibility(VISIBLE);
        surfaceView.getHolder().addCallback(surfaceCallback);
        surfaceView.setOnTouchListener(touchListener);
    }

    /**
     * surfaceView销毁回调
     *
     */
    private void onSurfaceDestroyed() {
        // Only remote video pauses its render and shows the loading image while the surface is
        // gone. The pause is skipped while renderId is not positive.
        if (!isLocalVideo()) {
            if (videoInfo != null && renderId > 0) {
                Logger.info(VIDEO_SCREEN_VIEW, "dealSurfaceViewDestroy : pause render");
                VideoRenderManager.getInstance().pauseRender(renderId, true);
            }
            setProgressViewVisibility(VISIBLE);
        }
        loading = true;
    }

    /**
     * 设置关闭的背景
     *
     */
    private void setCloseBackground() {
        this.setBackgroundResource(R.drawable.video_close_background);
    }

    /**
     * 添加远端渲染
     *
     */
    private void addRemoteRender() {
        // Bound before the render is added, so notifications from the new render reach this view.
        renderNotifier.bindScreen(this);
        renderId = VideoRenderManager.getInstance().addRemoteRender(videoInfo.getUserId(), videoInfo.getMediaId(),
                surfaceView, renderNotifier);
        VideoRenderManager instance = VideoRenderManager.getInstance();
        // startRecvRender reads renderId, so it runs last.
        instance.setRemoteRenderWnd(renderId, surfaceView, renderNotifier);
        instance.setRemoteRenderDisplayMode(renderId, 2);
        startRecvRender();
    }

    /**
     * 释放渲染资源
     *
     */
    private void releaseRender() {
        if (videoInfo != null) {
            // Stops the media and removes the render only when a video is bound, then unbinds the
            // notifier so late notifications are dropped. The views are removed in every case.
            MultiAvmp.getInstance().stopRecvMedia(videoInfo.getUserId(), (byte) 2, videoInfo.getMediaId());
            VideoRenderManager.getInstance().removeRemoteRender(renderId);
            renderNotifier.bindScreen(null);
        }
        removeView(surfaceView);
        removeView(infoView);
    }

    /**
     * 设置进度视图的显示状态
     *
     * @param visibility
     */
    private void setProgressViewVisibility(int visibility) {
        loadingView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            loadingView.startAnimation(loadingAnimation);
        } else {
            loadingView.clearAnimation();
        }
        // Sets loading to match the loading image: true when it is visible.
        loading = (visibility == VISIBLE);
    }

    /**
     * 设置视频用户信息
     *
     * @param videoInfo
     */
    private void setVideoUserInfo(VideoInfo videoInfo) {
        String userName = buildUserName(videoInfo.getVideoUser());
        infoView.setText(userName);
        infoView.setVisibility(View.VISIBLE);
    }

    /**
     * 重置视频
     *
     */
    public void resetVideo() {
        // releaseRender already removes the label. This also removes the loading image, leaves it
        // stopped and invisible, and returns to STATE_NONE, so setVideoShown becomes a no-op.
        releaseRender();
        removeView(infoView);
        removeView(loadingView);
        setProgressViewVisibility(INVISIBLE);
        state = VideoState.STATE_NONE;
        videoInfo = null;
    }

    /**
     * 渲染就绪的接口
     *
     * @param userId
     * @param renderId
     */
    public void onRenderReady(long userId, long renderId) {
        // Accepted only while loading, and only for the bound user and the current render id, so
        // stale or repeated notifications are ignored.
        if (!loading) {
            return;
        }
        if (videoInfo == null || userId != videoInfo.getUserId() || renderId != this.renderId) {
            return;
        }
        loading = false;
        setProgressViewVisibility(INVISIBLE);
        // Sets the surface background to fully transparent.
        surfaceView.setBackgroundColor(0x0);
        Logger.debug(VIDEO_SCREEN_VIEW, "video loading Finish");
    }

    /**
     * 设置视频用户
     *
     * @param user
     */
    public void setUserName(BaseUser user) {
        // The channel suffix uses the bound videoInfo's media id, not one taken from this user.
        String userName = buildUserName(user);
        infoView.setText(userName);
    }

    /**
     * SurfaceView回调处理接口
     *
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.info(VIDEO_SCREEN_VIEW, "surfaceDestroyed");
            onSurfaceDestroyed();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.info(VIDEO_SCREEN_VIEW, "surfaceCreated");
            onSurfaceReady(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * 手势事件的监听处理
     *
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent arg0) {
            // A double tap toggles full screen, starting from the video's current flag.
            if (videoInfo != null) {
                // 广播视频视图全屏
                VideoModel.getInstance().broadcastVideoFullScreen(videoInfo, !videoInfo.isFullScreen());
            }
            return super.onDoubleTap(arg0);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            if (videoInfo != null) {
                // 画中画布局的情况下
                if (MeetingModel.getInstance().isLayoutPhotoInPhoto()) {
                    // In picture-in-picture, a single tap on any video that is not at position 0
                    // moves it to the first slot.
                    if (videoInfo.getPosition() != 0) {
                        VideoModel.getInstance().broadcastVideoToFirst(videoInfo);
                    }
                }
            }
            return super.onSingleTapConfirmed(motionEvent);
        }
    });

    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (touchEnabled) {
                gestureDetector.onTouchEvent(event);
            }
            // Touches are consumed even while touch is disabled, so they never reach the parent's
            // handlers.
            return true;
        }
    };

    public void bindVideo(VideoInfo videoInfo) {
        // A null video is ignored and leaves the current state unchanged.
        if (videoInfo == null)
            return;
        this.videoInfo = videoInfo;
        createSurfaceView();
        // Local video gets no remote render and no loading image here; its camera is attached when
        // the surface is created.
        if (!this.videoInfo.isLocalUser()) {
            addRemoteRender();
            setProgressViewVisibility(VISIBLE);
        }
        state = VideoState.STATE_START;
        setVideoUserInfo(videoInfo);

        addView(surfaceView);
        addView(infoView);
        addView(loadingView);
        // focusView应始终显示在最上层
        removeView(focusView);
        addView(focusView);
    }

    /**
     * 设置视频是否显示
     *
     * @param visibility
     */
    public void setVideoShown(boolean visibility) {
        // Without a bound video nothing changes, and local video is never hidden or paused here.
        if (state == VideoState.STATE_NONE) {
            return;
        }
        if (!isLocalVideo()) {
            // 远端渲染，控制显示、隐藏
            setVisibility(visibility ? VISIBLE : INVISIBLE);
            // 发停止收流指令
            setRenderPaused(visibility);
        }
    }

    /**
     * 初始化加载视图
     *
     */
    public void initLoadingView() {
        loadingView = new ImageView(context);
        loadingView.setImageResource(R.drawable.global_loading);
        // The animation is loaded from the application context and given a linear interpolator so
        // it runs at a constant speed.
        loadingAnimation = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.global_loading_anim);
        LinearInterpolator lir = new LinearInterpolator();
        loadingAnimation.setInterpolator(lir);

        FrameLayout.LayoutParams oFrameParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        oFrameParams2.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(oFrameParams2);

        setProgressViewVisibility(INVISIBLE);
    }

    /**
     * 初始化视频信息视图
     *
     */
    public void initInfoView() {

        infoView = new TextView(context);
        FrameLayout.LayoutParams oFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        oFrameParams.gravity = Gravity.LEFT | Gravity.TOP;
        oFrameParams.leftMargin = 20;
        oFrameParams.topMargin = 20;
        infoView.setLayoutParams(oFrameParams);
        infoView.setBackgroundResource(R.drawable.video_info_background);
        infoView.setTextColor(0xffffffff);
        infoView.setSingleLine();
        infoView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        infoView.setPadding(15, 0, 15, 0);
        infoView.setGravity(Gravity.CENTER);
    }

    /**
     * 初始化布局参数
     */
    public void initLayoutParams() {
        LayoutParams oFrameParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        oFrameParams.gravity = Gravity.CENTER;

        setLayoutParams(oFrameParams);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The action check applies only to DPAD_CENTER; KEYCODE_ENTER events of either action
        // pass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (videoInfo != null) {
                // In picture-in-picture the video is moved to the first slot; otherwise it is sent
                // to full screen.
                if (MeetingModel.getInstance().isLayoutPhotoInPhoto()) {
                    VideoModel.getInstance().broadcastVideoToFirst(videoInfo);
                } else {
                    VideoModel.getInstance().broadcastVideoFullScreen(videoInfo, true);
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * Bound to the looper of the thread that constructs the view. It runs hideFocusTask, which
     * hides the outline 3 s after it is shown.
     */
    Handler handler = new Handler();
    private Runnable hideFocusTask = new Runnable() {

        @Override
        public void run() {
            focusView.setVisibility(View.INVISIBLE);
        }
    };

    public void showFocusHint() {
        if (focusView != null) {
            // Shows the outline only while this view has focus and focusing is enabled.
            if (hasFocus()) {
                if (focusEnabled) {
                    focusView.setVisibility(VISIBLE);
                    handler.postDelayed(hideFocusTask, 3000);
                }
            }
        }
    }

    /**
     * 开始接收渲染数据
     *
     */
    public void startRecvRender() {
        // Needs a bound videoInfo and the renderId set by addRemoteRender.
        MultiAvmp.getInstance().startRecvMedia(videoInfo.getUserId(), (byte) 2, videoInfo.getMediaId(), renderId);
        state = VideoState.STATE_START;

        Logger.info(VIDEO_SCREEN_VIEW, "open render RenderId = " + renderId);
    }

    /**
     * 判断视频信息是否为空
     *
     * @return
     */
    public boolean isVideoEmpty() {
        return videoInfo == null;
    }

    /**
     * 获取视频信息类
     *
     * @return
     */
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * 判断是否为本地视频
     *
     * @return
     */
    public boolean isLocalVideo() {
        // Returns false when no video is bound.
        return videoInfo != null && videoInfo.isLocalUser();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (focusView != null) {
            // Losing focus hides the outline at once and cancels the pending hide, so that an old
            // task cannot hide an outline shown later.
            if (gainFocus && focusEnabled) {
                focusView.setVisibility(VISIBLE);
                handler.postDelayed(hideFocusTask, 3000);
            } else {
                focusView.setVisibility(INVISIBLE);
                handler.removeCallbacks(hideFocusTask);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When a video is bound outside picture-in-picture, Back exits full screen and consumes
        // the key. In picture-in-picture it returns false so the key passes on.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            if(videoInfo != null){
                if(!MeetingModel.getInstance().isLayoutPhotoInPhoto()){
                    VideoModel.getInstance().broadcastVideoFullScreen(videoInfo, false);
                }else{
                    return false;
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // l and t are offsets within the parent, compared with the display size read at
        // construction. E.g. on a 1920x1080 display, a view laid out at l = 1920 counts as off
        // screen, and a playing stream is paused.
        if (videoInfo != null && (screenSize.x <= l || screenSize.y <= t)) {
            // l或t超出屏幕宽高，发停止收流指令
            if (state != VideoState.STATE_START) {
                return;
            }
            setRenderPaused(false);
        } else if (videoInfo != null && state == VideoState.STATE_PAUSE && getVisibility() == VISIBLE) {
            setRenderPaused(true);
        }
    }

    /**
     * 设置是否支持触控模式
     *
     * @param touchable
     */
    public void setTouchable(boolean touchable) {
        this.touchEnabled = touchable;
    }

    /**
     * 设置是否支持聚焦
     *
     * @param videoFocusable
     */
    public void setVideoFocusable(boolean videoFocusable) {
        this.focusEnabled = videoFocusable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The surface and focus outline get the exact sizes from the specs, and the label is
        // capped at 5/6 of the measured width; e.g. 1200 px wide allows at most 1000 px.
        FrameLayout.LayoutParams oFrameParams = new FrameLayout.LayoutParams(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        if (surfaceView != null && infoView != null) {
            infoView.setMaxWidth(getMeasuredWidth() * 5 / 6);
            surfaceView.setLayoutParams(oFrameParams);
        }
        if (focusView != null) {
            focusView.setLayoutParams(oFrameParams);
        }
    }

    /**
     * 设置特殊的宽高比，使用16:9是4:3以外其他比例的宽高
     *
     * @param supplementaryBorder
     */
    public void setSpecialAspectRatio(boolean supplementaryBorder) {
        if (supplementaryBorder) {
            this.setBackgroundResource(R.drawable.video_close_background_threescreen);
        } else {
            this.setBackgroundResource(R.drawable.video_close_background);
        }
    }

    /**
     * 设置视频名称控件
     *
     * @param videoName
     */
    public void setTextVideoName(String videoName) {
        infoView.setText(videoName);
    }

    /**
     * @param visibility 要显示或隐藏该控件标志位
     */
    public void setVisibilityInfoTextView(boolean visibility) {
        // Hiding uses GONE, so the label then takes no layout space.
        if (visibility) {
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置视频窗口顶层浮空
     * @param isOnTop
     */
    public void setZOrderMediaOverlay(boolean isOnTop) {
        // Does nothing until a video is bound and its surface is created.
        if (surfaceView != null && videoInfo != null) {
            removeView(surfaceView);
            surfaceView.setZOrderOnTop(isOnTop);
            surfaceView.setZOrderMediaOverlay(isOnTop);

            if (!videoInfo.isLocalUser()) {
                //设置不透明，保证video不透过背景
                surfaceView.setBackgroundColor(0xff000000);
            }
            
            addView(surfaceView);

            // After the surface is re-added, the outline and then the label are re-added, so both
            // stay after it in child order with the label last.
            removeView(focusView);
            addView(focusView);//焦点在视频之上
            removeView(infoView);
            addView(infoView);//名字在所有视频之上
        }
    }
}
