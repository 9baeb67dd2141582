/*
 * Reads and writes individual app settings as static helpers. Each pair stores one value through
 * ShareUtil under a fixed string key and reads it back with a default that is used when nothing
 * has been stored. The setter and getter of every pair use the same key, so renaming a key in one
 * but not the other makes stored values unreachable. isNotFmServer is the exception: it keeps no
 * stored value and asks ServerManager's singleton instead.
 */
package com.drabefen.fmctv.util;

import android.content.Context;

import com.drabefen.fmctv.R;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.ShareUtil;

public class AppSettings {

    public static void setAutoFocus(Context context, boolean autoFocus) {
        ShareUtil.setShare(context, "auto_focus", autoFocus);
    }

    public static boolean isAutoFocus(Context context) {
        // Defaults to true, so autofocus counts as on until it has been explicitly stored as
        // false.
        return ShareUtil.getBoolean(context, "auto_focus", true);
    }

    public static void setCameraResolution(Context context, int cameraResolution) {
        ShareUtil.setShare(context, "camera_resolution", cameraResolution);
    }

    public static int getCameraResolution(Context context) {
        // Returns 0 when unset, as do the VNC resolution, the VNC quality type and the wallpaper
        // position below.
        return ShareUtil.getInt(context, "camera_resolution", 0);
    }

    public static void setVncResolution(Context context, int vncResolution) {
        ShareUtil.setShare(context, "vnc_resolution", vncResolution);
    }

    public static int getVncResolution(Context context) {
        return ShareUtil.getInt(context, "vnc_resolution", 0);
    }

    public static void setVncQualityType(Context context, int qualityType) {
        ShareUtil.setShare(context, "vnc_quality_type", qualityType);
    }

    public static int getVncQualityType(Context context) {
        return ShareUtil.getInt(context, "vnc_quality_type", 0);
    }

    public static String getLoginUsername(Context context) {
        // An empty string, not null, comes back when no username or password was saved, so callers
        // should test for emptiness.
        return ShareUtil.getString(context, "loginusername", "");
    }

    public static String getLoginPassword(Context context) {
        return ShareUtil.getString(context, "loginpassword", "");
    }

    public static void setLoginUsername(Context context, String username) {
        ShareUtil.setShare(context, "loginusername", username);
    }

    public static void setLoginPassword(Context context, String password) {
        ShareUtil.setShare(context, "loginpassword", password);
    }

    public static void setServerFlag(Context context, boolean serverFlag) {
        ShareUtil.setShare(context, "server_flag", serverFlag);
    }

    public static boolean isNotFmServer(Context context) {
        // Ignores both the context argument and the stored server_flag; the answer is
        // ServerManager's current-server check, negated.
        return !ServerManager.getInstance().isCurFMServer();
    }

    public static boolean isServerFlag(Context context) {
        // Defaults to false when setServerFlag has never been called.
        return ShareUtil.getBoolean(context, "server_flag", false);
    }

    public static void setHasShowGuideActivity(Context context, boolean showGuideActivity) {
        ShareUtil.setShare(context, "has_show_guide_activity", showGuideActivity);
    }

    public static boolean hasShowGuideActivity(Context context) {
        return ShareUtil.getBoolean(context, "has_show_guide_activity", false);
    }

    public static void setHasShowWbGuide(Context context, boolean showWbGuide) {
        ShareUtil.setShare(context, "has_show_wb_guide", showWbGuide);
    }

    public static boolean hasShowWbGuide(Context context) {
        return ShareUtil.getBoolean(context, "has_show_wb_guide", false);
    }

    public static void setWallpaperPosition(Context context, int position) {
        ShareUtil.setShare(context, "wallpaper_position", position);
    }

    public static int getWallpaperPosition(Context context) {
        return ShareUtil.getInt(context, "wallpaper_position", 0);
    }

    public static void setServerHost(Context context, String serverHost) {
        ShareUtil.setShare(context, "server_host", serverHost);
    }

    public static String getServerHost(Context context) {
        return ShareUtil.getString(context, "server_host", "");
    }

    public static void setServerPort(Context context, String serverPort) {
        // The port is kept as a String, so nothing here checks that it is numeric; readers must
        // parse it and handle the empty default.
        ShareUtil.setShare(context, "server_port", serverPort);
    }

    public static String getServerPort(Context context) {
        return ShareUtil.getString(context, "server_port", "");
    }

    public static void setExitStatus(Context context, boolean isExit) {
        ShareUtil.setShare(context, "exit_status", isExit);
    }

    public static boolean isExitStatus(Context context) {
        // Defaults to true, unlike the guide and server flags, so an unset value reads as exited.
        return ShareUtil.getBoolean(context, "exit_status", true);
    }

    public static void setPteUsername(Context context, String pteUsername) {
        ShareUtil.setShare(context, "pte_username", pteUsername);
    }

    public static String getPteUsername(Context context) {
        return ShareUtil.getString(context, "pte_username", "");
    }

    public static void setPtePassword(Context context, String ptePassword) {
        ShareUtil.setShare(context, "pte_password", ptePassword);
    }

    public static String getPtePassword(Context context) {
        return ShareUtil.getString(context, "pte_password", "");
    }

    public static void setPaintColor(Context context, int paintColor) {
        ShareUtil.setShare(context, "paint_color", paintColor);
    }

    public static int getPaintColor(Context context) {
        // The fallback argument reads the penRed colour resource on each call, even when a stored
        // value exists, because it is evaluated before the lookup.
        return ShareUtil.getInt(context, "paint_color", context.getResources().getColor(R.color.penRed));
    }

    public static void setPaintWidth(Context context, int paintWidth) {
        ShareUtil.setShare(context, "paint_width", paintWidth);
    }

    public static int getPaintWidth(Context context) {
        // The width falls back to 4 when unset; the cast has no effect on an int literal.
        return ShareUtil.getInt(context, "paint_width", (int) 4);
    }
}
