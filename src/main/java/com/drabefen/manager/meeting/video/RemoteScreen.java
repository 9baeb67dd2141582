/*
 * Shows one remote participant's video channel inside a frame, starting, pausing, resuming and
 * stopping the native media receive and render for it. openVideo either resumes a paused screen
 * or, from the empty state, registers a remote render on the surface and starts receiving; the
 * first render notification hides the loading indicator 800 ms later. The private state field,
 * together with the inherited openVideo flag and the userId, mediaId and rederId fields, decides
 * which calls act: pauseVideo works only after a start, restartVideo only after a pause, and
 * closeVideo only while open. closeVideo resets the ids to zero, so callers can treat userId 0 as
 * an empty screen.
 */
package com.drabefen.manager.meeting.video;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.drabefen.manager.application.BaseApplication;
import com.drabefen.nativeapi.interfaces.MultiAVMP;
import com.drabefen.nativeapi.interfaces.VideoRenderManager;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

public class RemoteScreen extends BaseScreen {

    /**
     * Default spinner, used whenever setProgressBarResource has not supplied progressImageView.
     */
    private ProgressBar progressBar;
    private Context mContext;

    /**
     * Lifecycle states: STATE_NONE before opening or after closing, STATE_START while receiving,
     * STATE_PAUSE after pauseVideo.
     */
    private final static int STATE_NONE = 0;
    private final static int STATE_START = 1;
    private final static int STATE_PAUSE = 2;
    private int state = STATE_NONE;
    /**
     * Set by the first render notification so that later frames of the same start don't post
     * another hide task; it is cleared on each open and each pause.
     */
    private boolean loadFinish = false;

    /**
     * Optional custom indicator with its animation; once set by setProgressBarResource, every show
     * and hide goes through setProgressState instead of progressBar.
     */
    private ImageView progressImageView = null;
    private Animation progressAnimation = null;

    public RemoteScreen(Context context) {
        super(context);
        mContext = context;
        initViews(mContext);
    }

    private void initViews(Context context) {

        surfaceView = new SurfaceView(context);
        surfaceView.setVisibility(View.GONE);

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);

