/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * StartupRoomConfState's natives, entering a meeting room. Each startup runs on its own engine
 * thread and reports through the notify that setUICallBack was given: onState 0 (connect) ...
 * 7 (ready), then onActionResult(0). The room is the current room of the engine cache (else the
 * cached loginRoomID); the login server (as for ShadowLoginConfState: the one the user set, else
 * the platform of assets/network.xml) says at its INTERFACE_QUERY_MEETINGROOMINFO_NEW path
 * whether it exists, an account login (userLoginType 1) is checked at its OAUTH_GET_TOKEN path,
 * and a room password, which the meeting server keeps and the platform does not, comes from
 * setRoomPassword or the system property engine.roomPasswords=ROOMID:PASSWORD,...
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.StartupRoomConfState;
import com.drabefen.nativeapi.interfaces.StartupRoomConfStateNotify;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(StartupRoomConfState.class)
public class ShadowStartupRoomConfState {

    /** onActionResult codes (the app's ErrorMessages): account refused, room not found. */
    public static final int ERR_VERIFY_FAILED = 4102;
    public static final int ERR_ROOM_NOT_FOUND = 8450;

    public static final int STATE_CONNECT = 0;
    public static final int STATE_VERIFY_USER = 1;
    public static final int STATE_QUERY_ROOM = 2;
    public static final int STATE_VERIFY_ROOM = 3;
    public static final int STATE_READY = 7;

    private static final Map<Long, String> roomPasswords = new HashMap<>();
    private static int nextObjId = 1;

    private StartupRoomConfStateNotify notify;
    private Startup running;

    /** The meeting server asks for this password before letting anyone into the room. */
    public static synchronized void setRoomPassword(long roomId, String password) {
        if (password == null) {
            roomPasswords.remove(roomId);
        } else {
            roomPasswords.put(roomId, password);
        }
    }

    public static synchronized void clearRoomPasswords() {
        roomPasswords.clear();
    }

    static synchronized String roomPassword(long roomId) {
        String password = roomPasswords.get(roomId);
        if (password != null) {
            return password;
        }
        for (String pair : System.getProperty("engine.roomPasswords", "").split(",")) {
            String[] parts = pair.trim().split(":", 2);
            if (parts.length == 2 && parts[0].equals(String.valueOf(roomId))) {
                return parts[1];
            }
        }
        return null;
    }

    /** Milliseconds between two states (system property engine.stepMillis, default 150). */
    static long stepMillis() {
        return Long.getLong("engine.stepMillis", 150L);
    }

    @Implementation
    protected int setUICallBack(StartupRoomConfStateNotify notify) {
        synchronized (this) {
            this.notify = notify;
        }
        synchronized (ShadowStartupRoomConfState.class) {
            return nextObjId++;
        }
    }

    @Implementation
    protected void destroy(int objId) {
        synchronized (this) {
            stop();
            notify = null;
        }
    }

    @Implementation
    protected void startupMeetingRoom() {
        synchronized (this) {
            stop();
            if (notify == null) {
                return;
            }
            running = new Startup(notify);
            running.start();
        }
    }

    /** Goes on from the room password check with the password now in the login cache. */
    @Implementation
    protected void startupMeetingRoomWhenInputRoomPassWord(boolean isFrontVerify) {
        synchronized (this) {
            if (running != null && running.waitsForPassword()) {
                running.resume();
            } else if (notify != null) {
                stop();
                running = new Startup(notify);
                running.start();
            }
        }
    }

    /** Goes on after the update question was answered "later". */
    @Implementation
    protected void startupMeetingRoomWhenUpdateLater() {
        synchronized (this) {
            if (running != null) {
                running.resume();
            }
        }
    }

    /** Stops a startup that is not in the room yet; it reports onUserCancel. */
    @Implementation
    protected void cancelStartup() {
        synchronized (this) {
            if (running != null) {
                running.cancel();
                running = null;
            }
        }
    }

    private void stop() {
        if (running != null) {
            running.abandon();
            running = null;
        }
    }

    /** One run of the startup on its own thread. */
    private static final class Startup implements Runnable {
        private final StartupRoomConfStateNotify notify;
        private final Thread thread;
        private boolean cancelled;
        private boolean abandoned;
        private boolean waitingForPassword;
        private boolean resumed;

        Startup(StartupRoomConfStateNotify notify) {
            this.notify = notify;
            thread = new Thread(this, "engine-startup");
            thread.setDaemon(true);
        }

        void start() {
            thread.start();
        }

        synchronized boolean waitsForPassword() {
            return waitingForPassword;
        }

