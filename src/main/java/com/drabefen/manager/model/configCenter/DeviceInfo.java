/*
 * Collects a snapshot of the Android device's identity and hardware fields when it is constructed.
 * The device id comes through DeviceUtils, most other fields come from Build, and the fields it
 * has no source for are set to "unknown". Instances are Serializable and compare by value: equals
 * and hashCode both cover all thirteen string fields, so two snapshots taken on the same device
 * and system version are equal.
 */
package com.drabefen.manager.model.configCenter;

import android.os.Build;

import com.drabefen.log.Logger;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.util.DeviceUtils;

import java.io.Serializable;

/**
 * @describe 设备信息
 */
public class DeviceInfo implements Serializable {

    /**
     * Explicit stream version; Java serialization rejects a stream whose serialVersionUID differs
     * from this value.
     */
    public static final long serialVersionUID = 0L;

    /**
     * 设备唯一标识
     */
    public String deviceId;
    /**
     * Build.BRAND(品牌)
     */
    public String brand;
    /**
     * Build.MANUFACTURER(厂家)
     */
    public String manufacturer;
    /**
     * Build.MODEL(型号)
     */
    public String deviceModel;
    /**
     * 设备名称
     */
    public String deviceName;
    /**
     * 操作系统名称
     */
    public String os;
    /**
     * 操作系统版本
     */
    public String osVersion;
    /**
     * CPU型号
     */
    public String cpuModel;
    /**
     * GPU型号
     * 暂不获取
     */
    public String gpuModel;
    /**
     * 内存型号
     * 无法获取
     */
    public String memoryModel;
    /**
     * 声卡型号
     * 无法获取
     */
    public String soundCardModel;
    /**
     * 显卡型号
     * 无法获取
     */
    public String videoCardModel;
    /**
     * 相机型号
     * 无法获取
     */
    public String camaraModel;


    /**
     * Any exception is logged and swallowed. A failure leaves the field that threw, and every
     * field assigned after it, null, while earlier fields keep their values, so the order of these
     * assignments decides which fields survive.
     */
    public DeviceInfo() {
        try {
            deviceId = DeviceUtils.getDeviceId(BaseApplication.getContext());
            brand = Build.BRAND;
            manufacturer = Build.MANUFACTURER;
            deviceModel = Build.MODEL;
            // deviceName reuses Build.MODEL, so it always holds the same text as deviceModel.
            deviceName = Build.MODEL;
            os = DeviceUtils.getOsWithPrefix();
            osVersion = Build.VERSION.RELEASE;
            // cpuModel is taken from Build.BOARD, the board name, not a processor string.
            cpuModel = Build.BOARD;
            // None of these five fields has a source here, so each is fixed to "unknown"; after a
            // normal construction they are never null.
            gpuModel = "unknown";
            memoryModel = "unknown";
            soundCardModel = "unknown";
            videoCardModel = "unknown";
            camaraModel = "unknown";
        } catch (Exception e) {
            Logger.exception(DeviceInfo.class.getSimpleName(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // The null case returned above, so this only rejects objects of other types.
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo deviceInfo = (DeviceInfo) o;
        // Compares field by field with String.equals, and the chain stops at the first mismatch.
        return deviceId.equals(deviceInfo.deviceId)
                && brand.equals(deviceInfo.brand)
                && manufacturer.equals(deviceInfo.manufacturer)
                && deviceModel.equals(deviceInfo.deviceModel)
                && deviceName.equals(deviceInfo.deviceName)
                && os.equals(deviceInfo.os)
                && osVersion.equals(deviceInfo.osVersion)
                && cpuModel.equals(deviceInfo.cpuModel)
                && gpuModel.equals(deviceInfo.gpuModel)
                && memoryModel.equals(deviceInfo.memoryModel)
                && soundCardModel.equals(deviceInfo.soundCardModel)
                && videoCardModel.equals(deviceInfo.videoCardModel)
                && camaraModel.equals(deviceInfo.camaraModel);
    }

    @Override
    public int hashCode() {
        // Sums the thirteen field hashes, and int addition wraps on overflow. Equal objects have
        // equal fields and therefore equal sums, which keeps this consistent with equals. The sum
        // ignores order, so swapping the values of two fields gives the same hash.
        return deviceId.hashCode()
                + brand.hashCode()
                + manufacturer.hashCode()
                + deviceModel.hashCode()
                + deviceName.hashCode()
                + os.hashCode()
                + osVersion.hashCode()
                + cpuModel.hashCode()
                + gpuModel.hashCode()
                + memoryModel.hashCode()
                + soundCardModel.hashCode()
                + videoCardModel.hashCode()
                + camaraModel.hashCode();
    }

    @Override
    public String toString() {
        // Prints every field, but not in the order they are declared.
        return "DeviceInfo{"
                + "deviceId='" + deviceId + '\''
                + ", deviceName='" + deviceName + '\''
                + ", osVersion='" + osVersion + '\''
                + ", manufacturer='" + manufacturer + '\''
                + ", brand='" + brand + '\''
                + ", deviceModel='" + deviceModel + '\''
                + ", os='" + os + '\''
                + ", cpuModel='" + cpuModel + '\''
                + ", soundCardModel='" + soundCardModel + '\''
                + ", videoCardModel='" + videoCardModel + '\''
                + ", memoryModel='" + memoryModel + '\''
                + ", camaraModel='" + camaraModel + '\''
                + ", gpuModel='" + gpuModel + '\''
                + '}';
    }
}
