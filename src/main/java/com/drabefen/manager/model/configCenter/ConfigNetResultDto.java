/*
 * Holds a string map under result; resultToMap gives a new empty HashMap instead of null when
 * result is unset.
 */
package com.drabefen.manager.model.configCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置中心网络配置接口的返回：{result:{key:value}}
 */
public class ConfigNetResultDto {

    private Map<String, String> result;

    public Map<String, String> resultToMap() {
        return result != null ? result : new HashMap<>();
    }
}
