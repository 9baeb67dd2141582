/*
 * Stateless helpers that check an activity's state and the current thread, and that adjust
 * EditText cursors, length filters and view parents.
 */
package com.drabefen.manager.util;

import android.app.Activity;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import java.util.Arrays;

/**
 * View and thread helpers.
 */
public class UiHelper {

    private UiHelper() {
    }

    /**
     * True while the activity is neither finishing nor destroyed.
     */
    public static boolean isActivityActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isUiThread() {
        // A thread without a Looper has a null myLooper, so it counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Puts each field's cursor after its text.
     */
    public static void setSelection2End(EditText... editTexts) {
        // Null elements are skipped, but the varargs array itself must not be null.
        for (EditText editText : editTexts) {
            if (editText != null) {
                editText.setSelection(editText.getText().length());
            }
        }
    }

    /**
     * Limits the field to maxLength characters, keeping its other filters.
     */
    public static void setMaxLength(EditText editText, int maxLength) {
        InputFilter[] old = editText.getFilters();
        // One spare slot leaves room for the new filter even when no old LengthFilter is dropped.
        InputFilter[] filters = new InputFilter[old.length + 1];
        int count = 0;
        for (InputFilter filter : old) {
            // Every existing LengthFilter is dropped so that only the new limit applies. For
            // example, [A, Length(10)] with maxLength 20 becomes [A, Length(20)].
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters[count++] = filter;
            }
        }
        filters[count++] = new InputFilter.LengthFilter(maxLength);
        // copyOf trims the unused tail. With one old LengthFilter among n filters, count ends at
        // n.
        editText.setFilters(Arrays.copyOf(filters, count));
    }

    public static void removeViewFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // A view with no parent, or whose parent is not a ViewGroup, is left in place.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
