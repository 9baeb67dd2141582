/*
 * Request body for an update check; appKey and version come through the constructor, while appid,
 * bpartnerId, channel and lang are optional, so unset strings stay null and an unset bpartnerId
 * stays 0.
 */
package com.drabefen.http.model;

/**
 * 检查升级的请求参数
 */
public class ReqCheckUpdate {

    private String appKey;
    private String version;
    private String appid;
    private int bpartnerId;
    private String channel;
    private String lang;

    public ReqCheckUpdate(String appKey, String version) {
        this.appKey = appKey;
        this.version = version;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setBpartnerId(int bpartnerId) {
        this.bpartnerId = bpartnerId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
