package com.drabefen.manager.model;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.log.Logger;
import com.drabefen.manager.model.user.UserFactory;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;
import com.drabefen.nativeapi.interfaces.UserManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The users of the room, fed by MeetingRoomNotify from the engine's user callbacks. Each update
 * replaces the user's BaseUser and is passed to the UserHelper listeners registered for its type:
 * POSTING listeners on the reporting thread, MAIN listeners on the main thread.
 */
public class UserModel {

    private static final String TAG = "UserModel";

    /**
     * Update types: single bits, as the listeners' masks combine them.
     */
    public static final int UPDATE_USER_ADD = 1;
    public static final int UPDATE_USER_REMOVE = 4;
    public static final int UPDATE_MAIN_SPEAKER = 64;
    public static final int UPDATE_VNC = 128;
    public static final int UPDATE_MEDIA_SHARE = 256;

    private static UserModel instance;

    private final Map<Long, BaseUser> users = new LinkedHashMap<>();
    private final UserHelper userHelper = new UserHelper();
    private final UserFactory userFactory = new UserFactory();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MeetingRoomConfState meetingRoomConfState;

    private UserModel() {
    }

    public static synchronized UserModel getInstance() {
        if (instance == null) {
            instance = new UserModel();
        }
        return instance;
    }

    static synchronized void releaseObj() {
        if (instance != null) {
            instance.userHelper.clear();
            instance = null;
        }
    }

    void setMeetingRoomConfState(MeetingRoomConfState state) {
        this.meetingRoomConfState = state;
    }

    private BaseUser createUser(RoomUserInfo info) {
        BaseUser user = userFactory.createUser(info);
        user.setLocalUser(info.userID == UserManager.getInstance().getLocalUserID());
        return user;
    }

    // ───────────── entry points for MeetingRoomNotify ─────────────

    /**
     * A user entered, or the engine reported a user present when the room was entered.
     */
    BaseUser onUserEnter(RoomUserInfo info) {
        BaseUser user = createUser(info);
        int count;
        synchronized (this) {
            users.put(user.getUserID(), user);
            count = users.size();
        }
        notifyUserStateUpdate(UPDATE_USER_ADD, user);
        notifyUserCountChanged(count);
        return user;
    }

    /**
     * Returns the user who left, or null for an unknown id.
     */
    BaseUser onUserLeave(long userId) {
        BaseUser user;
        int count;
        synchronized (this) {
            user = users.remove(userId);
            count = users.size();
        }
        if (user == null) {
            return null;
        }
        notifyUserStateUpdate(UPDATE_USER_REMOVE, user);
        notifyUserCountChanged(count);
        return user;
    }

    /**
     * A user's state changed; updateType is one of the UPDATE_* bits.
     */
    BaseUser onUserStateChanged(int updateType, RoomUserInfo info) {
        BaseUser user = createUser(info);
        synchronized (this) {
            BaseUser previous = users.get(user.getUserID());
            if (previous == null) {
                Logger.info(TAG, "state update for unknown user " + info.userID);
                return null;
            }
            user.setPollState(previous.isPoll());
            users.put(user.getUserID(), user);
        }
        notifyUserStateUpdate(updateType, user);
        if (updateType == UPDATE_MAIN_SPEAKER) {
            MeetingModel.getInstance().onMainSpeakChange(user);
        }
        return user;
    }

