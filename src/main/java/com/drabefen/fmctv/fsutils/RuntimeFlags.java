package com.drabefen.fmctv.fsutils;

/**
 * Process-wide state of the current session.
 * flagOne: logged in. flagTwo: fallback mode after the config center failed. flagThree: a local
 * document was opened. message: the config-center address that answered. mode: the company id
 * (bpartnerId) of the logged-in user or joined room.
 */
public class RuntimeFlags {

    private static volatile boolean flagOne;
    private static volatile boolean flagTwo;
    private static volatile boolean flagThree;
    private static volatile String message;
    private static volatile int mode;

    private RuntimeFlags() {
    }

    public static boolean isFlagOne() {
        return flagOne;
    }

    public static void setFlagOne(boolean value) {
        flagOne = value;
    }

    public static boolean isFlagTwo() {
        return flagTwo;
    }

    public static void setFlagTwo(boolean value) {
        flagTwo = value;
    }

    public static boolean isFlagThree() {
        return flagThree;
    }

    public static void setFlagThree(boolean value) {
        flagThree = value;
    }

    public static String getMessage() {
        return message;
    }

    public static void setMessage(String value) {
        message = value;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int value) {
        mode = value;
    }
}
