/*
 * Wraps one ConfigLocalDto; getResult returns null when none was set.
 */
package com.drabefen.manager.model.configCenter;

/**
 * 配置中心本地配置接口的返回：{result: ConfigLocalDto}
 */
public class ConfigLocalResultDto {

    private ConfigLocalDto result;

    public ConfigLocalDto getResult() {
        return result;
    }
}
