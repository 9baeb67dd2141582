/*
 * Request body for fetching local configuration from the config center, with every field filled in
 * by the constructor from the app state at that moment. featureVersion comes from the cached local
 * config file and is 0 when there is none. The sign is the MD5 of appkey twice, then version, then
 * timestamp, in uppercase. For example, appkey "k", version "1.0" and timestamp 1000 hash the
 * string "kk1.01000".
 */
package com.drabefen.manager.model.configCenter;

import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.MD5Utils;
import com.drabefen.manager.util.ManifestUtils;
import com.drabefen.nativeapi.interfaces.ConfConfig;

/**
 * 配置中心接口获取本地配置，请求参数
 */
public class ConfigLocalRequestDto {

    private String appkey;
    private DeviceInfo deviceParams;
    private int featureVersion;
    private String productid;
    private String version;
    private long timestamp;
    private String sign;

    public ConfigLocalRequestDto() {
        // Which key is used depends on whether the FM server is current when the object is built.
        this.appkey = ServerManager.getInstance().isCurFMServer() ? ManifestUtils.getUmsAppKey():"YOUR_APP_KEY";
        this.version = AppUtils.getAppVersionName();
        // Reads localConfig.txt through ConfigModel, so a missing or unreadable file yields 0.
        this.setFeatureVersion(ConfigModel.getInstance().getFeatureVersion());
        this.deviceParams = new DeviceInfo();
        this.productid = ConfConfig.getInstance().readClientConfig().productID;
        timestamp = System.currentTimeMillis();
        // The timestamp must be set before this line, because it is part of the signed string.
        this.sign = appkey + appkey + version + timestamp;
        this.sign = MD5Utils.caclMd5(this.sign);
        this.sign = sign.toUpperCase();
    }

    public String getAppkey() {
        return appkey;
    }

    public DeviceInfo getDeviceParams() {
        return deviceParams;
    }

    public int getFeatureVersion() {
        return featureVersion;
    }

    public String getProductid() {
        return productid;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The setters do not recompute sign or timestamp, so changing appkey or version after
     * construction leaves the old sign in place.
     */
    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setDeviceParams(DeviceInfo deviceParams) {
        this.deviceParams = deviceParams;
    }

    public void setFeatureVersion(int featureVersion) {
        this.featureVersion = featureVersion;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
