/*
 * Simulates an Android activity stack for Robolectric tests. start pushes an activity and walks it
 * and the one below through their lifecycle. settle repeatedly idles the main looper, starts the
 * app's own requested activities, collects intents for other apps in outside, and destroys
 * finished ones, resuming whatever becomes top. type, click and item each call settle afterwards,
 * and await polls settle against a condition so results posted from other threads are picked up.
 * All lookups go through the top activity, so one must be started before view, click or type are
 * used.
 */
package com.drabefen.fmctv.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The activity stack of the login tests, as the system keeps it: starts what the app starts,
 * drops what finishes and brings back the one below; intents for other apps are kept in
 * {@link #outside}.
 */
final class Screens {
    /**
     * Filled by settle in the order the intents were started and never cleared.
     */
    final List<Intent> outside = new ArrayList<>();
    /**
     * The last element is the top; index 0 is the first activity started.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    Activity start(Class<? extends Activity> cls, String action) {
        return start(new Intent(app, cls).setAction(action));
    }

    Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            // The intent must name a component; an unknown class name fails the test with an
            // AssertionError.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            // The old top is paused before the new activity is created and stopped only after the
            // new one is visible.
            below.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.create();
        // An activity that finishes in onCreate is only created here; the next settle sees it
        // finishing and removes it.
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        if (below != null) {
            below.stop();
        }
        return c.get();
    }

    /** Runs the main looper, starts the activities asked for and drops the finished ones. */
    void settle() {
        // Loops until a pass neither starts nor removes an activity, since each change can post
        // more work to the looper.
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent with no component, or one for another package, goes to outside and is
                // never started.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                    changed = true;
                } else {
                    outside.add(next);
                }
            }
            // Walking from the top down keeps the remaining indices valid after a removal.
            // Example: A starts B and finishes, so B is pushed above A first, then A is removed;
            // since A was not on top, nothing is restarted.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() && !a.isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i).pause().stop().destroy();
                    if (wasTop && !stack.isEmpty()) {
                        // Only when the removed activity was on top does the one now below come
                        // back through restart and resume.
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    changed = true;
                }
            }
        }
    }

    /** Settles until the condition holds (the platform and engine answer on their own threads). */
    void await(String what, BooleanSupplier condition) {
        // A 15-second wall-clock limit; the condition is checked after each settle, before the
        // limit is.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The failure message carries the latest toast, which often tells why a screen did not
            // advance.
            assertTrue("timed out waiting for " + what + " (last toast: " + toast() + ")",
                    System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    void awaitTop(Class<? extends Activity> cls) {
        // An exact class match, so a subclass of cls does not count.
        await(cls.getSimpleName() + " on top", () -> top() != null && top().getClass() == cls);
    }

    <T extends View> T view(int id) {
        // Returns null when the id is not in the top activity's layout.
        return top().findViewById(id);
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        settle();
    }

    void click(int id) {
        click(view(id));
    }

    void click(View view) {
        view.performClick();
        settle();
    }

    void item(int listId, int position) {
        ListView list = view(listId);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The dialog shown last, once it is of this class and showing. */
    <T extends Dialog> T awaitDialog(Class<T> cls) {
        // Only the latest dialog is checked, so an earlier dialog of this class no longer
        // satisfies the wait once another dialog is shown.
        await(cls.getSimpleName() + " shown", () -> cls.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void awaitToast(int resId) {
        // Resolved once, and compared with the latest toast on every poll.
        String text = app.getString(resId);
        await("toast " + text, () -> text.equals(toast()));
    }
}
