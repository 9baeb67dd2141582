package com.drabefen.fmctv.mediashare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;

import com.drabefen.engine.ShareEngine;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.MediaShareModel;
import com.drabefen.manager.share.VncRecvModel;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.util.EventUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The meeting screen in a room of the engine stand-in, with the sharing singletons fresh.
 */
final class ShareTestRoom {

    private ShareTestRoom() {
    }

    static void reset() {
        MeetingTestRoom.reset();
        ShareEngine.reset();
        EventUtil.unregister();
        UploadFileModel.releaseObj();
        VncRecvModel.releaseObj();
        VncSendModel.releaseObj();
        forget(WhiteBoardModel.class);
        forget(MediaShareModel.class);
    }

    private static void forget(Class<?> singleton) {
        try {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Enters the room as nickName and opens the meeting screen on it. */
    static ActivityController<MeetingActivity> open(String nickName) {
        MeetingTestRoom.enter(nickName);
        ActivityController<MeetingActivity> controller = Robolectric.buildActivity(MeetingActivity.class).setup();
        idle();
        return controller;
    }

    /** The local user takes the main speaker role (the chair gets it at once). */
    static void becomeMainSpeaker() {
        UserModel.getInstance().requestLocalMainSpeaker();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View find(View root, int id) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id);
        }
        return view;
    }
}
