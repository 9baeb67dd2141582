/*
 * Holds one scanned device's name, address and connection state, all fixed at construction, so a
 * changed state needs a new instance.
 */
package com.drabefen.manager.renraDor;

/**
 * 扫描到的笔设备
 */
public class RenraDorDevice {
    private final String name;
    private final String address;
    /* 0: 未连接, 6: 已连接 */
    private final int connectState;

    public RenraDorDevice(String name, String address, int connectState) {
        this.name = name;
        this.address = address;
        this.connectState = connectState;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getConnectState() {
        return connectState;
    }
}
