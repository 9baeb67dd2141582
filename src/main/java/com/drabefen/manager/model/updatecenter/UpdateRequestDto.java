/*
 * Collects the parameters of an update check through setters; the class has no getters.
 */
package com.drabefen.manager.model.updatecenter;

/**
 * 检查升级的请求参数（Gson 序列化为请求体）
 */
public class UpdateRequestDto {

    /**
     * Unset fields keep Java defaults: 0 for bpartnerId and null for the strings.
     */
    private int bpartnerId;
    private String appkey;
    private String curversion;
    private String lang;
    private String productid;

    public void setBpartnerId(int bpartnerId) {
        this.bpartnerId = bpartnerId;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setCurversion(String curversion) {
        this.curversion = curversion;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }
}
