/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * NativeCrashHelper's native crash capture set-up. State lives in Engine.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.NativeCrashHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

@Implements(NativeCrashHelper.class)
public class ShadowNativeCrashHelper {

    /**
     * 0 when crashDir is an existing directory and callback a static method, else -1.
     */
    @Implementation
    protected int initHelper(String crashDir, Method callback) {
        return Engine.initCrashHelper(crashDir, callback);
    }
}
