// Stand-in for the pen kit's RobotDevice (the pen maker's kit, not in src): the connected pen as
// the kit knows it. b() and e() are the app-side names of getName() and getAddress().
package cn.renrador.pen.model;

public class RobotDevice {
    private String name;
    private final String address;
    private final int deviceType;
    private final byte[] featureBytes = new byte[2];
    private int firmwareVersion;
    private boolean timeSynced;
    private int pairState;
    private int offlineCount;
    private int onlineState = 1;
    private int penModel;
    private int deviceWidth;
    private int deviceHeight;
    private int maxPressure;
    private int orientation;
    private byte[] moduleVersion;

    public RobotDevice(String name, String address, RobotDeviceType type) {
        this.name = name;
        this.address = address;
        this.deviceType = type.getValue();
    }

    public String b() {
        return name;
    }

    public String e() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /** The model code the pen reports is its type's value. */
    public byte getModelCode() {
        return (byte) deviceType;
    }

    public byte[] getFeatureBytes() {
        return featureBytes;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isTimeSynced() {
        return timeSynced;
    }

    public void setTimeSynced(boolean timeSynced) {
        this.timeSynced = timeSynced;
    }

    public int getPairState() {
        return pairState;
    }

    public void setPairState(int pairState) {
        this.pairState = pairState;
    }

    public int getOfflineCount() {
        return offlineCount;
    }

    public void setOfflineCount(int offlineCount) {
        this.offlineCount = offlineCount;
    }

    public void setOnlineState(int onlineState) {
        this.onlineState = onlineState;
    }

    public void setPenModel(int penModel) {
        this.penModel = penModel;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public void setMaxPressure(int maxPressure) {
        this.maxPressure = maxPressure;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public byte[] getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(byte[] moduleVersion) {
        this.moduleVersion = moduleVersion;
    }
}
