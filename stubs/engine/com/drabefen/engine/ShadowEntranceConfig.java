/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * EntranceConfig's natives, the config centre entrance request. State lives in Engine.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.EntranceConfig;
import com.drabefen.nativeapi.interfaces.EntranceConfigNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EntranceConfig.class)
public class ShadowEntranceConfig {

    /**
     * Answers later on the main looper, from the login server now in the cache.
     */
    @Implementation
    protected int startRequestEntranceConfig(EntranceConfigNotify notify) {
        return Engine.requestEntranceConfig(notify);
    }

    /**
     * A destroyed request does not answer.
     */
    @Implementation
    protected void destroy(int objId) {
        Engine.destroyHandle(objId);
    }
}
