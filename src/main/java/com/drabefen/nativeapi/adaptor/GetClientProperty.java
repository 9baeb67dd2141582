package com.drabefen.nativeapi.adaptor;

/**
 * 配置条件的客户端属性查询, called by the engine when it matches local config conditions.
 */
public interface GetClientProperty {
    /**
     * @return the value of the named property, or null when it is unknown
     */
    String getPropertyValue(String name);
}
