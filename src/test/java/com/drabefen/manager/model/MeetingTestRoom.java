package com.drabefen.manager.model;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.drabefen.engine.MeetingRoom;
import com.drabefen.fmctv.model.MeetingStateManager;
import com.drabefen.fmctv.model.VideoController;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;

import org.robolectric.shadows.ShadowCamera;

/**
 * Sets up the engine stand-in as a startup leaves it (the current room and the login in the
 * cache), and clears what a previous test's room left in the app's singletons.
 */
public final class MeetingTestRoom {

    public static final long ROOM_ID = 12345678L;
    public static final String ROOM_NAME = "Weekly";

    private MeetingTestRoom() {
    }

    /** A fresh engine room, fresh models and one back camera. */
    public static void reset() {
        MeetingRoom.reset();
        MeetingModel.releaseObj();
        AudioModel.releaseObj();
        ChatModel.releaseObj();
        VoteModel.releaseObj();
        VideoModel.releaseObj();
        UserModel.releaseObj();
        VideoController.instance = null;
        MeetingStateManager.getInstance().reset();
        ShareBeanManager.clear();
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * The engine as a startup into the room leaves it, logged in with the account (the lower-case
     * nickname) that created the room, so its chair; the local user is made when first asked.
     */
    public static void enter(String nickName) {
        enter(ROOM_ID, nickName, nickName.toLowerCase(java.util.Locale.ROOT));
    }

    /** As enter(nickName), in the room that userName created; a guest (attender) without one. */
    public static void enter(long roomId, String nickName, String userName) {
        MeetingRoom.creator(roomId, userName);
        ConfDataContainer container = ConfDataContainer.getInstance();
        LoginParam login = container.getLoginInfoFromCache();
        login.lastNickName = nickName;
        login.userLoginType = userName == null ? 2 : 1;
        login.lastUserName = userName;
        login.loginRoomID = roomId;
        container.setLoginInfoToCache(login);
        RoomInfo room = new RoomInfo();
        room.roomID = roomId;
        room.roomName = ROOM_NAME;
        room.roomNodeID = "";
        room.enableChat = 1;
        room.enablePubChat = 1;
        room.enableP2PChat = 1;
        container.setCurrentRoomInfo(room);
        MeetingRoom.entered();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
