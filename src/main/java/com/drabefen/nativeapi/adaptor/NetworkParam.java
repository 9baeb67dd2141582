package com.drabefen.nativeapi.adaptor;

/**
 * 网络参数: the login server port, used only when setServerPort is true.
 */
public class NetworkParam {
    public boolean setServerPort;
    public int serverPort;
}
