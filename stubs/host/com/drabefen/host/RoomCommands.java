// Stand-in for the other participants of the meeting the TV is in: the host's `room` command
// drives the engine stand-in's room (MeetingRoom) as their clients would; the app hears of it
// through its own room callbacks. `room` alone prints the room as the engine holds it.
package com.drabefen.host;

import com.drabefen.engine.MeetingRoom;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.interfaces.UserManager;

import java.io.PrintStream;
import java.util.List;

final class RoomCommands {

    static final String USAGE = "usage: room | room join NAME [chair|listener|phone|caster] | room leave NAME"
            + " | room chat NAME TEXT | room rollcall [SECONDS] | room kick | room close"
            + " | room session lost|restored|closed | room video|screen|media NAME on|off"
            + " | room speak [NAME]";

    private RoomCommands() {
    }

    /** Carries out one `room ...` line. */
    static void run(String line, PrintStream out) {
        if (!command(line, out)) {
            out.println(USAGE);
        }
    }

    /** False when the words make no command. */
    private static boolean command(String line, PrintStream out) {
        String[] words = line.split("\\s+", 4);
        long roomId = MeetingRoom.roomId();
        if (roomId == 0) {
            out.println("room: the TV is in no meeting");
            return true;
        }
        if (words.length == 1) {
            print(out);
            return true;
        }
        String what = words[1];
        String arg = words.length > 2 ? words[2] : null;
        String rest = words.length > 3 ? words[3] : null;
        if (what.equals("join") && arg != null) {
            join(out, roomId, arg, rest == null ? "attender" : rest);
            return true;
        }
        if (what.equals("rollcall")) {
            boolean valid = arg == null || arg.matches("\\d{1,6}");
            if (valid) {
                MeetingRoom.startRollCall(arg == null ? 30 : Long.parseLong(arg));
            }
            return valid;
        }
        if (what.equals("kick") || what.equals("close")) {
            long chair = chair(out);
            if (chair != 0 && what.equals("kick")) {
                MeetingRoom.kick(chair, UserManager.getInstance().getLocalUserID());
            } else if (chair != 0) {
                MeetingRoom.closeBy(chair, 0);
            }
            return true;
        }
        if (what.equals("session") && arg != null) {
            int state = List.of("lost", "restored", "closed").indexOf(arg);
            if (state >= 0) {
                MeetingRoom.session(state);
            }
            return state >= 0;
        }
        if (what.equals("speak")) {
            long talker = arg == null ? 0 : user(out, arg);
            if (talker != 0) {
                MeetingRoom.audio(talker, (byte) 0, (byte) 2);
            }
            MeetingRoom.speak(talker);
            return true;
        }
        if (arg == null) {
            return false;
        }
        long user = user(out, arg);
        if (user == 0) {
            return true;
        }
        switch (what) {
            case "leave":
                MeetingRoom.leave(user);
                return true;
            case "chat":
                MeetingRoom.chat(user, 0, rest == null ? "" : rest);
                return true;
            case "video":
            case "screen":
            case "media":
                return share(what, user, rest);
            default:
                return false;
        }
    }

    private static void join(PrintStream out, long roomId, String name, String kind) {
        List<String> kinds = List.of("listener", "attender", "chair", "phone", "caster");
        int index = kinds.indexOf(kind);
        if (index < 0) {
            out.println(USAGE);
            return;
        }
        byte right = index < 3 ? (byte) (index + 1) : MeetingRoom.RIGHT_ATTENDER;
        byte terminal = index < 3 ? MeetingRoom.TERMINAL_CLIENT
                : index == 3 ? MeetingRoom.TERMINAL_TELEPHONE : MeetingRoom.TERMINAL_CASTER;
        MeetingRoom.join(roomId, name, right, terminal);
    }

    /** Another user's camera, screen share or media share (screen: sharing with its sound). */
    private static boolean share(String what, long user, String state) {
        boolean on = "on".equals(state);
        if (!on && !"off".equals(state)) {
            return false;
        }
        if (what.equals("video")) {
            MeetingRoom.video(user, (byte) 0, (byte) (on ? 2 : 0));
        } else if (what.equals("screen")) {
            MeetingRoom.vnc(user, (byte) (on ? 2 : 0), (byte) (on ? 1 : 0));
        } else {
            MeetingRoom.mediaShare(user, (byte) (on ? 2 : 0), (byte) 1, (byte) 2);
        }
        return true;
    }

    /** Another user of the room by nickname. */
    private static long user(PrintStream out, String name) {
        long local = UserManager.getInstance().getLocalUserID();
        for (RoomUserInfo user : MeetingRoom.users()) {
            if (user.userID != local && name.equalsIgnoreCase(user.strNickName)) {
                return user.userID;
            }
        }
        out.println("room: no other user " + name);
        return 0;
    }

    /** A chair among the other users. */
    private static long chair(PrintStream out) {
        long local = UserManager.getInstance().getLocalUserID();
        for (RoomUserInfo user : MeetingRoom.users()) {
            if (user.userID != local && user.userRight == MeetingRoom.RIGHT_CHAIR) {
                return user.userID;
            }
        }
        out.println("room: no other chair in the room");
        return 0;
    }

    /** The room as the engine holds it: each user with what it does, then the layout. */
    private static void print(PrintStream out) {
        long local = UserManager.getInstance().getLocalUserID();
        String[] rights = {"?", "listener", "attender", "chair"};
        for (RoomUserInfo user : MeetingRoom.users()) {
            StringBuilder b = new StringBuilder("room: ").append(user.strNickName)
                    .append(user.userID == local ? " (TV) " : " ").append(rights[user.userRight & 3]);
            b.append(user.terminalType == MeetingRoom.TERMINAL_TELEPHONE ? ", phone"
                    : user.terminalType == MeetingRoom.TERMINAL_CASTER ? ", caster" : "");
            b.append(user.audioChannel.state == 2 ? ", mic on" : user.audioChannel.state == 1 ? ", asks to speak" : "");
            b.append(user.vclmgr.hasStateDone() ? ", video on" : "");
            b.append(user.dataState == 2 ? ", presenter" : user.dataState == 1 ? ", asks to present" : "");
            b.append(user.vncState == 2 ? ", shares the screen" : "");
            b.append(user.mediaShareState == 2 ? ", shares media" : user.mediaShareState == 1 ? ", media paused" : "");
            out.println(b);
        }
        RoomWndState layout = MeetingRoom.layout();
        if (layout != null) {
            StringBuilder b = new StringBuilder("room: layout mode " + layout.layoutMode + ", "
                    + layout.splitArea.userData + " windows:");
            for (RoomWndState.DataBlock video : layout.splitArea.dataBlockList) {
                RoomUserInfo user = MeetingRoom.user(video.dataID);
                b.append(' ').append(user == null ? String.valueOf(video.dataID) : user.strNickName);
            }
            out.println(b);
        }
        List<Long> signed = MeetingRoom.rollCallAcks();
        if (MeetingRoom.rollCallCode() != null) {
            out.println("room: roll call " + MeetingRoom.rollCallCode() + ", " + signed.size() + " signed in");
        }
    }
}
