package com.drabefen.nativeapi.interfaces;

/**
 * 配置中心入口请求的结果
 */
public interface EntranceConfigNotify {
    void onEntranceConfigFailed(int result);

    /**
     * @param platformType "public" or "private"
     * @param address      the config centre entry addresses, separated by ';'
     */
    void onEntranceConfigRep(String platformType, String address);
}
