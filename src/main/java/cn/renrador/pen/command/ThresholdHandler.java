/*
 * Reports frames with code 0x8C through onThreshold as a 16-bit value that the codec builds from
 * bytes 4 and 3; other frames go on.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ThresholdHandler extends ResponseHandler<byte[]> {
    public ThresholdHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x8C) {
            service.onThreshold(codec.toInt16(data[4], data[3]));
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
