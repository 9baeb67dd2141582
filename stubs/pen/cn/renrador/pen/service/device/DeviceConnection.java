// Stand-in for the pen kit's DeviceConnection (the pen maker's kit, not in src): the handlers'
// view of the connected pen. PenDeviceConnection is the stand-in's implementation.
package cn.renrador.pen.service.device;

import cn.renrador.pen.model.RobotDevice;

public interface DeviceConnection {
    RobotDevice getDevice();

    /** Frames code and payload and writes them to the pen; false when nothing was written. */
    boolean sendCommand(byte code, byte[] payload);

    void notifyState(int state);

    void notifyEvent(int event, String value);

    boolean isSyncing();

    void setSyncing(boolean syncing);

    void setOfflineCount(int count);

    void setStatusFlag(byte flag);

    void setDeviceState(byte state);

    void setExtendedStatus(boolean extended);

    void setVersionCode(int versionCode);

    void setVersionBytes(byte[] version);

    void setMacBytes(byte[] mac);

    void setDeviceSize(int width, int height);

    void setPageProgress(int page, int progress);

    void setPageInfo(int page, int info);

    void setPageNumber(int number);

    void onFirmwareMessage(String message);

    void onConfig(int config);

    void onFrame(int frame);

    void onValue(int value);

    void onDelay(int delay);

    void onThreshold(int threshold);

    void onPreset(int preset);

    void onSelection(int selection);

    void onFlag(int flag);

    void onModeSet(int mode);

    void onSettingResult(int result);

    void onDataLength(byte[] frame);

    void onOfflineData(byte[] frame);

    void onPairingResponse(byte[] frame);

    void onExitResult();

    void onStartResult();

    void onStopResult();

    void onReset();

    void onShutdown();

    void onOfflineNoteDone();
}
