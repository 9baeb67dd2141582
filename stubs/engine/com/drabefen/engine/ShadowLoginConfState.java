/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * LoginConfState's natives, the login to the meeting server and its room list. Each request runs
 * on its own engine thread and answers through the LoginConfStateNotify that setUICallBack was
 * given. The server is the one in the engine's login cache: a user-set address
 * (http://lastServerAddr:serverPort), else the platform of the app's assets/network.xml. The
 * account (cached lastUserName/userPassword) is checked at that server's OAuth token path; the
 * room list is the session user's attend list there. Before that the server is asked for a newer
 * version than the client config's (its update check at the ANALYSIS_CHECK_UPDATE path): one on
 * offer is reported through onNeedUpdate, and a forced one ends the login (the server closes the
 * session of a client it no longer serves).
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.LoginConfState;
import com.drabefen.nativeapi.interfaces.LoginConfStateNotify;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URL;
import java.util.Map;

@Implements(LoginConfState.class)
public class ShadowLoginConfState {

    /**
     * onActionResult codes: the app's LoginErrorStrings (server unreachable, session closed, no
     * account given) and ErrorMessages (account refused).
     */
    public static final int ERR_CONNECT_FAILED = 1;
    public static final int ERR_SESSION_CLOSED = 3;
    public static final int ERR_EMPTY_ACCOUNT = 4;
    public static final int ERR_VERIFY_FAILED = 4102;

    /** The engine's one login session: server base URL and access token, or null. */
    private static String sessionBase;
    private static String sessionToken;

    private LoginConfStateNotify notify;
    private int handle;
    private Thread login;

    /** Forgets the session, as a new process would. */
    public static synchronized void resetSession() {
        sessionBase = null;
        sessionToken = null;
    }

    @Implementation
    protected synchronized int setUICallBack(LoginConfStateNotify notify) {
        this.notify = notify;
        handle = Engine.newHandle(this);
        return handle;
    }

    @Implementation
    protected synchronized void destroy(int objId) {
        Engine.destroyHandle(objId);
        notify = null;
        login = null;
    }

    @Implementation
    protected synchronized void loginServer() {
        final LoginConfStateNotify target = notify;
        if (target == null) {
            return;
        }
        final LoginParam param = Engine.getLoginCache();
        final NetworkParam network = Engine.getNetworkCache();
        login = new Thread(() -> {
            Offer offer = updateOffer(param, network);
            if (offer != null && isCurrent(Thread.currentThread())) {
                target.onNeedUpdate(offer.mustUpdate, offer.version, new String[]{offer.url});
            }
            int result = offer != null && offer.mustUpdate ? ERR_SESSION_CLOSED : login(param, network);
            if (isCurrent(Thread.currentThread())) {
                target.onActionResult(result);
            }
        }, "engine-login");
        login.setDaemon(true);
        login.start();
    }

    @Implementation
    protected void startSelectRoom() {
        final LoginConfStateNotify target;
        synchronized (this) {
            target = notify;
        }
        if (target == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            RoomInfo[] rooms = rooms();
            if (!Engine.isLive(handle)) {
                return;
            }
            if (rooms == null) {
                target.onSessionClosed();
            } else {
                target.onRoomList(rooms);
            }
        }, "engine-rooms");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean isCurrent(Thread thread) {
        return login == thread && Engine.isLive(handle);
    }

    private static int login(LoginParam param, NetworkParam network) {
        Map<String, String> config = Engine.networkConfig();
        String base = serverBase(param, network, config);
        if (param.lastUserName == null || param.lastUserName.isEmpty()) {
            return ERR_EMPTY_ACCOUNT;
        }
        if (base == null) {
            return ERR_CONNECT_FAILED;
        }
        String token = Engine.passwordToken(base + path(config.get("OAUTH_GET_TOKEN")), config,
                param.lastUserName, param.userPassword);
        if (token == null) {
            return ERR_CONNECT_FAILED;
        }
        synchronized (ShadowLoginConfState.class) {
            sessionBase = token.isEmpty() ? null : base;
            sessionToken = token.isEmpty() ? null : token;
        }
        return token.isEmpty() ? ERR_VERIFY_FAILED : 0;
    }

    /** The session user's rooms, or null when there is no session (or the server dropped it). */
    private static RoomInfo[] rooms() {
        String base;
        String token;
        synchronized (ShadowLoginConfState.class) {
            base = sessionBase;
            token = sessionToken;
        }
        if (token == null) {
            return null;
        }
        String answer = Engine.call("GET", base + path(Engine.networkConfig().get("serverInterface"))
                + "/rooms/attend?page=1&size=1000", null, "Bearer " + token);
        try {
            JSONObject envelope = new JSONObject(answer);
            if (envelope.optInt("resCode") != 1) {
                return null;
            }
            JSONArray list = envelope.optJSONArray("result");
            RoomInfo[] rooms = new RoomInfo[list == null ? 0 : list.length()];
            for (int i = 0; i < rooms.length; i++) {
                JSONObject item = list.getJSONObject(i);
                RoomInfo room = new RoomInfo();
                room.roomID = item.optLong("roomId");
                room.roomName = item.optString("roomName", "");
                room.roomNodeID = "";
                room.curUserCount = item.optInt("curUserCount");
                room.maxUserCount = item.optInt("maxUserCount");
                rooms[i] = room;
            }
            return rooms;
        } catch (Exception e) {
            return null;
        }
    }

    /** A newer version that a server offers. */
    static final class Offer {
        final boolean mustUpdate;
        final String version;
        final String url;

        Offer(boolean mustUpdate, String version, String url) {
            this.mustUpdate = mustUpdate;
            this.version = version;
            this.url = url;
        }
    }

    /**
     * The newer version than the client config's that the login server offers, or null when it
     * offers none or can't be asked.
     */
    static Offer updateOffer(LoginParam param, NetworkParam network) {
        Map<String, String> config = Engine.networkConfig();
        String base = serverBase(param, network, config);
        if (base == null) {
            return null;
        }
        try {
            String request = new JSONObject().put("curversion", Engine.readClientConfig().clientVersion).toString();
            String answer = Engine.call("POST", base + path(config.get("ANALYSIS_CHECK_UPDATE")),
                    "content=" + Engine.encode(request), Engine.clientAuthorization(config));
            JSONObject envelope = new JSONObject(answer);
            JSONObject result = envelope.optInt("resCode") == 1 ? envelope.optJSONObject("result") : null;
            if (result == null || !result.optBoolean("hasNewVersion")) {
                return null;
            }
            return new Offer(!result.optBoolean("optionalUpdate"), result.optString("newVersion"),
                    result.optString("updateUrl"));
        } catch (Exception e) {
            return null;
        }
    }

    /** http://host:port of the login server, or null when a user-set address is empty. */
    static String serverBase(LoginParam param, NetworkParam network, Map<String, String> config) {
        if (!param.setServerAddr) {
            String oauth = config.get("serverOauth");
            return oauth == null ? null : oauth.replaceAll("/+$", "");
        }
        if (param.lastServerAddr == null || param.lastServerAddr.trim().isEmpty()) {
            return null;
        }
        String address = param.lastServerAddr.split(";")[0].trim();
        if (address.contains("://")) {
            return address.replaceAll("/+$", "");
        }
        boolean hasPort = address.indexOf(':') > 0 && address.indexOf(':') == address.lastIndexOf(':');
        return "http://" + (hasPort || !network.setServerPort ? address : address + ":" + network.serverPort);
    }

    /** The path part of an absolute URL ("" for none). */
    static String path(String url) {
        if (url == null) {
            return "";
        }
        try {
            return new URL(url).getPath().replaceAll("/+$", "");
        } catch (Exception e) {
            return "";
        }
    }
}
