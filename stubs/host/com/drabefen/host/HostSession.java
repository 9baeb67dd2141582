// Stand-in for the Android system that runs the app on the TV (with its camera, speaker, microphone
// and storage) and for its remote control: Robolectric makes the Application from the manifest;
// this session starts the launcher activity, keeps the activity stack (starts what the app starts,
// returns to the previous activity when the top one finishes, hands results back, answers the
// permission prompt and the screen-capture consent as the user), prints the top window after each
// command and reads the remote's commands from standard input.
package com.drabefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the app under Robolectric as the TV's system would, in a simpler form: each activity of
 * this app that starts lives on one stack in one task, a failing step is printed and the session
 * goes on, and the prompts the system would show the user are answered yes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostSession {

    /** One activity on the stack. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Entry caller;
        final int requestCode;
        /** Finished activities it started for a result, to hear from when it comes back. */
        final List<Entry> results = new ArrayList<>();
        boolean resumed;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final PrintStream out = System.out;
    private final List<Entry> stack = new ArrayList<>();
    private final List<android.app.Service> services = new ArrayList<>();
    private Application app;
    private Activity lastCreated;
    private int toastsSeen;

    /**
     * The TV's speaker and microphone: each clip plays for two seconds once prepared, and the
     * microphone hears a 440 Hz tone in real time.
     */
    private static void deviceAudio() {
        // Every media source reports a duration of 2000 ms whatever its file holds, where
        // Android's MediaPlayer reads the duration from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The blocking argument is ignored: each read sleeps size/16 ms and fills all size
                // samples, so a non-blocking read waits too and the pace stays at 16 samples a
                // millisecond whatever rate and channel count the AudioRecord was built with;
                // Android's non-blocking read returns at once with what is buffered.
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return android.media.AudioRecord.ERROR;
                }
                for (int i = 0; i < size; i++, t++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000));
                }
                return size;
            }
        });
    }

    /** The TV's camera: one, facing back, with the camera shadow's preview sizes. */
    private static void deviceCamera() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The TV's own storage: mounted, not removable (a USB drive is another volume); its folder is
     * -Dhost.storage=DIR when given.
     */
    private static void deviceStorage() {
        String folder = System.getProperty("host.storage");
        if (folder != null && !folder.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(folder).toAbsolutePath());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(),
                Environment.MEDIA_MOUNTED);
    }

    @Test
    public void run() throws Exception {
        // The TV's devices and kept data are there before the Application is created.
        SavedData.restore();
        deviceAudio();
        deviceCamera();
        deviceStorage();
        Speaker.install();
        app = RuntimeEnvironment.getApplication();
        // The windows start out of touch mode, as on the TV, until the touch panel is used.
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
                ClassParameter.from(boolean.class, false));
        Devices.install(app);
        PlatformPermissions.declare(app);
        guarded(this::bindableServices);
        Intent launch = launcherIntent();
        if (launch == null) {
            out.println("start: no launcher activity in the manifest");
            return;
        }
        guarded(() -> start(launch, -1));
        guarded(this::settle);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            String cmd = line;
            guarded(() -> command(cmd));
            guarded(this::settle);
            show();
        }
        guarded(() -> SavedData.save(app));
        out.flush();
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Unlike Android, where an uncaught exception on the main thread ends the app's process, the
     * session keeps running after the crash line, so later commands see whatever state the failed
     * step left.
     */
    private void guarded(Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            String where = "";
            for (StackTraceElement e : root.getStackTrace()) {
                String c = e.getClassName();
                if (!c.startsWith("java.") && !c.startsWith("jdk.") && !c.startsWith("sun.")
                        && !c.startsWith("android.") && !c.startsWith("com.android.")
                        && !c.startsWith("org.robolectric.") && !c.startsWith("com.drabefen.host.")) {
                    where = " at " + e;
                    break;
                }
            }
            out.println("crash: " + root + where);
            out.flush();
            t.printStackTrace();
        }
    }

    // ---- the launcher ----

    private Intent launcherIntent() {
        PackageManager pm = app.getPackageManager();
        Intent intent = pm.getLeanbackLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage(app.getPackageName());
        }
        if (intent == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
            if (!found.isEmpty()) {
                ActivityInfo info = found.get(0).activityInfo;
                intent = main.setClassName(info.packageName, info.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return intent;
    }

    /**
     * The system side of bindService: each service the manifest declares is created and its binder
     * handed to whoever binds it.
     */
    @SuppressWarnings("unchecked")
    private void bindableServices() throws Exception {
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (android.content.pm.ServiceInfo service : info.services) {
            Class<? extends android.app.Service> cls;
            try {
                cls = (Class<? extends android.app.Service>) Class.forName(service.name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            ComponentName name = new ComponentName(app, cls);
            // Each service is created at session start, before anything binds, and nothing here
            // unbinds or destroys it; Android creates a service on the first bindService with
            // BIND_AUTO_CREATE and destroys it when the last client unbinds.
            android.app.Service created = Robolectric.buildService(cls).create().get();
            services.add(created);
            Intent bind = new Intent().setComponent(name);
            // onBind gets an intent holding only the component, where Android passes the app's own
            // bindService intent with its action and data.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, created.onBind(bind));
        }
    }

    // ---- the activity stack ----

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and carries out what the app asked for, until nothing is left. */
    private void settle() throws Exception {
        for (int round = 0; round < 100; round++) {
            idle();
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                start(intent, requestCodeOf(intent));
                idle();
            }
            if (removeFinished()) {
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    /** The request code of a started intent (-1 when not started for a result). */
    private int requestCodeOf(Intent intent) {
        if (lastCreated == null) {
            return -1;
        }
        ShadowActivity shadow = shadowOf(lastCreated);
        // Only the most recently created activity's pending startActivityForResult is matched, so
        // an older activity that starts for a result gets -1 here and its result is not delivered,
        // whereas Android returns the result to whichever activity asked.
        ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
        if (next != null && (next.intent == intent || next.intent.filterEquals(intent))) {
            shadow.getNextStartedActivityForResult();
            return next.requestCode;
        }
        return -1;
    }

    /**
     * The system's screen-capture consent: the user allows it, and the result carries the
     * projection token that MediaProjectionManager.getMediaProjection reads.
     */
    private void grantScreenCapture(Intent intent, int requestCode) {
        Intent consent = app.getSystemService(android.media.projection.MediaProjectionManager.class)
                .createScreenCaptureIntent();
        Entry caller = top();
        // No consent dialog is shown: a matching request is answered RESULT_OK at once, where
        // Android asks the user and may return RESULT_CANCELED.
        if (requestCode < 0 || caller == null || !consent.filterEquals(intent)) {
            return;
        }
        out.println("system: screen capture allowed");
        shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_OK, ScreenCapture.consent());
    }

    /** The system's permission prompt: the user allows what the app asks for. */
    private void grantPermissions(Intent intent, int requestCode) {
        Entry caller = top();
        if (requestCode < 0 || caller == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return;
        }
        String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names == null) {
            names = new String[0];
        }
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Each requested permission is granted without a prompt, including any the manifest does
        // not declare; Android shows the user a dialog and denies undeclared ones outright.
        shadowOf(app).grantPermissions(names);
        out.println("system: allowed " + String.join(", ", names));
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_OK, result);
    }

    private void start(Intent intent, int requestCode) throws Exception {
        ActivityInfo info = resolve(intent);
        Class<? extends Activity> cls = null;
        if (info != null) {
            try {
                cls = Class.forName(info.name, false, getClass().getClassLoader()).asSubclass(Activity.class);
            } catch (ClassNotFoundException | LinkageError | ClassCastException e) {
                cls = null;
            }
        }
        if (cls == null) {
            // An intent this app does not handle is only printed and nothing starts, apart from
            // the consent and permission answers below; Android would start the other app's
            // matching activity.
            out.println("start: " + intent);
            grantScreenCapture(intent, requestCode);
            grantPermissions(intent, requestCode);
            return;
        }
        if (intent.getComponent() == null) {
            intent = new Intent(intent).setClassName(info.packageName, info.name);
        }
        int flags = intent.getFlags();
        // singleTask and singleInstance both act on the one stack here, and FLAG_ACTIVITY_NEW_TASK
        // without CLEAR_TASK changes nothing; Android gives a singleInstance activity a task of
        // its own and may start a singleTask one in a new task.
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Entry e : stack) {
                e.activity.finish();
            }
        } else if (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            Entry existing = null;
            for (Entry e : stack) {
                if (e.activity.getClass() == cls && !e.activity.isFinishing()) {
                    existing = e;
                }
            }
            if (existing != null) {
                for (int i = stack.indexOf(existing) + 1; i < stack.size(); i++) {
                    stack.get(i).activity.finish();
                }
                if (!singleTop) {
                    existing.activity.finish();
                }
                removeFinished();
                if (singleTop) {
                    existing.controller.newIntent(intent);
                    return;
                }
            }
        }
        Entry prev = top();
        if (singleTop && prev != null && prev.activity.getClass() == cls && !prev.activity.isFinishing()) {
            prev.controller.newIntent(intent);
            return;
        }
        push(cls, intent, prev, requestCode);
    }

    private ActivityInfo resolve(Intent intent) {
        PackageManager pm = app.getPackageManager();
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            try {
                return pm.getActivityInfo(cn, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
            return null;
        }
        return ri.activityInfo;
    }

    private void push(Class<? extends Activity> cls, Intent intent, Entry prev, int requestCode) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Entry e = new Entry(controller, prev, requestCode);
        shadowOf(e.activity).setIsTaskRoot(stack.isEmpty());
        if (prev != null && prev.resumed) {
            prev.controller.pause();
            prev.resumed = false;
        }
        stack.add(e);
        lastCreated = e.activity;
        try {
            controller.create();
            if (!e.activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible()
                        .topActivityResumed(true).windowFocusChanged(true);
                e.resumed = true;
            }
        } finally {
            if (prev != null && !prev.stopped && e.resumed) {
                prev.controller.stop();
                prev.stopped = true;
            }
        }
    }

    /** Destroys the finished activities; when the top one goes, the one below comes back. */
    private boolean removeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity.isFinishing() && !e.activity.isDestroyed()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (e.caller != null && e.requestCode >= 0) {
                e.caller.results.add(e);
            }
            if (e.activity.isDestroyed()) {
                continue;
            }
            if (e.resumed) {
                e.controller.pause();
                e.resumed = false;
            }
            Entry below = top();
            if (wasTop && below != null && !below.activity.isFinishing()) {
                comeBack(below, e);
            }
            if (!e.stopped) {
                e.controller.stop();
                e.stopped = true;
            }
            e.controller.destroy();
            removeWindowsOf(e.activity);
        }
        return changed;
    }

    private void comeBack(Entry below, Entry finished) {
        if (below.stopped) {
            below.controller.restart();
            below.stopped = false;
        }
        // As on Android, the caller hears the results when it comes back, whatever sat between.
        for (Entry done : below.results) {
            ShadowActivity result = shadowOf(done.activity);
            shadowOf(below.activity).callOnActivityResult(done.requestCode,
                    result.getResultCode(), result.getResultIntent());
        }
        below.results.clear();
        if (!below.resumed) {
            below.controller.resume().topActivityResumed(true).windowFocusChanged(true);
            below.resumed = true;
        }
    }

    /** As the system does for a destroyed activity: its leaked windows go. */
    private void removeWindowsOf(Activity activity) {
        for (View root : Screen.windows()) {
            if (Screen.owner(root) == activity) {
                try {
                    activity.getWindowManager().removeViewImmediate(root);
                } catch (RuntimeException ignored) {
                    // already gone
                }
            }
        }
    }

    // ---- the screen ----

    /** Shown windows of the top activity (and of no activity), bottom first. */
    private List<View> topWindows() {
        Entry top = top();
        Activity activity = top == null ? null : top.activity;
        List<View> windows = new ArrayList<>();
        for (View root : Screen.windows()) {
            Activity owner = Screen.owner(root);
            if (owner == null || owner == activity) {
                windows.add(root);
            }
        }
        return windows;
    }

    private View topWindow() {
        List<View> windows = topWindows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    /** The window that gets the keys: the top one that can take focus. */
    private View keyWindow() {
        List<View> windows = topWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            ViewGroup.LayoutParams lp = windows.get(i).getLayoutParams();
            if (!(lp instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) lp).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return windows.get(i);
            }
        }
        return topWindow();
    }

    private void show() {
        guarded(() -> {
            ScreenCapture.drawFrames(topWindow());
            idle();
        });
        try {
            List<Toast> toasts = shadowOf(app).getShownToasts();
            for (; toastsSeen < toasts.size(); toastsSeen++) {
                out.println("toast: \"" + Screen.escape(toastText(toasts.get(toastsSeen))) + "\"");
            }
            View window = topWindow();
            if (window == null) {
                out.println("== (no window)");
            } else {
                Screen.print(out, window);
            }
            for (String line : new String[] {ScreenCapture.status(), Devices.audioRoute(app)}) {
                if (line != null) {
                    out.println(line);
                }
            }
        } catch (RuntimeException e) {
            out.println("crash: " + e);
            e.printStackTrace();
        }
        out.flush();
    }

    private static String toastText(Toast toast) {
        String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
        if (text == null && toast.getView() != null) {
            StringBuilder b = new StringBuilder();
            collectText(toast.getView(), b);
            text = b.toString();
        }
        return text == null ? "" : text;
    }

    private static void collectText(View v, StringBuilder b) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(b.length() > 0 ? " " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    // ---- the remote ----

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String cmd = words[0];
        switch (cmd) {
            case "screen":
                return;
            case "click":
                if (words.length >= 2) {
                    click(words[1]);
                    return;
                }
                break;
            case "type":
                if (words.length >= 2) {
                    type(words[1], words.length == 3 ? words[2] : "");
                    return;
                }
                break;
            case "item":
                if (words.length == 3) {
                    item(words[1], Integer.parseInt(words[2].trim()));
                    return;
                }
                break;
            case "key":
                if (words.length == 2) {
                    key(words[1]);
                    return;
                }
                break;
            case "wait":
                if (words.length == 2) {
                    waitFor(Long.parseLong(words[1]));
                    return;
                }
                break;
            case "pen":
                PenCommands.pen(services, line, out);
                return;
            case "room":
                RoomCommands.run(line, out);
                return;
            case "touch":
                if (words.length == 3) {
                    View v = find(words[1]);
                    if (v != null) {
                        Touch.touch(v, this::pass, Touch.points(words[2]));
                    }
                    return;
                }
                break;
            case "usb":
            case "headset":
                if (Devices.command(app, line.split("\\s+"), out)) {
                    return;
                }
                break;
            default:
                break;
        }
        out.println("usage: click ID | type ID TEXT | item ID N | key NAME | touch ID X,Y ... | wait MS | screen"
                + " | usb drive|camera plug|unplug | headset connect|disconnect | quit");
    }

    /** The shown view with that id in the top window (under a popup, also in the windows below it). */
    private View find(String id) {
        List<View> windows = topWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = Screen.find(windows.get(i), id);
            if (found != null) {
                return found;
            }
            if (!Screen.isPopup(windows.get(i))) {
                break;
            }
        }
        out.println("no view: " + id);
        return null;
    }

    private void click(String id) {
        View v = find(id);
        if (v == null) {
            return;
        }
        View target = v;
        while (!target.isClickable() && !target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && !target.hasOnClickListeners()) {
            target = v;
        }
        if (!target.isEnabled()) {
            out.println("disabled: " + id);
            return;
        }
        if (target.isFocusable() && !target.isFocused()) {
            target.requestFocus();
        }
        target.performClick();
    }

    private void type(String id, String text) {
        View v = find(id);
        if (v == null) {
            return;
        }
        if (!(v instanceof EditText)) {
            out.println("not editable: " + id);
            return;
        }
        if (!v.isEnabled()) {
            out.println("disabled: " + id);
            return;
        }
        EditText edit = (EditText) v;
        edit.requestFocus();
        edit.setText(text);
        edit.setSelection(edit.getText().length());
    }

    private void item(String id, int position) {
        View v = find(id);
        if (v == null) {
            return;
        }
        if (!(v instanceof AdapterView)) {
            out.println("not a list: " + id);
            return;
        }
        AdapterView<?> list = (AdapterView<?>) v;
        if (position < 0 || position >= list.getCount()) {
            out.println("no item: " + id + " " + position);
            return;
        }
        list.setSelection(position);
        if (list instanceof AbsSpinner) {
            return;
        }
        idle();
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    private void key(String name) {
        String upper = name.toUpperCase();
        int code = KeyEvent.keyCodeFromString(upper.startsWith("KEYCODE_") ? upper : "KEYCODE_" + upper);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            out.println("unknown key: " + name);
            return;
        }
        // Volume keys go straight to the system and do not reach the app's windows; on Android the
        // focused window gets them first and can consume them in onKeyDown.
        if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
            systemVolume(code == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
            return;
        }
        View window = keyWindow();
        if (window == null) {
            out.println("no window");
            return;
        }
        Touch.setTouchMode(window, false);
        int source = KeyEvent.isGamepadButton(code) || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                ? InputDevice.SOURCE_DPAD : InputDevice.SOURCE_KEYBOARD;
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, source);
        boolean handled = window.dispatchKeyEvent(down);
        if (!handled) {
            moveFocus(window, code);
        }
        idle();
        KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        boolean handledUp = window.isAttachedToWindow() && window.dispatchKeyEvent(up);
        if (!handled && !handledUp && code == KeyEvent.KEYCODE_BACK
                && Screen.source(window) instanceof Activity) {
            ((Activity) Screen.source(window)).onBackPressed();
        }
    }

    /** The TV's volume keys: the system steps the media volume and tells who listens. */
    private void systemVolume(int step) {
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        int stream = android.media.AudioManager.STREAM_MUSIC;
        int before = audio.getStreamVolume(stream);
        audio.adjustStreamVolume(stream, step > 0 ? android.media.AudioManager.ADJUST_RAISE
                : android.media.AudioManager.ADJUST_LOWER, 0);
        int after = audio.getStreamVolume(stream);
        out.println("system: volume " + after + "/" + audio.getStreamMaxVolume(stream));
        if (after != before) {
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", after)
                    .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", before));
        }
    }

    /** The focus move that the view system makes for an arrow key nothing took. */
    private static void moveFocus(View window, int code) {
        int direction;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = View.FOCUS_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = View.FOCUS_RIGHT;
                break;
            // Tab moves no focus here, where Android's view root moves focus forward or backward
            // for a Tab that no view handled.
            default:
                return;
        }
        View focused = window.findFocus();
        if (focused == null) {
            window.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
            next.requestFocus(direction);
        }
    }

    private void pass(long ms) {
        guarded(() -> waitFor(ms));
    }

    /** Lets that much time pass: the loopers run their due work and the app's threads run meanwhile. */
    private void waitFor(long ms) throws Exception {
        long left = ms;
        while (left > 0) {
            long step = Math.min(left, 50);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
            left -= step;
        }
    }
}
