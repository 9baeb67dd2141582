/*
 * Answers native property queries by using reflection to read the DeviceInfo field whose name
 * equals the requested property, on a new DeviceInfo for each call. It returns the value's string
 * form, or null when no such field exists, the field cannot be read, or its value is "unknow".
 */
package com.drabefen.manager.model.configCenter;

import com.drabefen.log.Logger;
import com.drabefen.nativeapi.adaptor.GetClientProperty;

import java.lang.reflect.Field;

public class ConfigGetDeviceParam implements GetClientProperty {
    @Override
    public String getPropertyValue(String inName) {
        DeviceInfo deviceInfo = new DeviceInfo();
        Class localClass = deviceInfo.getClass();
        String strDeviceInfoValue = null;
        Field fieldDeviceInfo = null;
        try {
            // Only fields declared directly on DeviceInfo are found, not inherited ones, and the
            // match is case-sensitive.
            fieldDeviceInfo = localClass.getDeclaredField(inName);
        } catch (NoSuchFieldException e) {
            Logger.error("catch exception", "ConfigGetDeviceParam: " + e.getMessage());
        }
        if (fieldDeviceInfo != null) {
            try {
                // No setAccessible call is made, so a field that is not accessible here throws
                // IllegalAccessException. That exception is caught and logged, and the value stays
                // null.
                strDeviceInfoValue = fieldDeviceInfo.get(deviceInfo).toString();
            } catch (IllegalAccessException e) {
                Logger.error("catch exception", "ConfigGetDeviceParam: " + e.getMessage());
            }
        }
        Logger.info("Config", "Get Property " + inName + ":" + strDeviceInfoValue);
        // Both null and "unknow" map to null, so the caller can leave the property out.
        if (strDeviceInfoValue != null && !strDeviceInfoValue.equals("unknow")) {// 获取为null，或unknow,需要在上传时排除
            return strDeviceInfoValue;
        }
        return null;
    }
}
