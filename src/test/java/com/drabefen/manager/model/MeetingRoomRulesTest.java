/*
 * Robolectric tests that drive the app's models through the engine's static MeetingRoom calls and
 * check the meeting rules: speech and main-speaker requests, kicking, remote video full screen and
 * user-list order. Each test starts from MeetingTestRoom.reset and lets remote users join through
 * MeetingRoom. It then enters the room, which creates the MeetingRoomNotify bridge, and calls idle
 * so the main looper hands queued notifications to the models before anything is asserted. Users
 * who join before entering are reported when the bridge registers; those who join afterwards
 * arrive only after the next idle.
 */
package com.drabefen.manager.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drabefen.engine.MeetingRoom;
import com.drabefen.manager.domain.UserComparator;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The room's rules as the models and the engine stand-in play them, through the bridge the
 * meeting screen builds.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRoomRulesTest {

    /**
     * Set only by enterRoom; tearDown reads null as "no room entered" and then skips quitting and
     * releasing.
     */
    private MeetingRoomNotify bridge;

    @Before
    public void setUp() {
        // The models are singletons, so without this reset users, videos and full-screen state
        // from the previous test would leak into the next.
        MeetingTestRoom.reset();
    }

    @After
    public void tearDown() {
        if (bridge != null) {
            MeetingModel.getInstance().quitRoom();
            bridge.releaseObj();
        }
    }

    /** Enters as the screen does: the bridge registers with the room, which reports its users. */
    private void enterRoom() {
        enterRoom("alice");
    }

    /** Enters logged in as the account that created the room (its chair), or as a guest (null). */
    private void enterRoom(String account) {
        MeetingTestRoom.enter(MeetingTestRoom.ROOM_ID, "Alice", account);
        // A weak reference to null gives the bridge no activity, since these tests run without a
        // screen.
        bridge = new MeetingRoomNotify(new WeakReference<Activity>(null));
        // Runs what the room posted to the main looper, so UserModel holds the room's users before
        // the test reads them.
        MeetingTestRoom.idle();
    }

    private BaseUser local() {
        return UserModel.getInstance().getLocalUser();
    }

    @Test
    public void attenderAsksToSpeakListenerMayNot() {
        long chair = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Carol", MeetingRoom.RIGHT_CHAIR);
        long listener = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Dan", MeetingRoom.RIGHT_LISTENER);
        // A null account enters as a guest, so the local user is an attender rather than the
        // chair.
        enterRoom(null);
        assertTrue(local().isAttender());
        // The first call is accepted and leaves the local user waiting; the second call on a
        // waiting user takes it back to no speech.
        assertTrue(AudioModel.getInstance().broadcastAudio(local()));
        MeetingTestRoom.idle();
        assertTrue(local().isSpeechWait());
        AudioModel.getInstance().broadcastAudio(local());
        MeetingTestRoom.idle();
        assertTrue(local().isSpeechNone());
        // an attender may not switch another user's microphone, nor may a listener speak
        assertFalse(AudioModel.getInstance().broadcastAudio(UserModel.getInstance().getUserById(chair)));
        assertFalse(AudioModel.getInstance().broadcastAudio(UserModel.getInstance().getUserById(listener)));
    }

    @Test
    public void mainSpeakerRequestWaitsWhileAnotherPresents() {
        long carol = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Carol", MeetingRoom.RIGHT_CHAIR);
        MeetingRoom.mainSpeaker(carol, (byte) 2);
        enterRoom(null);
        // Carol was given the main-speaker role before entry, so the role is already taken when
        // the local user asks for it.
        assertTrue(UserModel.getInstance().haveMainSpeaker());
        UserModel.getInstance().requestLocalMainSpeaker();
        MeetingTestRoom.idle();
        assertTrue(local().isMainSpeakerWait());
        // an attender cannot hand the role to anyone
        UserModel.getInstance().allowOrCancelRemoteMainSpeaker(local());
        MeetingTestRoom.idle();
        assertTrue(local().isMainSpeakerWait());
        // the chair's client allows it: the role moves
        MeetingRoom.mainSpeaker(local().getUserID(), (byte) 2);
        MeetingTestRoom.idle();
        assertTrue(local().isMainSpeakerDone());
        assertTrue(UserModel.getInstance().getUserById(carol).isMainSpeakerNone());
    }

    @Test
    public void onlyTheChairKicks() {
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_CHAIR);
        long carol = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Carol", MeetingRoom.RIGHT_ATTENDER);
        enterRoom(null);
        // A guest's kick has no effect: the count stays 3 (Bob, Carol and the local user) until
        // the chair Bob kicks through the room.
        MeetingModel.getInstance().kickUser(carol);
        MeetingTestRoom.idle();
        assertEquals(3, UserModel.getInstance().getOnlineUserNumber());
        MeetingRoom.kick(bob, carol);
        MeetingTestRoom.idle();
        assertNull(UserModel.getInstance().getUserById(carol));
    }

    @Test
    public void remoteVideoGoesFullScreenAndLeavesWithItsUser() {
        enterRoom();
        // Bob joins after entry, so his user and video reach the models only after idle.
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        List<VideoModel.VideoNotifyType> seen = new ArrayList<>();
        // Records the message types in arrival order for the check at the end.
        VideoModel.getInstance().addObserver((o, arg) -> seen.add(((VideoModel.VideoObserverMessage) arg).getMessageType()));
        MeetingRoom.video(bob, (byte) 0, (byte) 2);
        MeetingTestRoom.idle();
        assertEquals(1, VideoModel.getInstance().getVideosDataBlock().length);
        VideoInfo info = new VideoInfo();
        // Only userId is set; that is enough to pick Bob's video for full screen.
        info.userId = bob;
        VideoModel.getInstance().broadcastVideoFullScreen(info, true);
        MeetingTestRoom.idle();
        assertTrue(VideoModel.getInstance().hasVideoFullScreen());
        assertEquals(MeetingModel.FullType.VIDEO_FULL_SCREEN, MeetingModel.getInstance().getFullType());
        // Bob's leaving both ends full screen and removes his video, giving the three messages
        // asserted below.
        MeetingRoom.leave(bob);
        MeetingTestRoom.idle();
        assertFalse(VideoModel.getInstance().hasVideoFullScreen());
        assertEquals(0, VideoModel.getInstance().getVideosDataBlock().length);
        assertEquals(List.of(VideoModel.VideoNotifyType.VIDEO_ADD, VideoModel.VideoNotifyType.VIDEO_FULL_SCREEN,
                VideoModel.VideoNotifyType.VIDEO_REMOVE), seen);
    }

    @Test
    public void cameraWithoutDeviceCannotOpen() {
        enterRoom();
        // reset registered one back camera; after this call the local user is expected to list no
        // video channels.
        CameraDeviceController.getInstance().cleanRemoteCameraDevice();
        MeetingTestRoom.idle();
        assertTrue(local().getVideoChannelList().isEmpty());
    }

    @Test
    public void userListOrder() {
        enterRoom();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "bob", MeetingRoom.RIGHT_ATTENDER);
        long amy = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Amy", MeetingRoom.RIGHT_ATTENDER);
        long lee = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Lee", MeetingRoom.RIGHT_LISTENER);
        long zed = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Zed", MeetingRoom.RIGHT_ATTENDER);
        MeetingRoom.audio(zed, (byte) 0, (byte) 2);
        MeetingTestRoom.idle();
        List<BaseUser> users = UserModel.getInstance().getVisibleUsers();
        Collections.sort(users, new UserComparator(true));
        List<Long> ids = new ArrayList<>();
        for (BaseUser user : users) {
            ids.add(user.getUserID());
        }
        // With true: the local user first, then Zed whose audio is on, then the attenders Amy and
        // bob, and the listener Lee last.
        assertEquals(List.of(local().getUserID(), zed, amy, bob, lee), ids);
        Collections.sort(users, new UserComparator(false));
        // With false the test pins only the first two: the local user, then bob, not Amy, even
        // though Amy sorts before bob by name.
        assertEquals(local().getUserID(), users.get(0).getUserID());
        assertEquals(bob, users.get(1).getUserID());
        // Every user the room reports must also be known to UserModel.
        for (RoomUserInfo info : MeetingRoom.users()) {
            assertTrue(UserModel.getInstance().getUserById(info.userID) != null);
        }
    }
}
