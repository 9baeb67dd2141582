package com.drabefen.fmctv.fsutils;

/**
 * Process-wide state of the current session.
 * loggedIn: logged in. configCenterFailed: fallback mode after the config center failed.
 * localDocument: a local document was opened. configCenterAddress: the config-center address that
 * answered. companyId: the company id (bpartnerId) of the logged-in user or joined room.
 */
public class RuntimeFlags {

    private static volatile boolean loggedIn;
    private static volatile boolean configCenterFailed;
    private static volatile boolean localDocument;
    private static volatile String configCenterAddress;
    private static volatile int companyId;

    private RuntimeFlags() {
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    public static boolean isConfigCenterFailed() {
        return configCenterFailed;
    }

    public static void setConfigCenterFailed(boolean value) {
        configCenterFailed = value;
    }

    public static boolean isLocalDocument() {
        return localDocument;
    }

    public static void setLocalDocument(boolean value) {
        localDocument = value;
    }

    public static String getConfigCenterAddress() {
        return configCenterAddress;
    }

    public static void setConfigCenterAddress(String value) {
        configCenterAddress = value;
    }

    public static int getCompanyId() {
        return companyId;
    }

    public static void setCompanyId(int value) {
        companyId = value;
    }
}