        synchronized void resume() {
            resumed = true;
            notifyAll();
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        synchronized void abandon() {
            abandoned = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                runSteps();
            } catch (InterruptedException e) {
                // abandoned
            }
        }

        private void runSteps() throws InterruptedException {
            LoginParam login = Engine.getLoginCache();
            RoomInfo current = Engine.peekCurrentRoom();
            long roomId = current != null && current.roomID > 0 ? current.roomID : login.loginRoomID;

            if (!state(STATE_CONNECT)) {
                return;
            }
            Platform platform = new Platform(login, Engine.networkConfig());
            if (!state(STATE_VERIFY_USER)) {
                return;
            }
            if (login.userLoginType == 1) {
                Boolean accepted = platform.checkAccount(login.lastUserName, login.userPassword);
                if (accepted == null) {
                    notify.onSessionCreateFailed();
                    return;
                }
                if (!accepted) {
                    notify.onActionResult(ERR_VERIFY_FAILED);
                    return;
                }
            }
            if (!state(STATE_QUERY_ROOM)) {
                return;
            }
            JSONObject room = platform.roomInfo(roomId);
            if (room == null) {
                notify.onSessionCreateFailed();
                return;
            }
            if (!room.has("roomId")) {
                notify.onActionResult(ERR_ROOM_NOT_FOUND);
                return;
            }
            // the account that created the room on the platform is its chair
            MeetingRoom.creator(roomId, room.optString("creator", null));
            String password = roomPassword(roomId);
            while (true) {
                if (!state(STATE_VERIFY_ROOM)) {
                    return;
                }
                String given = Engine.getLoginCache().roomPassword;
                if (password == null || password.equals(given)) {
                    break;
                }
                synchronized (this) {
                    waitingForPassword = true;
                    resumed = false;
                }
                notify.inputRoomPassword(false);
                synchronized (this) {
                    while (!resumed && !cancelled && !abandoned) {
                        wait();
                    }
                    waitingForPassword = false;
                }
            }
            for (int state = STATE_VERIFY_ROOM + 1; state <= STATE_READY; state++) {
                if (!state(state)) {
                    return;
                }
                if (state == STATE_VERIFY_ROOM + 1) {
                    RoomInfo entered = current != null && current.roomID == roomId ? current : new RoomInfo();
                    entered.roomID = roomId;
                    entered.roomName = room.optString("roomName", "");
                    entered.maxUserCount = room.optInt("maxUserCount");
                    entered.curUserCount = room.optInt("curUserCount") + 1;
                    if (entered.roomNodeID == null) {
                        entered.roomNodeID = "";
                    }
                    Engine.setCurrentRoom(entered);
                }
            }
            synchronized (this) {
                if (cancelled || abandoned) {
                    return;
                }
            }
            MeetingRoom.entered();
            notify.onActionResult(0);
        }

        /** Waits a step, then reports the state; false when the startup was stopped. */
        private boolean state(int state) throws InterruptedException {
            synchronized (this) {
                long end = System.currentTimeMillis() + stepMillis();
                long left;
                while (!cancelled && !abandoned && (left = end - System.currentTimeMillis()) > 0) {
                    wait(left);
                }
                if (abandoned) {
                    return false;
                }
                if (cancelled) {
                    notify.onUserCancel();
                    return false;
                }
            }
            notify.onState(state);
            return true;
        }
    }

    /** The login server's HTTP API, at the paths of the app's assets/network.xml. */
    private static final class Platform {
        private final Map<String, String> config;
        private final String base;

        Platform(LoginParam login, Map<String, String> config) {
            this.config = config;
            // null when a user-set address is empty: no call then reaches a server
            base = ShadowLoginConfState.serverBase(login, Engine.getNetworkCache(), config);
        }

        /** true/false for accepted/refused, null when the platform can't be reached. */
        Boolean checkAccount(String user, String password) {
            if (user == null || user.isEmpty()) {
                return false;
            }
            String token = Engine.passwordToken(base + ShadowLoginConfState.path(config.get("OAUTH_GET_TOKEN")),
                    config, user, password);
            return token == null ? null : !token.isEmpty();
        }

        /** The room's info; an empty object when the room doesn't exist; null when unreachable. */
        JSONObject roomInfo(long roomId) {
            String answer = Engine.call("POST", base
                    + ShadowLoginConfState.path(config.get("INTERFACE_QUERY_MEETINGROOMINFO_NEW")),
                    "roomId=" + roomId, Engine.clientAuthorization(config));
            if (answer == null) {
                return null;
            }
            try {
                JSONObject envelope = new JSONObject(answer);
                JSONObject result = envelope.optInt("resCode") == 1 ? envelope.optJSONObject("result") : null;
                return result != null ? result : new JSONObject();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
