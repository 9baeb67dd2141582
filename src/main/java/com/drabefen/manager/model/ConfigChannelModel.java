/*
 * Wraps ConfigChannel. Values are stored there, and configMap records which keys came from the
 * server or from setConfig. getConfigMap rebuilds its result from those keys, reading each value
 * back from the channel. Local conditional entries go only to the channel and are not tracked.
 */
package com.drabefen.manager.model;

import com.drabefen.nativeapi.adaptor.LocalConfig;
import com.drabefen.nativeapi.interfaces.ConfigChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器配置同步相关类
 */
public class ConfigChannelModel {
    ConfigChannel configChannel = ConfigChannel.getInstance();
    /**
     * Null means no key is tracked; getConfigMap then returns null instead of an empty map.
     */
    private Map<String, String> configMap = null;
    public static ConfigChannelModel instance = null;

    public static ConfigChannelModel getInstance() {
        if (instance == null) {
            instance = new ConfigChannelModel();
        }
        return instance;
    }

    private ConfigChannelModel() {
    }

    /**
     * 清空配置
     */
    public void clear() {
        configChannel.clear();
        configMap = null;
    }

    public Map<String, String> getConfigMap() {
        if (configMap == null) {
            return null;
        }
        // map改变不影响原来的
        Map<String, String> map = new HashMap<>();
        // Values are read from the channel, not from configMap, so the result shows the channel's
        // current value for each tracked key.
        for (String key : configMap.keySet()) {
            map.put(key, configChannel.get(key));
        }

        return map;
    }

    public String getConfigValue(String key) {
        return configChannel.get(key);
    }

    /**
     * Unlike clear, this leaves the values in ConfigChannel.
     */
    public void release() {
        instance = null;
        configMap = null;
    }

    /**
     * 删除服务器配置
     * @param key String
     */
    public void remove(String key) {
        configChannel.remove(key);
        if (configMap != null) {
            configMap.remove(key);
        }
    }

    /**
     * 设置配置
     */
    public void setConfig(String key, String value) {
        configChannel.set(key, value);
        if (configMap == null) {
            configMap = new HashMap<>();
        }
        if (configMap.containsKey(key)) {
            configMap.remove(key);
        }
        configMap.put(key, value);
    }

    /**
     * 服务器同步来的配置
     * @param configMap Map<String, String>
     */
    public void setConfigByMap(Map<String, String> configMap) {
        // The caller's map is kept by reference, so later setConfig and remove calls change that
        // same map.
        for (String key : configMap.keySet()) {
            configChannel.set(key, configMap.get(key));
        }
        this.configMap = configMap;
    }

    /**
     * Each value of each LocalConfig becomes one localSet call with the config's code, the value's
     * conditions and the value itself.
     */
    public void setLocalConfig(ArrayList<LocalConfig> localConfigs) {
        for (int i = 0; i < localConfigs.size(); ++i) {
            LocalConfig localConfig = localConfigs.get(i);
            for (int j = 0; j < localConfig.getValues().size(); ++j) {
                LocalConfig.Value value = (LocalConfig.Value) localConfig.getValues().get(j);
                configChannel.localSet(localConfig.getCode(), value.getConditions(), value.getValue());
            }
        }

    }

}
