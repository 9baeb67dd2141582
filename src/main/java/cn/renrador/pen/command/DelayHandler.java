/*
 * Reports frames with code 0x8F through onDelay as a 16-bit value that the codec builds from bytes
 * 4 and 3; other frames go on.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class DelayHandler extends ResponseHandler<byte[]> {
    public DelayHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x8F) {
            service.onDelay(codec.toInt16(data[4], data[3]));
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
