// Stand-in for com.wbtech.ums.UmsAgent (the UMS analytics SDK, not served here). Nothing is
// uploaded anywhere, so the upload settings have no effect; each onEvent id goes into a list and
// each onResume/onPause into another.
package com.wbtech.ums;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class UmsAgent {

    private static final List<String> events = new ArrayList<>();
    private static final List<String> pageEvents = new ArrayList<>();

    private UmsAgent() {
    }

    /** Upload setting: no effect here. */
    public static void setPlatform(String platformName) {
    }

    /** Upload setting: no effect here. */
    public static void setBaseURL(String url) {
    }

    /** Upload setting: no effect here. */
    public static void setDebugMode(boolean debug) {
    }

    /** Upload setting: no effect here. */
    public static void setDefaultReportPolicy(Context context, int policy) {
    }

    /** The real SDK collects device information and uploads it; nothing to do here. */
    public static void postClientData(Context context) {
    }

    public static synchronized void onEvent(Context context, String eventId) {
        events.add(eventId);
    }

    /** Recorded as "resume:" plus the simple class name of context. */
    public static synchronized void onResume(Context context) {
        pageEvents.add("resume:" + context.getClass().getSimpleName());
    }

    /** Recorded as "pause:" plus the simple class name of context. */
    public static synchronized void onPause(Context context) {
        pageEvents.add("pause:" + context.getClass().getSimpleName());
    }
}
