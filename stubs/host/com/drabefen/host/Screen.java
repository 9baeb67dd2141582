// Stand-in for the TV screen: picks the top window the window manager shows
// (activity, or the dialog/popup above it) and prints it as text lines, one per shown view.
package com.drabefen.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.util.ReflectionHelpers;

final class Screen {

    private Screen() {
    }

    /** Shown window roots, bottom first, in the order the window manager added them. */
    static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) {
                shown.add(root);
            }
        }
        return shown;
    }

    /** The object that owns a window: an Activity, a Dialog, a PopupWindow, or null. */
    static Object source(View root) {
        String cls = root.getClass().getName();
        try {
            if (cls.equals("com.android.internal.policy.DecorView")) {
                Window window = ReflectionHelpers.getField(root, "mWindow");
                return window == null ? null : window.getCallback();
            }
            if (cls.equals("android.widget.PopupWindow$PopupDecorView")) {
                return ReflectionHelpers.getField(root, "this$0");
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    static boolean isPopup(View root) {
        return source(root) instanceof PopupWindow;
    }

    /** The activity a window belongs to, or null for windows of no activity. */
    static Activity owner(View root) {
        Object src = source(root);
        if (src instanceof Activity) {
            return (Activity) src;
        }
        if (src instanceof Dialog) {
            Dialog dialog = (Dialog) src;
            Activity a = activityOf(dialog.getContext());
            return a != null ? a : dialog.getOwnerActivity();
        }
        if (src instanceof PopupWindow && ((PopupWindow) src).getContentView() != null) {
            Activity a = activityOf(((PopupWindow) src).getContentView().getContext());
            if (a != null) {
                return a;
            }
        }
        return ownerBelow(root);
    }

    private static Activity ownerBelow(View v) {
        Activity a = activityOf(v.getContext());
        if (a != null || !(v instanceof ViewGroup)) {
            return a;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            a = ownerBelow(g.getChildAt(i));
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    static Activity activityOf(Context c) {
        for (int i = 0; i < 20 && c != null; i++) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (!(c instanceof ContextWrapper)) {
                return null;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    static String title(View root) {
        Object src = source(root);
        if (src == null) {
            return name(root.getClass());
        }
        String kind = src instanceof Dialog ? "dialog " : src instanceof PopupWindow ? "popup " : "";
        return kind + name(src.getClass());
    }

    static String name(Class<?> c) {
        while (c.getSimpleName().isEmpty() && c.getSuperclass() != null) {
            c = c.getSuperclass();
        }
        return c.getSimpleName();
    }

    static void print(PrintStream out, View root) {
        out.println("== " + title(root));
        View start = root.findViewById(android.R.id.content);
        if (start == null) {
            start = root;
        }
        if (start instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) start;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(out, g.getChildAt(i), 0);
            }
        } else {
            print(out, start, 0);
        }
    }

    private static void print(PrintStream out, View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = line(v);
        if (line != null) {
            out.println("  ".repeat(depth) + line);
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(out, g.getChildAt(i), depth);
            }
        }
    }

    /**
     * The line for one view, or null when it has nothing to tell (no id of the app, text, state
     * or click): the framework's own layout containers (android:id/...) are left out.
     */
    private static String line(View v) {
        String id = idName(v);
        StringBuilder b = new StringBuilder(name(v.getClass()));
        if (id != null) {
            b.append(" #").append(id);
        }
        boolean told = id != null && (v.getId() >>> 24) != 0x01;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText() != null && t.getText().length() > 0) {
                b.append(" \"").append(escape(t.getText())).append('"');
                told = true;
            } else if (t.getHint() != null && t.getHint().length() > 0) {
                b.append(" hint=\"").append(escape(t.getHint())).append('"');
                told = true;
            }
        }
        if (v instanceof Checkable) {
            b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
            told = true;
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            b.append(" items=").append(((AdapterView<?>) v).getCount());
            told = true;
        }
        String board = Touch.whiteboard(v);
        if (board != null) {
            b.append(board);
            told = true;
        }
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate() && id != null) {
            ProgressBar p = (ProgressBar) v;
            b.append(" progress=").append(p.getProgress()).append('/').append(p.getMax());
        }
        if (!v.isEnabled()) {
            b.append(" disabled");
        }
        if (v.isFocused()) {
            b.append(" focused");
        }
        if (v.isSelected()) {
            b.append(" selected");
        }
        if (v.isClickable() && !told) {
            b.append(" clickable");
            told = true;
        }
        return told ? b.toString() : null;
    }

    static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static String escape(CharSequence s) {
        return s.toString().replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
    }

    /** The first shown view whose id entry name is the given one. */
    static View find(View v, String idName) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (idName.equals(idName(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
