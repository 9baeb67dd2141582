/*
 * Builds the signed request body sent to the configuration center, filling key, app version,
 * timestamp, sign and product id in the constructor. The type field is left for the caller to set.
 */
package com.drabefen.manager.model.configCenter;

import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.MD5Utils;
import com.drabefen.manager.util.ManifestUtils;
import com.drabefen.nativeapi.interfaces.ConfConfig;

/**
 * @Describe 访问配置中心的请求报文
 */
public class ServerAddressRequestDto {
    private String appkey;
    private String version;
    private long timestamp;
    private String type;
    private String productid;
    private String sign;

    public ServerAddressRequestDto() {
        // The UMS app key from the manifest is used only when ServerManager reports isCurFMServer;
        // otherwise the literal "YOUR_APP_KEY" is sent.
        String appKey = ServerManager.getInstance().isCurFMServer() ?
                ManifestUtils.getUmsAppKey() : "YOUR_APP_KEY";
        this.setAppkey(appKey);
        this.setVersion(AppUtils.getAppVersionName());
        this.timestamp = System.currentTimeMillis();
        // The sign is the upper-cased MD5 string of the key written twice, then the version, then
        // the millisecond timestamp. For example, key k, version 1.0 and time 1000 hash
        // "kk1.01000". Changing any of these fields later through a setter does not recompute the
        // sign.
        String decipherStr = this.appkey + appKey + this.version + this.timestamp;
        this.sign = MD5Utils.caclMd5(decipherStr).toUpperCase();
        this.setProductid(ConfConfig.getInstance().readClientConfig().productID);
    }

    public String getAppkey() {
        return appkey;
    }

    public String getProductid() {
        return productid;
    }

    public String getSign() {
        return sign;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
