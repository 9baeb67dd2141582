package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.GetClientProperty;
import com.drabefen.nativeapi.adaptor.LocalConfig;

/**
 * 配置通道: key/value settings synced from the config centre (set/get), and local settings whose
 * value depends on conditions over client properties (localSet/localGet).
 */
public class ConfigChannel {
    private static ConfigChannel s_Channel = new ConfigChannel();

    public native void set(String key, String value);

    public native String get(String key);

    public native void remove(String key);

    public native void clear();

    public native void localSet(String code, LocalConfig.Condition[] conditions, String value);

    public native String localGet(String code);

    /**
     * The engine asks this for the client property values that local conditions name.
     */
    public native void setPropInquiryInterface(GetClientProperty inquiry);

    private ConfigChannel() {
    }

    public static ConfigChannel getInstance() {
        return s_Channel;
    }
}
