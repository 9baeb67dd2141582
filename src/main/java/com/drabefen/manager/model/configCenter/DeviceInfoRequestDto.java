/*
 * Builds a device-info report for a network id, with a new DeviceInfo and the creation time in
 * epoch milliseconds.
 */
package com.drabefen.manager.model.configCenter;

/**
 * 设备信息上报的请求参数
 */
public class DeviceInfoRequestDto {

    private long networkId;
    private DeviceInfo deviceInfo;
    private long timestamp;

    public DeviceInfoRequestDto(long networkId) {
        this.networkId = networkId;
        this.deviceInfo = new DeviceInfo();
        this.timestamp = System.currentTimeMillis();
    }
}
