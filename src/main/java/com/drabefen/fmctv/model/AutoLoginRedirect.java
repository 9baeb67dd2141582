/*
 * Sends the user to LoginActivity with the "ACTION_AUTO_LOGIN" action, either when asked directly
 * or when Back or Escape is pressed. The host view starts the intent first and then closes itself.
 */
package com.drabefen.fmctv.model;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.drabefen.fmctv.activity.LoginActivity;

public class AutoLoginRedirect {

    private Activity activity;
    private RedirectView view;

    public interface RedirectView {
        void joinActivity(Intent intent);

        void finishSelf();
    }

    public AutoLoginRedirect(Activity activity, RedirectView view) {
        this.activity = activity;
        this.view = view;
    }

    private void startAutoLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setAction("ACTION_AUTO_LOGIN");
        view.joinActivity(intent);
        view.finishSelf();
    }

    public void redirectToLogin() {
        startAutoLogin();
    }

    /**
     * Returns true only for Back and Escape, after redirecting, so the key counts as handled.
     * Every other key returns false and the caller's default handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            startAutoLogin();
            return true;
        }
        return false;
    }

}
