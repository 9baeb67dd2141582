/*
 * Handles frames whose code byte (byte 1) is 0x83 by sending a firmware message to the connection,
 * and hands every other frame to the next handler when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;
import cn.renrador.pen.utils.ByteConverter;

public class BatteryHandler extends ResponseHandler<byte[]> {
    ByteConverter converter = new ByteConverter();

    public BatteryHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x83) {
            // When byte 2 is 1 and byte 3 is 4, a fixed Chinese low-battery message replaces the
            // described frame and the method returns early; any other pair falls through to the
            // described frame.
            if (1 == converter.toUnsignedInt(data[2]))
                if (converter.toUnsignedInt(data[3]) == 4) {
                    service.onFirmwareMessage("电量低于40%，不能升级新固件");
                    return;
                }
            service.onFirmwareMessage(converter.describe(data));
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