    private void notifyUserStateUpdate(final int updateType, final BaseUser user) {
        UserHelper.UserListenerParam param = userHelper.getUserListenerParamByType(updateType);
        if (param == null) {
            return;
        }
        final BaseUser[] all = getAllUsers();
        for (UserHelper.UserStateUpdateListener listener : param.postingListeners) {
            listener.onUserStateUpdate(updateType, user, all);
        }
        for (final UserHelper.UserStateUpdateListener listener : param.mainListeners) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onUserStateUpdate(updateType, user, all);
            } else {
                mainHandler.post(() -> listener.onUserStateUpdate(updateType, user, all));
            }
        }
    }

    private void notifyUserCountChanged(final int count) {
        for (final UserHelper.UserCountChangedListener listener : userHelper.getUserCountChangedListeners()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onUserCountChanged(count);
            } else {
                mainHandler.post(() -> listener.onUserCountChanged(count));
            }
        }
    }

    // ───────────── queries ─────────────

    private synchronized BaseUser[] getAllUsers() {
        return users.values().toArray(new BaseUser[0]);
    }

    /**
     * The local user. Before the room has reported its users it is read from the engine, which
     * knows it once the room is entered; null when there is none.
     */
    public synchronized BaseUser getLocalUser() {
        for (BaseUser user : users.values()) {
            if (user.isLocalUser()) {
                return user;
            }
        }
        RoomUserInfo info = UserManager.getInstance().getLocalUser();
        if (info == null) {
            return null;
        }
        BaseUser user = createUser(info);
        users.put(user.getUserID(), user);
        return user;
    }

    /**
     * The casting device's virtual user, whose shared screen takes over the room's; null when none
     * is in the room.
     */
    public synchronized BaseUser getVncVirtualUser() {
        for (BaseUser user : users.values()) {
            if (user.getUserInfo().terminalType == 2) {
                return user;
            }
        }
        return null;
    }

    public synchronized BaseUser getUserById(long userId) {
        return users.get(userId);
    }

    public synchronized boolean haveMainSpeaker() {
        for (BaseUser user : users.values()) {
            if (user.isMainSpeakerDone()) {
                return true;
            }
        }
        return false;
    }

    public synchronized int getOnlineUserNumber() {
        return users.size();
    }

    /**
     * A new list of the users in the room, which the caller may sort.
     */
    public synchronized List<BaseUser> getVisibleUsers() {
        return new ArrayList<>(users.values());
    }

    // ───────────── main speaker requests ─────────────

    private void sendMainSpeakerState(BaseUser user, int state) {
        if (meetingRoomConfState == null || user == null) {
            return;
        }
        meetingRoomConfState.userDataState(user.getUserID(), (byte) state);
    }

    /**
     * The chair takes the main speaker role at once, as does anyone while the room has no main
     * speaker; otherwise the request waits for the chair or main speaker to allow it. Listeners
     * cannot ask.
     */
    public void requestLocalMainSpeaker() {
        BaseUser local = getLocalUser();
        if (local == null || local.isListener()) {
            return;
        }
        boolean direct = local.isChair() || !haveMainSpeaker();
        sendMainSpeakerState(local, direct ? BaseUser.STATE_DONE : BaseUser.STATE_WAIT);
    }

    /**
     * Gives up the role, or withdraws a waiting request; otherwise asks for it.
     */
    public void requestOrGiveUpLocalMainSpeaker() {
        BaseUser local = getLocalUser();
        if (local == null) {
            return;
        }
        if (local.isMainSpeakerNone()) {
            requestLocalMainSpeaker();
        } else {
            sendMainSpeakerState(local, BaseUser.STATE_NONE);
        }
    }

    /**
     * Chair or main speaker only: makes a remote user main speaker, or takes the role back.
     */
    public void allowOrCancelRemoteMainSpeaker(BaseUser user) {
        BaseUser local = getLocalUser();
        if (local == null || user == null || !local.checkHighestPermission() || user.isListener()) {
            return;
        }
        sendMainSpeakerState(user, user.isMainSpeakerDone() ? BaseUser.STATE_NONE : BaseUser.STATE_DONE);
    }

    // ───────────── listeners ─────────────

    public void addUserStateUpdateListener(UserHelper.UserStateUpdateListener listener) {
        userHelper.addUserStateUpdateListener(listener);
    }

    public void removeUserStateUpdateListener(UserHelper.UserStateUpdateListener listener) {
        userHelper.removeUserStateUpdateListener(listener);
    }

    public void addUserCountChangedListener(UserHelper.UserCountChangedListener listener) {
        userHelper.addUserCountChangedListener(listener);
    }

    public void removeUserCountChangedListener(UserHelper.UserCountChangedListener listener) {
        userHelper.removeUserCountChangedListener(listener);
    }
}
