/*
 * Lists server addresses grouped by type: each Result names a type and holds its Addr entries,
 * each carrying one URL.
 */
package com.drabefen.manager.model.configCenter;

import java.util.List;

/**
 * 配置中心返回的服务器地址：{result:[{type, addresses:[{url}]}]}
 */
public class ServerAddressResultDto {

    /**
     * Any list here stays null if it was never set, so callers check before iterating.
     */
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    public static class Result {
        private String type;
        private List<Addr> addresses;

        public String getType() {
            return type;
        }

        public List<Addr> getAddresses() {
            return addresses;
        }
    }

    public static class Addr {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
