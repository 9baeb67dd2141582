/*
 * Sends frames with code 0xD9 to onDataLength, and passes other frames to the next handler when
 * one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class DataLengthHandler extends ResponseHandler<byte[]> {
    public DataLengthHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD9) {
            // A 0xD9 frame of any length other than 4 is dropped here and is not passed on.
            if (data.length == 4) {
                service.onDataLength(data);
            }
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
