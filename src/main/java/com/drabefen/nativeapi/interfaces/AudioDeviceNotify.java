package com.drabefen.nativeapi.interfaces;

/**
 * 回声/延迟检测回调, given to AudioDevice.startDelayDetect.
 */
public interface AudioDeviceNotify {
    void handleDelayDetectCallBack(int state, int delay);
}
