/*
 * Request body for fetching net configuration from the config center, identified by the partner id
 * that the caller passes in. Every other field is filled in by the constructor from the app state
 * at that moment. The sign is the uppercase MD5 of appkey twice, then version, then timestamp, so
 * appkey "k", version "2" and timestamp 5 hash "kk25". The partner id and product id are not part
 * of the signed string.
 */
package com.drabefen.manager.model.configCenter;

import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.MD5Utils;
import com.drabefen.manager.util.ManifestUtils;
import com.drabefen.nativeapi.interfaces.ConfConfig;

/**
 * 配置中心接口获取网络配置，请求参数
 */
public class ConfigNetRequestDto {

    private String appkey;
    private int bpartnerId;
    private String productid;
    private String version;
    private long timestamp;
    private String sign;

    public ConfigNetRequestDto(int bpartnerId) {
        this.bpartnerId = bpartnerId;
        // Which key is used depends on whether the FM server is current at construction time.
        this.appkey  = ServerManager.getInstance().isCurFMServer() ? ManifestUtils.getUmsAppKey():"YOUR_APP_KEY";
        this.version = AppUtils.getAppVersionName();
        this.productid = ConfConfig.getInstance().readClientConfig().productID;
        // Set before the sign because the timestamp is part of the signed string.
        this.timestamp = System.currentTimeMillis();
        this.sign = appkey + appkey + version + timestamp;
        this.sign = MD5Utils.caclMd5(this.sign);
        this.sign = sign.toUpperCase();

    }

    public String getAppkey() {
        return appkey;
    }

    public int getBpartnerId() {
        return bpartnerId;
    }

    public String getProductid() {
        return productid;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The setters do not recompute sign or timestamp, so changing appkey or version afterwards
     * leaves the earlier sign in place.
     */
    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setBpartnerId(int bpartnerId) {
        this.bpartnerId = bpartnerId;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
