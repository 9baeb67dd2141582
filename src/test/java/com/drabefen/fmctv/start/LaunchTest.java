/*
 * Tests of the two kinds of launch. The first one runs the application setup and walks the guide
 * pages to the home screen. A later one, with the guide flag already saved, skips straight to
 * home, and its tiles open login, join and settings. The guide flag in AppSettings is what splits
 * the two paths.
 */
package com.drabefen.fmctv.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.GuideActivity;
import com.drabefen.fmctv.activity.JoinActivity;
import com.drabefen.fmctv.activity.LoginActivity;
import com.drabefen.fmctv.activity.PremeetingActivity;
import com.drabefen.fmctv.activity.SettingActivity;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The two launches: the first one through the guide, the next ones straight to home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchRunsTheApplicationAndTheGuideLeadsHome() {
        // Robolectric creates the manifest's application class before the test runs, so the static
        // instance is already set.
        HstApplication app = (HstApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, HstApplication.getInstance());
        Logger.info("LaunchTest", "first launch");
        // Logging one line must write the first app log file under external storage, at
        // FsMeeting/log/app/applog0.txt.
        File log = new File(Environment.getExternalStorageDirectory(), "FsMeeting/log/app/applog0.txt");
        assertTrue("log file written", log.length() > 0);
        // Application setup registers a receiver for USB attach broadcasts.
        assertTrue("USB receiver registered", shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        LinearLayout dots = guide.findViewById(R.id.point_linearlayout);
        Button next = guide.findViewById(R.id.next_button);
        Button skip = guide.findViewById(R.id.skip_button);
        TextView title = guide.findViewById(R.id.title_textview);
        // The guide has four pages, one dot for each.
        assertEquals(4, dots.getChildCount());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(guide.getString(R.string.activity_guide_title_2), title.getText().toString());

        // Skip jumps to the last page, index 3. There skip is hidden and next starts the app
        // instead.
        skip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, skip.getVisibility());
        assertEquals(guide.getString(R.string.activity_guide_enjoy_now), next.getText().toString());

        // The earlier next click started the one-second guard, so this click has to wait it out.
        clickLater(next);
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(PremeetingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // Finishing the guide saves the flag that the next launch reads.
        assertTrue(AppSettings.hasShowGuideActivity(guide));
    }

    @Test
    public void nextLaunchGoesHomeAndTheTilesStartTheirScreens() {
        // With the flag set before the guide is built, the guide starts home and finishes during
        // setup.
        AppSettings.setHasShowGuideActivity(RuntimeEnvironment.getApplication(), true);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Intent home = shadowOf(guide).getNextStartedActivity();
        assertEquals(PremeetingActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        ActivityController<PremeetingActivity> controller =
                Robolectric.buildActivity(PremeetingActivity.class, home).setup();
        PremeetingActivity premeeting = controller.get();
        // In this state home shows the login tile and hides the create tile.
        assertEquals(View.VISIBLE, premeeting.findViewById(R.id.login_linearlayout).getVisibility());
        assertEquals(View.GONE, premeeting.findViewById(R.id.create_linearlayout).getVisibility());

        assertStarts(premeeting, R.id.login_linearlayout, LoginActivity.class);
        assertStarts(premeeting, R.id.join_linearlayout, JoinActivity.class);
        assertStarts(premeeting, R.id.setting_linearlayout, SettingActivity.class);
        // Opening another screen from a tile leaves home running.
        assertFalse(premeeting.isFinishing());
    }

    private static void assertStarts(PremeetingActivity activity, int tile, Class<?> screen) {
        activity.findViewById(tile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Clicks past the one-second guard of NoRepeatClickListener, which reads the wall clock. */
    private static void clickLater(View view) {
        try {
            // 1100 ms is just past the guard's one second. An interrupt fails the test as an
            // AssertionError.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
