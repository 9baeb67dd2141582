/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * ConfigChannel's natives, the engine's config store. State lives in Engine.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.GetClientProperty;
import com.drabefen.nativeapi.adaptor.LocalConfig;
import com.drabefen.nativeapi.interfaces.ConfigChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every native here passes its arguments straight to the matching static Engine method, so all
 * config state belongs to Engine.
 */
@Implements(ConfigChannel.class)
public class ShadowConfigChannel {

    @Implementation
    protected void set(String key, String value) {
        Engine.configSet(key, value);
    }

    @Implementation
    protected String get(String key) {
        return Engine.configGet(key);
    }

    @Implementation
    protected void remove(String key) {
        Engine.configRemove(key);
    }

    @Implementation
    protected void clear() {
        Engine.configClear();
    }

    @Implementation
    protected void localSet(String code, LocalConfig.Condition[] conditions, String value) {
        Engine.localSet(code, conditions, value);
    }

    @Implementation
    protected String localGet(String code) {
        return Engine.localGet(code);
    }

    @Implementation
    protected void setPropInquiryInterface(GetClientProperty inquiry) {
        Engine.setPropInquiry(inquiry);
    }
}