        // Children are stacked in add order, so the surface sits at the bottom with the focus
        // frame, caption and spinner drawn over it; the surface is added with a 0 by 0 size.
        addView(surfaceView, 0, 0);
        addView(focusImageView);
        addView(infoTextView);
        addView(progressBar);
    }

    /**
     * Needs setProgressBarResource to have run first, since it uses progressImageView and
     * progressAnimation; every caller checks progressImageView for null before choosing this path.
     */
    private void setProgressState(boolean isShow) {

        if (isShow) {

            progressImageView.setVisibility(View.VISIBLE);
            progressImageView.startAnimation(progressAnimation);
        } else {

            progressImageView.setVisibility(View.GONE);
            progressImageView.clearAnimation();
        }
    }

    public void closeVideo() {

        if (openVideo) {

            Log.i("screen", "close remote video");
            surfaceView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.GONE);
            if (progressImageView == null) {

                progressBar.setVisibility(View.GONE);
            } else {

                setProgressState(false);
            }
            Log.i("screen", "userId : "+ userId + ", mediaId : " + mediaId +", rederId : "+rederId);
            // Stops the receive before removing the render, then zeros the ids, which marks the
            // screen empty for the lookups in VideoOperation.
            MultiAVMP.getInstance().StopRecvMedia(userId, (byte) 2, mediaId);
            VideoRenderManager.getInstance().RemoveRemoteRender(rederId);

            userId = 0;
            rederId = 0;
            mediaId = 0;
            openVideo = false;
            state = STATE_NONE;
        }
    }

    public void openVideo(long userId, byte mediaId) {

        if (!openVideo) {

            openVideo = true;

            surfaceView.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.VISIBLE);

            // A paused screen keeps its render and ids, so it only resumes the receive instead of
            // building a new render.
            if (state == STATE_PAUSE) {

                restartVideo();
            } else if (state == STATE_NONE) {

                if (surfaceviewbgid != NULL_INT) {
                    surfaceView.setBackgroundResource(surfaceviewbgid);
                }
                if (progressImageView == null) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    setProgressState(true);
                }
                loadFinish = false;
                // Called for rendered frames; only the first call after this open schedules
                // showVideoRunnable.
                VideoRenderNotify notify = new VideoRenderNotify() {                   
                    @Override
                    public void OnVideoRenderNotify(long userId, long renderId) {

                        if (!loadFinish) {
                            loadFinish = true;
                            Handler handler = new Handler();
                            handler.postDelayed(new showVideoRunnable(), 800);
                        }
                    }
                };

                // mediaId is stored before setUserInfo and AddRemoteRender so that both see this
                // channel.
                this.mediaId = mediaId;
                state = STATE_START;

                setUserInfo(userId);

                // The returned render id must be kept, because the receive, display mode, snapshot
                // and removal calls all refer to it.
                rederId = VideoRenderManager.getInstance().AddRemoteRender(userId, mediaId,
                        surfaceView, notify);

                MultiAVMP.getInstance().StartRecvMedia(userId, (byte) 2,
                        this.mediaId, rederId);
                VideoRenderManager.getInstance().SetRemoteRenderDisplayMode(
                        rederId, 2);

                Log.i("screen", "open remote video");
                Log.i("screen", "Remote Screen openVideo , userId : "+ userId + ", mediaId : " + this.mediaId +", rederId : "+rederId);
            }
        }

    }

    public void pauseVideo() {

        // Ignored unless a video has started, so pausing an empty or an already paused screen does
        // nothing.
        if (state == STATE_START) {

            loadFinish = false;
            // The last rendered frame becomes the surface background, so the tile shows a still
            // picture while paused.
            curBitmap = VideoRenderManager.getInstance().GetRemoteRenderPicture(rederId);
            surfaceView.setBackgroundDrawable(new BitmapDrawable(curBitmap));

            MultiAVMP.getInstance().PauseRecvMedia(userId, (byte) 2,
                    mediaId, true);
            state = STATE_PAUSE;
            surfaceView.setVisibility(View.GONE);
            if (progressImageView == null) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                setProgressState(true);
            }

            Log.i("screen", "pause remote video");
            Log.i("screen", "userId : "+ userId + ", mediaId : " + mediaId +", rederId : "+rederId);
        }

    }

    public void restartVideo() {

        if (state == STATE_PAUSE) {

            // Resumes the receive by passing false to the same call that paused it; the render and
            // the ids are reused.
            MultiAVMP.getInstance().PauseRecvMedia(userId, (byte) 2,
                    mediaId, false);
            state = STATE_START;
            surfaceView.setVisibility(View.VISIBLE);

            Log.i("screen", "restart remote video");
            Log.i("screen", "userId : "+ userId + ", mediaId : " + mediaId +", rederId : "+rederId);
        }
    }

    @Override
    public void  setProgressBackground(int resid){

        // Only changes the default spinner's drawable; it has no visible effect once a custom
        // indicator is in use.
        progressBar.setIndeterminateDrawable(mContext.getResources().getDrawable(resid));
    }

    /**
     * Adds the custom indicator on top of the other children; each call creates a new ImageView
     * and points progressImageView at it.
     */
    public void setProgressBarResource(int resid, int aid){

        progressImageView = new ImageView(mContext);
        progressImageView.setImageResource(resid);
        progressAnimation = AnimationUtils.loadAnimation(BaseApplication.getContext(), aid);
        LinearInterpolator lin = new LinearInterpolator();
        progressAnimation.setInterpolator(lin);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressImageView.setLayoutParams(params);
        progressImageView.setVisibility(View.GONE);
        addView(progressImageView);
    }
    /**
     * Posted 800 ms after the first render notification; clears the placeholder background and
     * hides whichever loading indicator is active.
     */
    class showVideoRunnable implements Runnable {
        @Override
        public void run() {
            // 0x000000 has a zero alpha byte, so the background becomes transparent and the
            // rendered video shows through.
            surfaceView.setBackgroundColor(0x000000);
            if (progressImageView == null) {
                progressBar.setVisibility(View.GONE);
            } else {
                setProgressState(false);
            }
        }
    }
}
