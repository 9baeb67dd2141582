/*
 * Stores device parameters from frames with code 0x8E and passes other frames to the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class DeviceParamsHandler extends ResponseHandler<byte[]> {
    public DeviceParamsHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x8E) {
            storeDeviceInfo(data);
        } else {
            next.onData(data);
        }
    }

    /**
     * Reads bytes 3 to 10, so the frame needs at least 11 bytes. The height and width pairs are
     * stored on the device and are then passed to setDeviceSize with width first.
     */
    public void storeDeviceInfo(byte[] data) {
        service.getDevice().setPenModel(codec.toUnsignedInt(data[3]));
        service.getDevice().setDeviceHeight(codec.toInt16(data[5], data[4]));
        service.getDevice().setDeviceWidth(codec.toInt16(data[7], data[6]));
        service.getDevice().setMaxPressure(codec.toInt16(data[9], data[8]));
        service.getDevice().setOrientation(codec.toUnsignedInt(data[10]));
        service.setDeviceSize(codec.toInt16(data[7], data[6]), codec.toInt16(data[5], data[4]));
    }
}
