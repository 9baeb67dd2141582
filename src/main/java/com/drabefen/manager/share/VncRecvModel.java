/*
 * Lazily created singleton that handles receiving another participant's screen share. It renders
 * incoming frames through VncViewMP onto a SurfaceView, opens and closes the matching audio stream
 * through MultiAvmp, and keeps the receive entry in ShareBeanManager in step with each user's VNC
 * state. updateVncState is the entry point for state changes: it adds or removes the receive bean,
 * starts or stops audio, and then tells the registered VNCStateChangeListeners. Listener callbacks
 * run directly when already on the UI thread and are otherwise posted to a main-looper Handler,
 * while Observable observers are notified only for changes tied to the virtual VNC user.
 * releaseObj clears observers and listeners and drops the instance, so the next getInstance builds
 * a fresh one with a new SurfaceView.
 */
package com.drabefen.manager.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.drabefen.manager.R;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.util.UiHelper;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.interfaces.AudioDevice;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;
import com.drabefen.nativeapi.interfaces.MultiAvmp;
import com.drabefen.nativeapi.interfaces.VncViewMP;
import com.drabefen.nativeapi.interfaces.VncViewMPNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class VncRecvModel extends Observable implements VncViewMPNotify {

    /**
     * 是否正在观看屏幕
     */
    private volatile boolean isStartShareScreen   = false;
    /**
     * Created in the constructor from the application context, replaced by setSurfaceView and
     * nulled by onDestroy; whatever it holds when startRecvShareScreen runs is the surface handed
     * to the native viewer.
     */
    private          SurfaceView surfaceView = null;
    private MeetingRoomConfState meetingRoomConfState;
    /**
     * Created by getInstance on first use and reset to null by releaseObj.
     */
    private static VncRecvModel instance = null;

    /**
     * Becomes null after releaseObj; the methods that iterate or add to it check for null first,
     * so they do nothing on a released instance.
     */
    private List<VNCStateChangeListener> vncStateChangeListenerList = null;
    /**
     * Read by startRecvShareScreen: when false, the bean's title is still updated, but no frames
     * are requested and isStartShareScreen stays false.
     */
    private boolean isVideoEnable = true;

    private VncRecvModel(Context context) {
        surfaceView = new SurfaceView(context);
        vncStateChangeListenerList = new ArrayList<>();
    }

    public static VncRecvModel getInstance() {
        if (instance == null) {
            instance = new VncRecvModel(BaseApplication.getContext());
        }
        return instance;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * 是否正在屏幕共享
     */
    public boolean isStartShareScreen() {
        return isStartShareScreen;
    }

    /**
     * False when UserModel reports no virtual VNC user as well as when that user's VNC is not
     * done.
     */
    public boolean isVirtualUserVncDone() {
        BaseUser vncVirtualUser = UserModel.getInstance().getVncVirtualUser();
        if (vncVirtualUser != null && vncVirtualUser.isVncDone()) {
            return true;
        }
        return false;
    }

    /**
     * Observable calls its observers only after setChanged; the argument is null, so observers
     * must re-read the state from this model or UserModel.
     */
    private void notifyVirtualUserVncStateChanged() {
        setChanged();
        notifyObservers(null);
    }

    /**
     * Observers and listeners are cleared before the singleton is dropped; a Handler message still
     * queued at that point finds a null list and returns.
     */
    public static void releaseObj() {
        if (instance != null) {
            instance.deleteObservers();
            instance.vncStateChangeListenerList.clear();
            instance.vncStateChangeListenerList = null;
            instance = null;
        }
    }

    /**
     * Delivers to every listener on the main thread: a direct loop when already there, otherwise
     * the user travels in msg.obj under VNCSTATECHANGE to the handler below.
     */
    private void vncStateChange(BaseUser obj) {
        if (vncStateChangeListenerList != null) {
            if (UiHelper.isUiThread()) {
                for (VNCStateChangeListener listener : vncStateChangeListenerList) {
                    listener.vncStateChange(obj);
                }
            } else {
                Message message = new Message();
                message.obj = obj;
                message.what = VNCStateChangeListener.VNCSTATECHANGE;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Same dispatch as vncStateChange but with no payload; Message.obtain takes a pooled message
     * already targeted at the handler.
     */
    private void vncViewMPNotify() {
        if (vncStateChangeListenerList != null) {
            if (UiHelper.isUiThread()) {
                for (VNCStateChangeListener listener : vncStateChangeListenerList) {
                    listener.vncViewMPNotify();
                }
            } else {
                handler.sendMessage(Message.obtain(handler, VNCStateChangeListener.VNCVIEWMPNOTYFI));
            }
        }
    }

    /**
     * Bound to the main looper, so listener calls made through it always run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can arrive after releaseObj has nulled the list.
            if (vncStateChangeListenerList == null) {
                return;
            }
            switch (msg.what) {
                case VNCStateChangeListener.VNCSTATECHANGE:
                    for (VNCStateChangeListener listener : vncStateChangeListenerList) {
                        listener.vncStateChange((BaseUser) msg.obj);
                    }
                    break;
                case VNCStateChangeListener.VNCVIEWMPNOTYFI:
                    for (VNCStateChangeListener listener : vncStateChangeListenerList) {
                        listener.vncViewMPNotify();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Only the surface is dropped; listeners, observers and the singleton itself are released by
     * releaseObj.
     */
    public void onDestroy() {
        surfaceView = null;
    }

    /**
     * The native viewer calls back here because startRecvShareScreen passed this; userId and event
     * are ignored, and each notification becomes one vncViewMPNotify per listener.
     */
    @Override
    public void onVncViewMPNotify(long userId, long event) {
        vncViewMPNotify();
    }

    public void setMeetingRoomConfState(MeetingRoomConfState meetingRoomConfState) {
        this.meetingRoomConfState = meetingRoomConfState;
    }

    public void setShareScreenIsShowing() {
        ShareBeanManager.setVncRecvShow();
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setVideoEnable(boolean videoEnable) {
        isVideoEnable = videoEnable;
    }

    public void setVncStateChangeListener(VNCStateChangeListener stateChangeListener) {
        if (vncStateChangeListenerList == null) {
            return;
        }

        vncStateChangeListenerList.add(stateChangeListener);
    }

    /**
     * 开始接受屏幕共享
     *
     * @param id
     * @param name
     */
    public void startRecvShareScreen(long id, String name) {

        // Without a receive bean nothing happens, not even the title update.
        VncShareBean vncRecvBean = ShareBeanManager.getVncRecvBean();

        if (vncRecvBean == null) {
            return;
        }

        vncRecvBean.setTitle(name);

        // 如果视频功能被禁用,则不接收VNC图像
        if (!isVideoEnable) {
            return;
        }

        // The viewer draws into the current surfaceView; the flag is set only after the call
        // returns.
        VncViewMP.getInstance().startVncMP(id, surfaceView, this);

        isStartShareScreen = true;
    }

    /**
     * 接收VNC音频
     *
     * @param userId  发起VNC的用户ID
     * @param audioId
     */
    public void startVncAudio(long userId, byte audioId) {

        // 针对自己不开启音频
        if (userId == UserModel.getInstance().getLocalUser().getUserID()) {
            return;
        }

        // Audio starts only for a share that already has a receive bean.
        VncShareBean vncRecvBean = ShareBeanManager.getVncRecvBean();

        if (vncRecvBean == null) {
            return;
        }

        // The id is stored before validation, so an id of 0 or -1 still overwrites the previous
        // one while opening nothing.
        vncRecvBean.audioId = audioId;

        // isOpeningAudio keeps a second stream from opening for the same bean; 0 and -1 both count
        // as no audio.
        if (vncRecvBean.isOpeningAudio || vncRecvBean.audioId == -1 || vncRecvBean
                .audioId == 0) {
            return;
        }

        AudioDevice audioDevice = AudioDevice.getInstance();
        // A new source is added to the audio device and its handle is passed to startRecvMedia.
        int source = audioDevice.addSource();

        // stopVncAudio passes the same (byte) 1 value, so the two calls must stay in step.
        MultiAvmp.getInstance().startRecvMedia(userId, (byte) 1, audioId, source);

        // Set only after startRecvMedia returns, so an exception there leaves the flag false.
        vncRecvBean.isOpeningAudio = true;

    }

    /**
     * 停止接受屏幕共享
     */
    public void stopRecvShareScreen() {

        // Only the native viewer is stopped; audio and the share bean are handled by stopVncAudio
        // and updateVncState.
        VncViewMP.getInstance().stopVncViewMP();

        isStartShareScreen = false;
    }

    public void stopRecvVirtualUserVnc() {
        BaseUser vncVirtualUser = UserModel.getInstance().getVncVirtualUser();
        // Acts only while the virtual user is done, setting its state to 0 through VncSendModel's
        // MeetingRoomConfState.
        if (vncVirtualUser != null && vncVirtualUser.isVncDone()) {
            VncSendModel.getInstance().setUserVNCState(vncVirtualUser.getUserID(), (byte) 0);
        }
    }

    /**
     * 停止接收VNC音频
     */
    public void stopVncAudio() {

        VncShareBean vncRecvBean = ShareBeanManager.getVncRecvBean();

        if (vncRecvBean == null) {
            return;
        }

        // Closes only a stream that startVncAudio opened with a valid id, addressed by the bean's
        // userId, then resets both fields so a later startVncAudio can open again.
        if (vncRecvBean.isOpeningAudio && vncRecvBean.audioId != -1 && vncRecvBean
                .audioId != 0) {
            MultiAvmp.getInstance().stopRecvMedia(vncRecvBean.userId, (byte) 1, vncRecvBean.audioId);

            vncRecvBean.isOpeningAudio = false;
            vncRecvBean.audioId = 0;
        }

    }

    public void updateVncState(BaseUser user) {
        // Null and local users are ignored; only remote users' state drives reception.
        if (user == null || user.isLocalUser()) return;

        BaseUser virtualUser = UserModel.getInstance().getVncVirtualUser();
        VncShareBean vncRecvBean = ShareBeanManager.getVncRecvBean();
        // While a receive bean exists for another user, updates from this user are dropped, so one
        // received share is tracked at a time.
        if ((vncRecvBean != null) && (vncRecvBean.userId != user.getUserID()))
            return;
        // 如果虚拟用户在接收VNC且自己是主讲则结束本地讲述人
        if (virtualUser != null && virtualUser.isVncDone()) {
            BaseUser localUser = UserModel.getInstance().getLocalUser();
            if (localUser != null && localUser.isMainSpeakerDone() && VncSendModel.getInstance().isVnc()) {
                BaseApplication.getContext().setTopApp();
                // 2L is the value VncSendService.MyBinder uses when adding and removing its own
                // send bean.
                ShareBeanManager.remove(2L);
            }
        }
        // Re-read after the possible removal above, so the branches below see current contents.
        vncRecvBean = ShareBeanManager.getVncRecvBean();
        if (user.isVncDone()) {
            if (vncRecvBean == null) {//不存在VNC对象
                String msg = BaseApplication.getContext().getString(R.string.hst_screen_sharing);
                // With the virtual user done, the bean is created with 1 and then shown from a
                // posted task; otherwise it is created with 3 and not shown here.
                if (virtualUser != null && virtualUser.isVncDone()) {
                    vncRecvBean = new VncShareBean(1, user.getUserID(), msg);
                    ShareBeanManager.add(vncRecvBean);
                    //如果没有在接收Vnc,则发起
                    new Handler(Looper.getMainLooper()).post(() -> {
                        notifyVirtualUserVncStateChanged();
                        ShareBeanManager.setShowById(1L);
                        // 在发起 VNC 的时候，设置布局为普通模式
                        MeetingModel.getInstance().broadcastLayoutMode
                                (RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
                    });
                } else {
                    vncRecvBean = new VncShareBean(3, user.getUserID(), msg);
                    ShareBeanManager.add(vncRecvBean);
                }
            }
            // 如果音频ID有效且没有开启接受VNC音频,则开启音频传输
            if (user.getVncAudioId() != 0 && user.getVncAudioId() != -1 && !vncRecvBean
                    .isOpeningAudio) {
                startVncAudio(user.getUserID(), user.getVncAudioId());
            }
        } else {//vnc已结束
            // Audio is stopped before the bean is removed because stopVncAudio reads the bean's
            // audio id and user id.
            stopVncAudio();
            ShareBeanManager.removeVncRecvBean();
            if (virtualUser != null && virtualUser.isVncNone()) {
                new Handler(Looper.getMainLooper()).post(this::notifyVirtualUserVncStateChanged);
            }
        }
        // In the ended branch, vncRecvBean still refers to the bean read before removal, so the
        // end of a tracked share still reaches listeners.
        if (vncRecvBean != null || virtualUser != null)
            vncStateChange(user);
    }

    public void userVncState(long userId, byte state) {
        // setMeetingRoomConfState must have been called first; the field is dereferenced without a
        // check.
        meetingRoomConfState.userVNCState(userId, state);
    }


    /**
     * This model always invokes both callbacks on the main thread; the constants are the Handler's
     * message codes.
     */
    public interface VNCStateChangeListener {

        int VNCSTATECHANGE = 1;
        int VNCVIEWMPNOTYFI = 2;

        void vncStateChange(BaseUser obj);

        void vncViewMPNotify();

    }

}
