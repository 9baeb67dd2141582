package com.drabefen.nativeapi.adaptor;

/**
 * 客户端配置
 */
public class ClientConfig {
    public String productID;
    public String productName;
    public String clientVersion;
    /**
     * The default (public) servers; never null, possibly empty.
     */
    public String[] lsDefServer;
    /**
     * 2 is the cultivate window mode.
     */
    public int initWndMode;
    public RoomConfig config;
}
