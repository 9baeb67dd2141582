package com.drabefen.manager.share;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drabefen.nativeapi.interfaces.VideoRenderManager;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

/**
 * The surface a media share's video is drawn into. MediaShareModel gives it the render; the view
 * hands the render its surface while the surface exists and pauses it otherwise, or while the
 * share is audio only. videoWidth x videoHeight (0 for none) keeps the view to the video's shape.
 */
public class MediaShareView extends SurfaceView implements SurfaceHolder.Callback {

    private final int videoWidth;
    private final int videoHeight;
    private final VideoRenderNotify notify;
    private long renderId;
    private boolean isAudio;
    private boolean surfaceReady;

    public MediaShareView(Context context, int videoWidth, int videoHeight, VideoRenderNotify notify) {
        super(context);
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.notify = notify;
        getHolder().addCallback(this);
    }

    public void setIsAudio(boolean isAudio) {
        this.isAudio = isAudio;
        updateRender();
    }

    /**
     * 0 when no render is drawing here.
     */
    void setRenderId(long renderId) {
        this.renderId = renderId;
        updateRender();
    }

    private void updateRender() {
        if (renderId == 0) {
            return;
        }
        if (surfaceReady && !isAudio) {
            VideoRenderManager.getInstance().setRemoteRenderWnd(renderId, this, notify);
            VideoRenderManager.getInstance().pauseRender(renderId, false);
        } else {
            VideoRenderManager.getInstance().pauseRender(renderId, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if ((long) width * videoHeight > (long) height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        updateRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        updateRender();
    }
}
