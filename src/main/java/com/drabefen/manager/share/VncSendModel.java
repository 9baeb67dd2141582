/*
 * Lazily created singleton that records whether this device is sending its screen and relays send
 * state. setUserVNCState forwards a user's VNC state to the MeetingRoomConfState set earlier, and
 * updateSendVncState hands a user to the one registered listener. VncSendService flips the flag
 * through setVncState; VncRecvModel reads it.
 */
package com.drabefen.manager.share;

import com.drabefen.manager.model.BaseUser;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;

import java.util.Observable;

public class VncSendModel extends Observable {

    /**
     * Request code for the capture consent activity; the result arrives in that activity's
     * onActivityResult with it.
     */
    public static final int PERMISSION_CODE = 0x7b;
    private static VncSendModel instance = null;
    MeetingRoomConfState meetingRoomConfState;
    /**
     * Single slot: adding a listener replaces the previous one.
     */
    private SendVncStateChangeListener sendVncStateChangeListener;
    private boolean isVnc = false;

    public static VncSendModel getInstance() {
        if (instance == null) {
            instance = new VncSendModel();
        }
        return instance;
    }

    public static void releaseObj() {
        if (instance != null) {
            instance.deleteObservers();
            instance = null;
        }
    }

    public void addSendVncStateChangeListener(SendVncStateChangeListener listener) {
        this.sendVncStateChangeListener = listener;
    }

    public boolean isVnc() {
        return isVnc;
    }

    public void notifyStartSendVnc() {
        setChanged();
        notifyObservers(null);
    }

    public void removeSendVncStateChangeListener() {
        sendVncStateChangeListener = null;
    }

    public void setMeetingRoomConfState(MeetingRoomConfState meetingRoomConfState) {
        this.meetingRoomConfState = meetingRoomConfState;
    }

    public void setUserVNCState(long userId, byte state) {
        meetingRoomConfState.userVNCState(userId, state);
    }

    /**
     * Package-private, so only classes in this package can change the sending flag.
     */
    void setVncState(boolean vnc) {
        isVnc = vnc;
    }

    public void updateSendVncState(BaseUser user) {
        if (sendVncStateChangeListener != null) {
            sendVncStateChangeListener.vncSendStateChange(user);
        }
    }

    public interface SendVncStateChangeListener {

        void vncSendStateChange(BaseUser user);
    }

}
