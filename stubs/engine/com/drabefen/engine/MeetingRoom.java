/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): the meeting
 * room the client is in, which the shadows of MeetingRoomConfState, UserManager,
 * VideoRenderManager and MultiAvmp play. It keeps each room's join records (the users
 * present), the local client's presence, the room's layout and roll call, and answers every
 * request through the room callbacks (MeetingRoomConfStateNotify) on the main looper, as the
 * engine's message thread would. The static methods marked "another participant" let a test or
 * the host's room command act as the other clients of the room.
 */
package com.drabefen.engine;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.adaptor.AudioChannel;
import com.drabefen.nativeapi.adaptor.ChatMsgInfo;
import com.drabefen.nativeapi.adaptor.ChatProxyUser;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.VideoChannel;
import com.drabefen.nativeapi.adaptor.VideoChannelManager;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfStateNotify;
import com.drabefen.nativeapi.interfaces.VideoRenderNotify;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MeetingRoom {

    /** User rights as RoomUserInfo.userRight carries them. */
    public static final byte RIGHT_LISTENER = 1;
    public static final byte RIGHT_ATTENDER = 2;
    public static final byte RIGHT_CHAIR = 3;

    /** Update types of onUserStateChanged. */
    public static final int UPDATE_SPEECH = 16;
    public static final int UPDATE_VIDEO = 32;
    public static final int UPDATE_MAIN_SPEAKER = 64;
    public static final int UPDATE_VNC = 128;
    public static final int UPDATE_MEDIA_SHARE = 256;

    /** RoomUserInfo.terminalType: a meeting client, a dial-in telephone, a casting device. */
    public static final byte TERMINAL_CLIENT = 0;
    public static final byte TERMINAL_TELEPHONE = 1;
    public static final byte TERMINAL_CASTER = 2;

    /** Session states of onSessionStateChanged. */
    public static final int SESSION_RECONNECTING = 0;
    public static final int SESSION_RECONNECTED = 1;
    public static final int SESSION_CLOSED = 2;

    /** The rooms that have been entered, by room id. */
    private static final Map<Long, MeetingRoom> rooms = new HashMap<>();
    private static long nextUserId = 1001;
    private static long nextRollCallId = 1;
    private static long nextRenderId = 1;

    /** The local client's presence: its room and user, and the callbacks it registered. */
    private static MeetingRoom current;
    /** Set when a startup has entered the engine's current room, until the client is in it. */
    private static boolean startupDone;
    private static long localUserId;
    private static MeetingRoomConfStateNotify notify;

    private static final Map<Long, Render> renders = new LinkedHashMap<>();

    private final long roomId;
    /** The platform account that created the room: its user is the room's chair. */
    private String creator;
    /** The user whose voice the room hears now (0 none). */
    private long talker;
    /** The join records: users present, in the order they came. */
    private final Map<Long, RoomUserInfo> users = new LinkedHashMap<>();
    private RoomWndState wndState;
    private long rollCallId;
    private String rollCallCode;
    private final List<long[]> rollCallAcks = new ArrayList<>();

    private MeetingRoom(long roomId) {
        this.roomId = roomId;
    }

    /** A remote video render: whose stream it draws, and where it reports its first frame. */
    public static final class Render {
        public final long userId;
        public final byte mediaId;
        public VideoRenderNotify notify;
        public boolean paused;
        public boolean receiving;
        public int displayMode;

        Render(long userId, byte mediaId, VideoRenderNotify notify) {
            this.userId = userId;
            this.mediaId = mediaId;
            this.notify = notify;
        }
    }

    /** Forgets every room and the local presence, as a new engine process would. */
    public static synchronized void reset() {
        rooms.clear();
        current = null;
        startupDone = false;
        localUserId = 0;
        notify = null;
        renders.clear();
        nextUserId = 1001;
        nextRollCallId = 1;
        nextRenderId = 1;
    }

    private static MeetingRoom room(long roomId) {
        return rooms.computeIfAbsent(roomId, MeetingRoom::new);
    }

    private static RoomUserInfo newUser(String userName, String nickName, byte right, byte terminalType) {
        RoomUserInfo user = new RoomUserInfo();
        user.userID = nextUserId++;
        user.strUserName = userName;
        user.strNickName = nickName;
        user.userRight = right;
        user.terminalType = terminalType;
        user.audioChannel = new AudioChannel();
        user.vclmgr = new VideoChannelManager();
        if (terminalType != TERMINAL_CLIENT) {
            return user;
        }
        VideoChannel camera = new VideoChannel();
        camera.id = 0;
        camera.name = "Camera";
        camera.hasVideo = true;
        user.vclmgr.addChannel(camera);
        return user;
    }

    /**
     * The local client is in the room the last startup entered (the engine's current room). Its
     * join record is made the first time it is asked for after that startup: the account that
     * created the room on the platform is its chair, everyone else attends. After leaving, only a
     * new startup enters again.
     */
    private static MeetingRoom ensurePresence() {
        RoomInfo entered = Engine.peekCurrentRoom();
        if (entered == null || entered.roomID <= 0) {
            return null;
        }
        if (current != null && current.roomId == entered.roomID && current.users.containsKey(localUserId)) {
            return current;
        }
        if (!startupDone) {
            return null;
        }
        startupDone = false;
        MeetingRoom room = room(entered.roomID);
        LoginParam login = Engine.getLoginCache();
        String nick = !Engine.isEmpty(login.lastNickName) ? login.lastNickName : login.lastUserName;
        String account = login.userLoginType == 1 ? login.lastUserName : null;
        boolean chair = account != null && account.equals(room.creator);
        RoomUserInfo local = newUser(account, nick, chair ? RIGHT_CHAIR : RIGHT_ATTENDER, TERMINAL_CLIENT);
        room.users.put(local.userID, local);
        current = room;
        localUserId = local.userID;
        return room;
    }

    /** The copy Java is handed: the user with its own audio channel and video channels. */
    private static RoomUserInfo copyUser(RoomUserInfo user) {
        if (user == null) {
            return null;
        }
        RoomUserInfo copy = new RoomUserInfo();
        copy.userID = user.userID;
        copy.strUserName = user.strUserName;
        copy.strNickName = user.strNickName;
        copy.userRight = user.userRight;
        copy.dataState = user.dataState;
        copy.vncState = user.vncState;
        copy.vncAudioId = user.vncAudioId;
        copy.mediaShareState = user.mediaShareState;
        copy.mediaShareAudioId = user.mediaShareAudioId;
        copy.mediaShareVideoId = user.mediaShareVideoId;
        copy.terminalType = user.terminalType;
        copy.audioChannel = Engine.copy(user.audioChannel);
        copy.vclmgr = new VideoChannelManager();
        for (VideoChannel channel : user.vclmgr.getChannelList()) {
            copy.vclmgr.addChannel(Engine.copy(channel));
        }
        return copy;
    }

    private static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    /** Sends a callback to the local client, if it is in this room and registered. */
    private void report(final Report report) {
        final MeetingRoomConfStateNotify target;
        synchronized (MeetingRoom.class) {
            target = current == this ? notify : null;
        }
        if (target != null) {
            post(() -> report.to(target));
        }
    }

    private interface Report {
        void to(MeetingRoomConfStateNotify notify);
    }

    private void reportUser(final int updateType, RoomUserInfo user) {
        final RoomUserInfo copy = copyUser(user);
        report(n -> n.onUserStateChanged(updateType, copy));
    }

    // ---- the local client (called by the shadows) ----

    /** The platform says which account created the room (the startup's room query). */
    public static synchronized void creator(long roomId, String account) {
        room(roomId).creator = account;
    }

    /** A startup has put the local client into the engine's current room (onActionResult 0). */
    public static synchronized void entered() {
        startupDone = true;
    }

    static synchronized RoomUserInfo localUser() {
        MeetingRoom room = ensurePresence();
        return room == null ? null : copyUser(room.users.get(localUserId));
    }

    static synchronized long localUserId() {
        return ensurePresence() == null ? 0 : localUserId;
    }

    public static synchronized RoomUserInfo user(long userId) {
        MeetingRoom room = ensurePresence();
        return room == null ? null : copyUser(room.users.get(userId));
    }

    /**
     * initAction: the room reports the users present and its layout, then init completed.
     */
    static synchronized boolean attach(MeetingRoomConfStateNotify callbacks) {
        MeetingRoom room = ensurePresence();
        if (room == null || callbacks == null) {
            return false;
        }
        notify = callbacks;
        for (RoomUserInfo user : room.users.values()) {
            final RoomUserInfo copy = copyUser(user);
            room.report(n -> n.onUserEnter(copy));
        }
        if (room.wndState != null) {
            final RoomWndState state = (RoomWndState) room.wndState.clone();
            room.report(n -> n.onWndState(state, true));
        }
        room.report(MeetingRoomConfStateNotify::onInitMeetingCompleted);
        return true;
    }

    static synchronized void detach() {
        notify = null;
    }

    /** exitMainMeetingRoom: the local client leaves; its join record goes. */
    static synchronized void exit() {
        if (current != null) {
            current.users.remove(localUserId);
        }
        current = null;
        notify = null;
        localUserId = 0;
        renders.clear();
    }

    private static MeetingRoom present() {
        return current != null && current.users.containsKey(localUserId) ? current : null;
    }

    /** The room the user is in, or null. */
    private static MeetingRoom roomOf(long userId) {
        for (MeetingRoom room : rooms.values()) {
            if (room.users.containsKey(userId)) {
                return room;
            }
        }
        return null;
    }

    // ---- requests (a user's own client, or the chair/main speaker for another user) ----

    /** userAudioState: state 0 none, 1 waiting, 2 speaking; listeners cannot speak. */
    public static synchronized void audio(long userId, byte channelId, byte state) {
        MeetingRoom room = roomOf(userId);
        RoomUserInfo user = room == null ? null : room.users.get(userId);
        if (user == null || state < 0 || state > 2 || (state > 0 && user.userRight == RIGHT_LISTENER)) {
            return;
        }
        user.audioChannel.state = state;
        room.reportUser(UPDATE_SPEECH, user);
    }

    /** userVideoState: state 0 closed, 2 broadcasting; only a channel with a device can open. */
    public static synchronized void video(long userId, byte channelId, byte state) {
        MeetingRoom room = roomOf(userId);
        RoomUserInfo user = room == null ? null : room.users.get(userId);
        VideoChannel channel = user == null ? null : user.vclmgr.getChannel(channelId);
        if (channel == null || (state != 0 && state != 2) || (state == 2 && !channel.hasVideo)) {
            return;
        }
        channel.state = state;
        room.reportUser(UPDATE_VIDEO, user);
    }

    /**
     * userDataState: the main speaker. Becoming main speaker (2) takes the role from whoever had
     * it; 1 is a request waiting for the chair.
     */
    public static synchronized void mainSpeaker(long userId, byte state) {
        MeetingRoom room = roomOf(userId);
        RoomUserInfo user = room == null ? null : room.users.get(userId);
        if (user == null || state < 0 || state > 2 || (state > 0 && user.userRight == RIGHT_LISTENER)) {
            return;
        }
        if (state == 2) {
            for (RoomUserInfo other : room.users.values()) {
                if (other != user && other.dataState == 2) {
                    other.dataState = 0;
                    room.reportUser(UPDATE_MAIN_SPEAKER, other);
                }
            }
        }
        user.dataState = state;
        room.reportUser(UPDATE_MAIN_SPEAKER, user);
    }

    /**
     * userVNCState: screen sharing, state 0 none or 2 sharing (audioId: the screen's sound, 0
     * none); the main speaker may end another user's. Also another participant sharing.
     */
    public static synchronized void vnc(long userId, byte state, byte audioId) {
        MeetingRoom room = present();
        RoomUserInfo user = room == null ? null : room.users.get(userId);
        if (user == null || (state != 0 && state != 2)) {
            return;
        }
        user.vncState = state;
        user.vncAudioId = state == 0 ? 0 : audioId;
        room.reportUser(UPDATE_VNC, user);
    }

    /**
     * A user's media share (another participant playing a file): state 0 none, 1 paused, 2
     * playing, with its audio and video stream ids; stopMediaShare ends it (state 0).
     */
    public static synchronized void mediaShare(long userId, byte state, byte audioId, byte videoId) {
        MeetingRoom room = present();
        RoomUserInfo user = room == null ? null : room.users.get(userId);
        if (user == null || state < 0 || state > 2) {
            return;
        }
        user.mediaShareState = state;
        user.mediaShareAudioId = state == 0 ? 0 : audioId;
        user.mediaShareVideoId = state == 0 ? 0 : videoId;
        room.reportUser(UPDATE_MEDIA_SHARE, user);
    }

    /** writeUserVideoInfo: operation 3 removes the channel; otherwise it is added or replaced. */
    static synchronized void writeVideoChannel(long userId, VideoChannel channel) {
        MeetingRoom room = roomOf(userId);
        RoomUserInfo user = room == null ? null : room.users.get(userId);
        if (user == null || channel == null) {
            return;
        }
        if (channel.operation == 3) {
            user.vclmgr.removeChannel(channel.id);
        } else if (!user.vclmgr.modifyChannel(channel.id, channel)) {
            user.vclmgr.addChannel(Engine.copy(channel));
        }
        room.reportUser(UPDATE_VIDEO, user);
    }

    /**
     * wndState: the room keeps the layout for the others and those who enter; the sender has
     * applied it already and gets no echo.
     */
    static synchronized void layout(RoomWndState state) {
        MeetingRoom room = present();
        if (room == null || state == null) {
            return;
        }
        room.wndState = (RoomWndState) state.clone();
    }

    /** kickUser: only the chair can; the kicked user leaves the room. */
    public static synchronized void kick(long chairId, long userId) {
        MeetingRoom room = roomOf(chairId);
        RoomUserInfo chair = room == null ? null : room.users.get(chairId);
        if (chair == null || chair.userRight != RIGHT_CHAIR || !room.users.containsKey(userId) || chairId == userId) {
            return;
        }
        if (userId == localUserId) {
            room.report(n -> n.onUserKicked(chairId));
            return;
        }
        room.users.remove(userId);
        room.report(n -> n.onUserLeave(userId));
    }

    /** closeRoom from the local client: only its chair can close the room for everyone. */
    static synchronized void closeByLocal(int reason) {
        MeetingRoom room = present();
        if (room == null || room.users.get(localUserId).userRight != RIGHT_CHAIR) {
            return;
        }
        room.close(reason);
    }

    /** closeRoom from another participant's client: only a chair closes the room. */
    public static synchronized void closeBy(long chairId, int reason) {
        MeetingRoom room = roomOf(chairId);
        if (room != null && room.users.get(chairId).userRight == RIGHT_CHAIR) {
            room.close(reason);
        }
    }

    private void close(final int reason) {
        report(n -> n.onRoomClosed(reason));
        for (Long id : new ArrayList<>(users.keySet())) {
            if (id != localUserId) {
                users.remove(id);
            }
        }
        wndState = null;
    }

    /** chatMsg: delivered to the receiver, or to everyone for 0; the sender gets it back too. */
    public static synchronized void chat(long srcUserId, long dstUserId, String text) {
        MeetingRoom room = roomOf(srcUserId);
        RoomUserInfo src = room == null ? null : room.users.get(srcUserId);
        RoomUserInfo dst = room == null || dstUserId == 0 ? null : room.users.get(dstUserId);
        if (src == null || text == null || (dstUserId != 0 && dst == null)) {
            return;
        }
        if (dstUserId != 0 && dstUserId != localUserId && srcUserId != localUserId) {
            return;
        }
        final ChatMsgInfo message = new ChatMsgInfo();
        message.srcUserId = srcUserId;
        message.dstUserId = dstUserId;
        message.msg = text.getBytes(StandardCharsets.UTF_8);
        message.srcRealUser = proxy(src);
        message.dstRealUser = dst == null ? new ChatProxyUser() : proxy(dst);
        room.report(n -> n.onChatMsg(message));
    }

    private static ChatProxyUser proxy(RoomUserInfo user) {
        ChatProxyUser proxy = new ChatProxyUser();
        proxy.userId = user.userID;
        proxy.displayName = user.strNickName;
        return proxy;
    }

    /** ackQuickRollCall: kept when it answers the running roll call with its code. */
    static synchronized void ackRollCall(long userId, long rollCallId, String code) {
        MeetingRoom room = present();
        if (room == null || room.rollCallId == 0 || room.rollCallId != rollCallId
                || !room.rollCallCode.equals(code) || !room.users.containsKey(userId)) {
            return;
        }
        room.rollCallAcks.add(new long[]{userId, rollCallId});
    }

    /** roomEnableVoiceMotivation: a room setting, kept in the room info and reported. */
    static synchronized void voiceMotivation(final boolean enable) {
        MeetingRoom room = present();
        if (room == null) {
            return;
        }
        RoomInfo info = Engine.getCurrentRoom();
        info.enableVoiceMotivation = enable ? 1 : 0;
        Engine.setCurrentRoom(info);
        room.report(n -> n.onRoomEnableVoiceMotivation(enable));
    }

    // ---- media ----

    static synchronized long addRender(long userId, byte mediaId, VideoRenderNotify renderNotify) {
        long id = nextRenderId++;
        renders.put(id, new Render(userId, mediaId, renderNotify));
        return id;
    }

    public static synchronized Render render(long renderId) {
        return renders.get(renderId);
    }

    public static synchronized List<Render> renders() {
        return new ArrayList<>(renders.values());
    }

    static synchronized void removeRender(long renderId) {
        renders.remove(renderId);
    }

    /**
     * startRecvMedia for video: a render of a user who broadcasts that camera draws its first
     * frame and reports it.
     */
    static synchronized void startReceiving(final long userId, byte mediaType, byte mediaId, final long renderId) {
        final Render render = renders.get(renderId);
        MeetingRoom room = present();
        RoomUserInfo user = room == null ? null : room.users.get(userId);
        boolean mediaShareVideo = user != null && user.mediaShareState != 0 && user.mediaShareVideoId == mediaId;
        if (mediaType != 2 || render == null || render.userId != userId || user == null
                || (user.vclmgr.getChannelState(mediaId) != 2 && !mediaShareVideo)) {
            return;
        }
        render.receiving = true;
        post(() -> {
            VideoRenderNotify target;
            synchronized (MeetingRoom.class) {
                target = renders.get(renderId) == render && render.receiving ? render.notify : null;
            }
            if (target != null) {
                target.onVideoRenderNotify(userId, renderId);
            }
        });
    }

    static synchronized void stopReceiving(long userId, byte mediaType, byte mediaId) {
        for (Render render : renders.values()) {
            if (render.userId == userId && render.mediaId == mediaId && mediaType == 2) {
                render.receiving = false;
            }
        }
    }

    // ---- another participant (tests act as the other clients of the room) ----

    /** Another client joins the room; returns its user id. */
    public static synchronized long join(long roomId, String nickName, byte right) {
        return join(roomId, nickName, right, TERMINAL_CLIENT);
    }

    /** Another user joins from a client, a telephone or a casting device (the last two have no camera). */
    public static synchronized long join(long roomId, String nickName, byte right, byte terminalType) {
        MeetingRoom room = room(roomId);
        RoomUserInfo user = newUser(nickName, nickName, right, terminalType);
        room.users.put(user.userID, user);
        final RoomUserInfo copy = copyUser(user);
        room.report(n -> n.onUserEnter(copy));
        return user.userID;
    }

    /** Another client leaves the room. */
    public static synchronized void leave(long userId) {
        for (MeetingRoom room : rooms.values()) {
            if (userId != localUserId && room.users.remove(userId) != null) {
                room.report(n -> n.onUserLeave(userId));
            }
        }
    }

    /** The chair's client starts a roll call in the local client's room; returns its id. */
    public static synchronized long startRollCall(long countdownSeconds) {
        MeetingRoom room = present();
        if (room == null) {
            return 0;
        }
        room.rollCallId = nextRollCallId++;
        room.rollCallCode = String.format("%04d", (room.rollCallId * 7919 + room.roomId) % 10000);
        room.rollCallAcks.clear();
        final long id = room.rollCallId;
        final String code = room.rollCallCode;
        room.report(n -> n.onStartQuickRollCall(id, code, countdownSeconds));
        return id;
    }

    public static synchronized String rollCallCode() {
        MeetingRoom room = present();
        return room == null ? null : room.rollCallCode;
    }

    /** Users who signed in to the running roll call. */
    public static synchronized List<Long> rollCallAcks() {
        List<Long> ids = new ArrayList<>();
        MeetingRoom room = present();
        if (room != null) {
            for (long[] ack : room.rollCallAcks) {
                ids.add(ack[0]);
            }
        }
        return ids;
    }

    /** The connection to the meeting server: 0 reconnecting, 1 reconnected, 2 closed. */
    public static synchronized void session(final int state) {
        MeetingRoom room = present();
        if (room != null) {
            final long id = localUserId;
            room.report(n -> n.onSessionStateChanged(state, id));
        }
    }

    /** Users present in the local client's room. */
    public static synchronized List<RoomUserInfo> users() {
        List<RoomUserInfo> list = new ArrayList<>();
        MeetingRoom room = present();
        if (room != null) {
            for (RoomUserInfo user : room.users.values()) {
                list.add(copyUser(user));
            }
        }
        return list;
    }

    /** Another user talks in the local client's room (0: nobody); heard while their mic is open. */
    public static synchronized void speak(long userId) {
        MeetingRoom room = present();
        if (room != null && (userId == 0 || room.users.containsKey(userId))) {
            room.talker = userId;
        }
    }

    /** The other user the room hears now, or 0. */
    static synchronized long talker() {
        MeetingRoom room = present();
        RoomUserInfo user = room == null ? null : room.users.get(room.talker);
        return user != null && user.audioChannel.state == 2 ? user.userID : 0;
    }

    /** The local client's room id, 0 when it is in none. */
    public static synchronized long roomId() {
        MeetingRoom room = present();
        return room == null ? 0 : room.roomId;
    }

    public static synchronized RoomWndState layout() {
        MeetingRoom room = present();
        return room == null || room.wndState == null ? null : (RoomWndState) room.wndState.clone();
    }

    public static synchronized boolean isPresent() {
        return present() != null;
    }
}
