/*
 * Holds the current audio parameters and drives audio broadcast state changes for users through a
 * MeetingRoomConfState; it also copies an asset to disk and starts echo detection on the copy.
 * broadcastAudio sends a user down the local or the remote path, and every path ends in a
 * userAudioState call with the user's ID, 0, and a third byte of 0, 1 or 2. setCurAudioParam
 * merges incoming parameters with an optional policy, tells the listener, and then applies the
 * result through ConfDataContainer. Each broadcast helper does nothing until
 * setMeetingRoomConfState has supplied a state object.
 */
package com.drabefen.manager.model;

import android.content.Context;

import com.drabefen.log.Logger;
import com.drabefen.manager.util.IoUtils;
import com.drabefen.nativeapi.adaptor.AudioParam;
import com.drabefen.nativeapi.interfaces.AudioDevice;
import com.drabefen.nativeapi.interfaces.AudioDeviceNotify;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AudioModel {
    private static final String TAG = "AudioModel";

    /**
     * Created lazily by getInstance and cleared by releaseObj, so the next getInstance starts with
     * a default curAudioParam and no policy or listener.
     */
    private static AudioModel instance;
    private MeetingRoomConfState meetingRoomConfState;
    // 音频参数改变监听器
    private OnAudioParamChangeListener onAudioParamChangeListener;

    // 管理端强制设置的音频参数, 不为-1的字段，将覆盖sdk音频参数中的对应字段
    private AudioParam audioParamPolicy = null;

    /**
     * Starts as a default AudioParam; without a policy it is replaced by the caller's object, and
     * with a policy its fields are overwritten in place.
     */
    private AudioParam curAudioParam = new AudioParam();


    public interface OnAudioParamChangeListener{
        void audioParamChange(AudioParam audioParam);
    }

    public static AudioModel getInstance() {
        if (instance == null) {
            instance = new AudioModel();
        }
        return instance;
    }

    static void releaseObj() {
        if(AudioModel.instance != null){
            AudioModel.instance = null;
        }
    }

    /**
     * The three helpers differ only in the third byte: 2 here, 1 for wait and 0 for none. Each is
     * skipped while meetingRoomConfState is null.
     */
    private void startAudioBroadcastDone(BaseUser localUser) {
        if (meetingRoomConfState != null) {
            meetingRoomConfState.userAudioState(localUser.getUserID(), (byte) 0,
                    (byte) 2);
        }
    }

    private void startAudioBroadcastWait(BaseUser localUser) {
        if (meetingRoomConfState != null) {
            meetingRoomConfState.userAudioState(localUser.getUserID(), (byte) 0,
                    (byte) 1);
        }
    }

    private void stopAudioBroadcastNone(BaseUser localUser) {
        if (meetingRoomConfState != null) {
            meetingRoomConfState.userAudioState(localUser.getUserID(), (byte) 0,
                    (byte) 0);
        }
    }

    /**
     * Without audio permission it returns false and changes nothing. Attenders toggle between wait
     * (1) and none (0) according to isSpeechNone; everyone else toggles between done (2) and none.
     * It returns true once permission passes, even when no state object is set and nothing is
     * sent.
     */
    private boolean broadcastLocalUserAudio(BaseUser localUser) {
        if (!localUser.checkAudioPermission()) {
            Logger.d(TAG, "local user is listener do not have right, user = "
                    + localUser.getNickName());
            return false;
        }
        // 本地用户发言状态
        if (localUser.isAttender()) {
            if (localUser.isSpeechNone()) {
                startAudioBroadcastWait(localUser);
            } else {
                stopAudioBroadcastNone(localUser);
            }
        } else {
            switchAudioWithAudioDone(localUser);
        }
        return true;
    }

    /**
     * A remote user is switched only if that user has audio permission and the local user may
     * control remote users; there is no wait step on this path.
     */
    private boolean broadcastRemoteUserAudio(BaseUser remoteUser) {
        if (!remoteUser.checkAudioPermission()) {
            Logger.d(TAG, "remote user is listener do not have right, user = "
                    + remoteUser.getNickName());
            return false;
        }
        if (!UserModel.getInstance().getLocalUser().checkControlRemotePermission()) {
            return false;
        }
        switchAudioWithAudioDone(remoteUser);
        return true;
    }

    /**
     * Toggles the state: a user already at done is set to none, and anyone else is set to done.
     * Both the local and the remote path use it.
     */
    private void switchAudioWithAudioDone(BaseUser localUser) {
        if (localUser.isSpeechDone()) {
            stopAudioBroadcastNone(localUser);
        } else {
            startAudioBroadcastDone(localUser);
        }
    }

    /**
     * A null user returns false.
     */
    public boolean broadcastAudio(BaseUser user) {
        if (user == null) {
            return false;
        }
        if (user.isLocalUser()) {
            return broadcastLocalUserAudio(user);
        } else {
            return broadcastRemoteUserAudio(user);
        }
    }

    /**
     * Returns the live object, so later setCurAudioParam calls may change the fields the caller
     * sees.
     */
    public AudioParam getCurAudioParam() {
        return curAudioParam;
    }

    public void setAudioParamPolicy(AudioParam audioParamPolicy) {
        this.audioParamPolicy = audioParamPolicy;
    }

    /**
     * 设置当前的语音参数, 在设置参数前, 应先判断是否需要强制修改语音参数
     * @param audioParam AudioParam
     */
    public void setCurAudioParam(AudioParam audioParam) {
        if (curAudioParam == null) {
            return;
        }
        // A null argument leaves the parameters unchanged, and neither the listener nor
        // ConfDataContainer is called.
        if (audioParam == null) {
            return;
        }

        // Each policy field other than -1 wins. For example, with policy.agc = -1 and incoming agc
        // = 1 the result is 1, and with policy.aec = 0 the result is 0 whatever the incoming
        // value.
        if (audioParamPolicy != null) {

            curAudioParam.encoderID = audioParamPolicy.encoderID == -1 ? audioParam.encoderID
                    : audioParamPolicy.encoderID;

            curAudioParam.agc =
                    audioParamPolicy.agc == -1 ? audioParam.agc : audioParamPolicy.agc;
            curAudioParam.ans =
                    audioParamPolicy.ans == -1 ? audioParam.ans : audioParamPolicy.ans;
            curAudioParam.aec =
                    audioParamPolicy.aec == -1 ? audioParam.aec : audioParamPolicy.aec;
            curAudioParam.vad =
                    audioParamPolicy.vad == -1 ? audioParam.vad : audioParamPolicy.vad;
            curAudioParam.fec =
                    audioParamPolicy.fec == -1 ? audioParam.fec : audioParamPolicy.fec;
            curAudioParam.audioEngine = audioParamPolicy.audioEngine == -1 ? audioParam.audioEngine
                    : audioParamPolicy.audioEngine;
            curAudioParam.capDevIndex = audioParamPolicy.capDevIndex == -1 ? audioParam.capDevIndex
                    : audioParamPolicy.capDevIndex;
            curAudioParam.playDevIndex = audioParamPolicy.playDevIndex == -1 ? audioParam.playDevIndex
                    : audioParamPolicy.playDevIndex;
            curAudioParam.capVolume = audioParamPolicy.capVolume == -1 ? audioParam.capVolume
                    : audioParamPolicy.capVolume;
            curAudioParam.playVolume = audioParamPolicy.playVolume == -1 ? audioParam.playVolume
                    : audioParamPolicy.playVolume;

            // The policy never overrides capVolumeAutoAdjust; it always comes from the incoming
            // parameters.
            curAudioParam.capVolumeAutoAdjust = audioParam.capVolumeAutoAdjust;
        } else {
            // Stores the caller's object by reference, so a later policy merge writes into that
            // same object.
            curAudioParam = audioParam;
        }
        // The listener sees the merged parameters before they are applied through
        // ConfDataContainer.
        if (onAudioParamChangeListener != null) {
            onAudioParamChangeListener.audioParamChange(curAudioParam);
        }
        ConfDataContainer.getInstance().applyAudioParam(curAudioParam);
    }

    void setMeetingRoomConfState(MeetingRoomConfState meetingRoomConfState) {
        this.meetingRoomConfState = meetingRoomConfState;
    }

    public void setOnAudioParamChangeListener(OnAudioParamChangeListener onAudioParamChangeListener) {
        this.onAudioParamChangeListener = onAudioParamChangeListener;
    }

    /**
     * Copies the asset named saveFilename into saveDir, overwriting any file there, then starts
     * echo detection on that copy. Returns silently if the directory cannot be created. Any
     * exception is printed and reported through the callback like a failed start, and both
     * streams are always closed.
     */
    public void startDetectAudioEcho(Context context, String saveDir, String saveFilename, AudioDeviceNotify notify) {
        // 先把音频文件拷贝到指定路径
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            File dir = new File(saveDir);
            if (!dir.exists()) {
                if (!dir.mkdirs()) return;
            }
            File file = new File(dir, saveFilename);
            is = context.getResources().getAssets().open(saveFilename);
            fos = new FileOutputStream(file);
            int len;
            byte[] bytes = new byte[2048];
            // Only len bytes are written on each pass, so a short final read does not carry
            // leftover bytes from the previous chunk.
            while ((len = is.read(bytes)) != -1) {
                fos.write(bytes, 0, len);
            }

            //到这就源文件拷贝完成，下面开始探测
            int ret = AudioDevice.getInstance().startEchoDetect(file.getAbsolutePath(), notify);
            // A start result of -1 produces the same pair of callbacks, (0, 0) then (2, 0), as an
            // exception does.
            if (ret == -1) {
                notify.handleDelayDetectCallBack(0, 0);
                notify.handleDelayDetectCallBack(2, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (notify != null) {
                notify.handleDelayDetectCallBack(0, 0);
                notify.handleDelayDetectCallBack(2, 0);
            }
        } finally {
            // This also runs after the early return when the directory cannot be created; both
            // streams are still null at that point.
            IoUtils.closeIo(is);
            IoUtils.closeIo(fos);
        }
    }

    /**
     * Sets the wait state (1) only when the local user has audio permission, whatever the user's
     * current speech state.
     */
    public void startLocalUserAudioBroadcast() {
        BaseUser localUser = UserModel.getInstance().getLocalUser();
        if (localUser.checkAudioPermission()) { // 本地用户有音频权限
            Logger.info(TAG,"Broadcast localUser wait");
            startAudioBroadcastWait(localUser);
        }
    }

    public void stopLocalUserAudioBroadcast() {
        BaseUser baseUser = UserModel.getInstance().getLocalUser();
        // Sends none only when the local user is not already at none, which avoids a repeat state
        // message.
        if (!baseUser.isSpeechNone()) {
            stopAudioBroadcastNone(baseUser);
        }
    }
}
