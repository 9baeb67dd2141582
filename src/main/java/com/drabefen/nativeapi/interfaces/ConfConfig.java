package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.ClientConfig;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.adaptor.VideoParam;

/**
 * 会议配置: the engine's saved login, network, client and video settings. Each read returns a new
 * object, so changing it changes nothing until it is handed back through ConfDataContainer.
 */
public class ConfConfig {
    private static ConfConfig s_Config = new ConfConfig();

    public native LoginParam readLoginParam();

    public native NetworkParam readNetworkParam();

    public native ClientConfig readClientConfig();

    /**
     * @param deviceId video device, 0 is the local camera
     */
    public native VideoParam readVideoParam(byte deviceId);

    private ConfConfig() {
    }

    public static ConfConfig getInstance() {
        return s_Config;
    }
}
