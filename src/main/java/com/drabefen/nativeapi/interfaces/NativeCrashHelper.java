package com.drabefen.nativeapi.interfaces;

import java.lang.reflect.Method;

/**
 * 原生崩溃捕获
 */
public class NativeCrashHelper {
    private static NativeCrashHelper instance = new NativeCrashHelper();

    /**
     * Crash files go to crashDir; callback must be a public static (boolean, String) method.
     *
     * @return 0 on success
     */
    public native int initHelper(String crashDir, Method callback);

    private NativeCrashHelper() {
    }

    public static NativeCrashHelper getInstance() {
        return instance;
    }
}
