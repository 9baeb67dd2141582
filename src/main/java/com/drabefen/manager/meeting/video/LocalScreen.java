/*
 * Shows the local user's camera preview inside a BaseScreen, with a LocalVideoView as its first
 * child and the focus and info views added over it. openVideo and closeVideo switch the surface
 * between surfaceParams and closeParams and toggle the info text, without removing the view.
 * Camera release and settings changes are forwarded to the LocalVideoView.
 */
package com.drabefen.manager.meeting.video;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.drabefen.nativeapi.adaptor.VideoParam;
import com.drabefen.nativeapi.interfaces.UserManager;

public class LocalScreen extends BaseScreen {

    public LocalScreen(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        surfaceView = new LocalVideoView(context);
        surfaceView.setLayoutParams(closeParams);
        addView(surfaceView, 0, 0);

        // Added after the surface, so these are drawn above the preview.
        addView(focusImageView);
        addView(infoTextView);
    }

    @Override
    public void closeVideo() {
        // The openVideo guard makes repeated closes do nothing.
        if (openVideo) {
            Log.i("screen", "close local video");
            userId = 0;
            openVideo = false;
            infoTextView.setText("");
            infoTextView.setVisibility(View.GONE);

            surfaceView.setLayoutParams(closeParams);

        }
    }

    public void openVideo() {
        if (!openVideo) {
            setUserInfo(UserManager.GetInstance().GetLocalUserID());
            openVideo = true;

            infoTextView.setVisibility(View.VISIBLE);

            // If surfaceParams is null, the surface keeps its closed layout even though the state
            // is open.
            if (null != surfaceParams) {
                surfaceView.setLayoutParams(surfaceParams);
            }

        }
    }

    /**
     * The cast holds because initViews always assigns a LocalVideoView.
     */
    public void releaseVideo() {
        ((LocalVideoView) surfaceView).closeCamera();
    }

    @Override
    public void setLayoutParams(int left, int top) {
        super.setLayoutParams(left, top);

        // After the base class repositions, the surface gets the layout that matches the open
        // state.
        if (openVideo) {
            surfaceView.setLayoutParams(surfaceParams);
        } else {
            surfaceView.setLayoutParams(closeParams);
        }
    }

    public void setVideoParam(VideoParam videoParam) {
        ((LocalVideoView) surfaceView).setVideoParam(videoParam);
    }
}
