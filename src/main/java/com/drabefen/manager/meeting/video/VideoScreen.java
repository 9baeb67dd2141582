/*
 * Ties a video tile's rendering to the lifetime of its SurfaceView surface instead of to explicit
 * start calls. openVideo only records the user and channel and shows the surface; when the surface
 * is created, the local user's tile opens the camera on it and any other user's tile adds a remote
 * render and starts receiving. Hiding the SurfaceView destroys its surface, which snapshots the
 * last frame and pauses the receive; showing it again recreates the surface and starts a fresh
 * render. closeVideo undoes whichever path ran, and the state field gates only openVideo and
 * closeVideo.
 */
package com.drabefen.manager.meeting.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.interfaces.MultiAVMP;
import com.drabefen.nativeapi.interfaces.UserManager;
import com.drabefen.nativeapi.interfaces.VideoRenderManager;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

public class VideoScreen extends FrameLayout implements View.OnFocusChangeListener {

    /**
     * Marks "no resource" in setBackgroundResource; arguments equal to it are skipped.
     */
    public static final int NULL_INT = -1;

    private final int STATE_NONE = 0;
    private final int STATE_START = 1;
    private final int STATE_PAUSE = 2;

    /**
     * Public so that callers can match tiles by user and channel; a userId of 0 means no user.
     */
    public byte mediaId = 0;
    public long userId = 0;

    private SurfaceView surfaceView;
    private ProgressBar progressBar;
    private ImageView focusImageView;
    private TextView infoTextView;

    private Context mContext;
    private int state = STATE_NONE;
    /**
     * Id of the current remote render, 0 when none; it stays 0 on the local user's tile.
     */
    private long rederId = 0;

    /**
     * Stored by setBackgroundResource; NULL_INT until a resource is given.
     */
    protected int progressbgid = NULL_INT;
    protected int surfaceviewbgid = NULL_INT;
    
    /**
     * Lets only the first render notification after each openRemoteVideo schedule the spinner's
     * removal.
     */
    private boolean loadFinish = false;

    public VideoScreen(Context context) {
        super(context);
        initViews(context);
        initValues();
        initListeners();
    }

    private void initViews(Context context) {

        surfaceView = new SurfaceView(context);
        progressBar = new ProgressBar(context);
        focusImageView = new ImageView(context);
        infoTextView = new TextView(context);
        mContext = context;

        // Stacked in add order, so the spinner, focus frame and caption are drawn over the video
        // surface.
        addView(surfaceView);
        addView(progressBar);
        addView(focusImageView);
        addView(infoTextView);
    }

    private void initValues() {
        surfaceView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        focusImageView.setVisibility(View.GONE);
        infoTextView.setVisibility(View.GONE);
    }

    private void initListeners() {

        // The frame must be focusable for onFocusChange to show the focus frame.
        setFocusable(true);
        setOnFocusChangeListener(this);
        // The callback is what actually starts and pauses video, so it is registered once here for
        // the life of the tile.
        surfaceView.getHolder().addCallback(new SurfaceCallBack());
    }

