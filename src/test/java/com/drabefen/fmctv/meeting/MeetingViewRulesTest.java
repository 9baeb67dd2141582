/*
 * Checks the rules of the video tile container, the video tile and the roll call dialog on a plain
 * Activity, without the meeting screen. setUp resets MeetingTestRoom and builds that activity; the
 * tile and roll call tests call enter() first so a local user exists.
 */
package com.drabefen.fmctv.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.drabefen.engine.MeetingRoom;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.view.RollCallDialog;
import com.drabefen.fmctv.view.VariableLayout;
import com.drabefen.fmctv.view.VideoScreenView;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.MeetingRoomNotify;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.manager.model.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.time.Duration;

/** Rules of the video tile container, the tile and the roll call dialog. */
@RunWith(RobolectricTestRunner.class)
public class MeetingViewRulesTest {

    private Activity activity;

    @Before
    public void setUp() {
        MeetingTestRoom.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a four-way container whose children ask for 0 by 0, so any measured size comes from
     * the container's own rules.
     */
    private VariableLayout layout(int children) {
        VariableLayout layout = new VariableLayout(activity);
        layout.setLayoutStyle(VariableLayout.LayoutStyle.StyleFour);
        for (int i = 0; i < children; i++) {
            View child = new View(activity);
            child.setLayoutParams(new VariableLayout.StyleLayoutParams(0, 0));
            layout.addView(child);
        }
        return layout;
    }

    @Test
    public void fourWayStyleMeasuresTilesAtHalfSizeAndHidesTheRest() {
        // 800 by 600 exact splits into four 400 by 300 tiles; a fifth child gets at most 1 pixel
        // width, which is how it is kept out of view.
        VariableLayout layout = layout(5);
        layout.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        assertEquals(400, layout.getChildAt(0).getMeasuredWidth());
        assertEquals(300, layout.getChildAt(3).getMeasuredHeight());
        assertTrue(layout.getChildAt(4).getMeasuredWidth() <= 1);
    }

    @Test
    public void fullScreenViewTakesTheWholeLayout() {
        VariableLayout layout = layout(2);
        // The full-screen child is given the whole 800 width, and the other child shrinks to 1
        // pixel.
        layout.setFullScreenView(layout.getChildAt(1), true);
        layout.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        assertEquals(800, layout.getChildAt(1).getMeasuredWidth());
        assertEquals(1, layout.getChildAt(0).getMeasuredWidth());
    }

    @Test
    public void tileSurfaceTakesTheMeasuredSize() {
        MeetingTestRoom.enter("Alice");
        // Bound to an empty VideoInfo inside a FrameLayout; measuring at 320 by 180 must copy the
        // 320 width into the surface's layout params.
        VideoScreenView tile = new VideoScreenView(activity);
        VideoInfo info = new VideoInfo();
        tile.bindVideo(info);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(tile);
        tile.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(180, MeasureSpec.EXACTLY));
        assertEquals(320, tile.surfaceView.getLayoutParams().width);
    }

    @Test
    public void zOrderChangeAfterResetLeavesTheEmptyTileAlone() {
        MeetingTestRoom.enter("Alice");
        VideoScreenView tile = new VideoScreenView(activity);
        tile.bindVideo(new VideoInfo());
        // Once the tile is reset, changing the z order must not put the surface back, so it stays
        // outside the tile's children.
        tile.resetVideo();
        tile.setZOrderMediaOverlay(true);
        assertEquals(-1, tile.indexOfChild(tile.surfaceView));
    }

    @Test
    public void rollCallEndsWhenTheCountdownRunsOut() {
        MeetingTestRoom.enter("Alice");
        // The notify bridge routes the room's roll call to the dialog. With a 3-second countdown
        // and 5 seconds of looper time, the dialog closes with no acknowledgement.
        MeetingRoomNotify bridge = new MeetingRoomNotify(new WeakReference<>(activity));
        RollCallDialog dialog = new RollCallDialog(activity);
        MeetingTestRoom.idle();
        MeetingRoom.startRollCall(3);
        MeetingTestRoom.idle();
        assertTrue(dialog.isShowing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());
        assertTrue(MeetingRoom.rollCallAcks().isEmpty());
        assertEquals(activity.getString(R.string.click_sign_in),
                ((android.widget.TextView) dialog.findViewById(R.id.ok_message_textview)).getText().toString());
        // Leaves the room and releases the bridge so they do not outlive the test.
        MeetingModel.getInstance().quitRoom();
        bridge.releaseObj();
    }
}
