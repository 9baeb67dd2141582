/*
 * Hides the soft keyboard for the window that holds a view, and does nothing when the activity,
 * the view or the input method service is missing.
 */
package com.drabefen.manager.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public class InputUtils {

    private InputUtils() {
    }

    public static void hideSoftInput(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view must be attached to a window, or its token is null.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
