/*
 * Checks connectivity through the application's context and the ConnectivityManager's active
 * network. It answers false when the context, the service or an active network is missing.
 */
package com.drabefen.manager.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drabefen.manager.application.BaseApplication;

public class NetUtils {

    private NetUtils() {
    }

    /**
     * True when a network is connected.
     */
    public static boolean isNetworkAvailable() {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
