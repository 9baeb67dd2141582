/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): ConfConfig's
 * natives, reading the engine's saved settings. State lives in Engine.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.ClientConfig;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.adaptor.VideoParam;
import com.drabefen.nativeapi.interfaces.ConfConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConfConfig.class)
public class ShadowConfConfig {

    @Implementation
    protected LoginParam readLoginParam() {
        return Engine.readLoginParam();
    }

    @Implementation
    protected NetworkParam readNetworkParam() {
        return Engine.readNetworkParam();
    }

    @Implementation
    protected ClientConfig readClientConfig() {
        return Engine.readClientConfig();
    }

    @Implementation
    protected VideoParam readVideoParam(byte deviceId) {
        return Engine.readVideoParam(deviceId);
    }
}
