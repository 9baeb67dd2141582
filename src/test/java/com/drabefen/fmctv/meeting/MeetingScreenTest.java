package com.drabefen.fmctv.meeting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.manager.model.MeetingTestRoom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeetingScreenTest {

    @Before
    public void setUp() {
        MeetingTestRoom.reset();
        MeetingTestRoom.enter("Alice");
    }

    @Test
    public void opens() {
        long t0 = System.currentTimeMillis();
        ActivityController<MeetingActivity> c = Robolectric.buildActivity(MeetingActivity.class).setup();
        System.out.println("SETUP ms " + (System.currentTimeMillis() - t0));
        MeetingTestRoom.idle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        System.out.println("IDLE ms " + (System.currentTimeMillis() - t0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        c.pause().stop().destroy();
    }
}