    private void openRemoteVideo() {

        loadFinish = false;
        progressBar.setVisibility(View.VISIBLE);
        
        VideoRenderNotify notify = new VideoRenderNotify() {

            @Override
            public void OnVideoRenderNotify(long userId, long renderId) {

                if (!loadFinish) {
                    loadFinish = true;
                    Handler handler = new Handler();
                    // 800 ms after the first frame, the transparent background (zero alpha in
                    // 0x000000) reveals the video and the spinner is hidden.
                    handler.postDelayed(new Runnable(){
                        public void run() {

                            surfaceView.setBackgroundColor(0x000000);
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 800);
                }
            }
        };
        
        // surfaceCreated runs again each time the surface is recreated, so a render left from the
        // previous surface is removed before a new one is added.
        if (rederId != 0) {
            VideoRenderManager.getInstance().RemoveRemoteRender(rederId);
        }
        rederId = VideoRenderManager.getInstance().AddRemoteRender(userId, mediaId, surfaceView, notify);
        MultiAVMP.getInstance().StartRecvMedia(userId, (byte) 2, mediaId, rederId);
        VideoRenderManager.getInstance().SetRemoteRenderDisplayMode(rederId, 2);
    }

    private void setUserInfo(long userId, int mediaId) {

        this.userId = userId;
        this.mediaId = (byte) mediaId;
        RoomUserInfo roomUser = UserManager.GetInstance().GetUser(userId);
        if (roomUser != null) {
            String strNickName = roomUser.strNickName;
            // Users with more than one channel get a 1-based channel number after the name, so
            // mediaId 0 shows the name followed by " 1"; a null nickname shows empty text.
            if (roomUser.vclmgr.getChannelCount() > 1) {
                strNickName += " " + String.valueOf(mediaId + 1);
            }

            infoTextView.setText(roomUser.strNickName == null ? "" : strNickName);
        }
    }

    public void closeVideo() {

        if (state != STATE_NONE) {

            surfaceView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.GONE);

            // The local user's tile owns the camera while other tiles own a receive and a render,
            // so each is torn down differently.
            if (UserManager.GetInstance().GetLocalUserID() == userId) {

                CameraControl.getInstance(mContext).closeCamera();
            } else {

                MultiAVMP.getInstance().StopRecvMedia(userId, (byte) 2, mediaId);
                VideoRenderManager.getInstance().RemoveRemoteRender(rederId);
                rederId = 0;
            }

            state = STATE_NONE;
        }
    }

    public void openVideo(long userId, byte mediaId) {

        // An open tile keeps its user; closeVideo has to run before openVideo can switch users.
        if (state == STATE_NONE) {

            setUserInfo(userId, mediaId);
            surfaceView.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.VISIBLE);
            state = STATE_START;
        }
    }

    public FrameLayout getView(){

        return this;
    }

    /**
     * Unlike RemoteScreen, these only change visibility and state; hiding or showing the surface
     * is what pauses or restarts the media through SurfaceCallBack.
     */
    public void pauseVideo() {

        surfaceView.setVisibility(View.GONE);
        infoTextView.setVisibility(View.GONE);
        state = STATE_PAUSE;
    }

    public void restartVideo() {

        surfaceView.setVisibility(View.VISIBLE);
        infoTextView.setVisibility(View.VISIBLE);
        state = STATE_START;
    }

    public void setLayoutParams(int width, int height){

        // The focus frame is one pixel smaller than the given size in each direction and centered:
        // 320 by 240 becomes 319 by 239.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width - 1, height - 1);
        lp.gravity = Gravity.CENTER;
        focusImageView.setLayoutParams(lp);
    }

    public void setBackgroundResource(int bg,int fg,int sb, int pb){

        if(bg != NULL_INT){

            super.setBackgroundResource(bg);
        }
        if(fg != NULL_INT){

            focusImageView.setBackgroundResource(fg);
        }
        if(sb != NULL_INT){

            surfaceviewbgid = sb;
        }
        if(pb != NULL_INT){

            progressbgid = pb;
        }
    }

    /**
     * The first int is applied as the caption's background resource and the second as its text
     * color; padding is 15 pixels on the left and right.
     */
    public void setTextParamAndBg(FrameLayout.LayoutParams params, int textColor, int textSize) {
        infoTextView.setBackgroundResource(textColor);
        infoTextView.setTextColor(textSize);
        infoTextView.setLayoutParams(params);
        infoTextView.setPadding(15, 0, 15, 0);
        infoTextView.setGravity(Gravity.CENTER);
    }

    private class SurfaceCallBack implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {

            // A size or format change reopens the camera for the local user only; nothing is done
            // here for remote users.
            if (UserManager.GetInstance().GetLocalUserID() == userId) {

                CameraControl.getInstance(mContext).openCamera(surfaceView);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            if (UserManager.GetInstance().GetLocalUserID() == userId) {

                CameraControl.getInstance(mContext).openCamera(surfaceView);
            } else {

                openRemoteVideo();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // Only remote tiles snapshot: the last frame becomes the background so that a still
            // picture stays while the receive is paused.
            if (UserManager.GetInstance().GetLocalUserID() != userId) {

                Bitmap curBitmap = VideoRenderManager.getInstance()
                        .GetRemoteRenderPicture(rederId);
                surfaceView.setBackgroundDrawable(new BitmapDrawable(curBitmap));
                MultiAVMP.getInstance().PauseRecvMedia(userId,
                        (byte) 2, mediaId, true);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean focused) {

        // Shows the focus frame only while the tile holds focus.
        if (focusImageView != null) {

            if (focused) {

                focusImageView.setVisibility(View.VISIBLE);
            } else {

                focusImageView.setVisibility(View.GONE);
            }
        }
    }
}
