package com.drabefen.manager.server;

import java.util.Objects;

/**
 * 服务器地址和端口（最近使用的服务器列表中的一项）
 */
public class ServerParam {
    final String mServerAddress;
    final String mServerPort;

    public ServerParam(String serverAddress, String serverPort) {
        this.mServerAddress = serverAddress;
        this.mServerPort = serverPort;
    }

    /**
     * Two entries with the same address and port are the same server, so LinkedList.remove drops
     * the older duplicate.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerParam)) {
            return false;
        }
        ServerParam other = (ServerParam) o;
        return Objects.equals(mServerAddress, other.mServerAddress)
                && Objects.equals(mServerPort, other.mServerPort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mServerAddress, mServerPort);
    }
}
