package com.drabefen.manager.crash;

/**
 * Where and as whom crash logs and crash info are reported; when it is not given, the values come
 * from the network.xml asset.
 */
public class CrashUploadParam {
    public String ftpCrashDir;
    public String appkey;
    public String analysisBaseUrl;
    public String userId;
    public String roomId;
    public String companyId;

    @Override
    public String toString() {
        return "CrashUploadParam{ftpCrashDir=" + ftpCrashDir
                + ", appkey=" + appkey
                + ", analysisBaseUrl=" + analysisBaseUrl
                + ", userId=" + userId
                + ", roomId=" + roomId
                + ", companyId=" + companyId + "}";
    }
}
