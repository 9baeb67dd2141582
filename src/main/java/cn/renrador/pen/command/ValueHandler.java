/*
 * Reads one integer from the payload of frames with code 0xCA and reports it by onValue; other
 * frames go to the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ValueHandler extends ResponseHandler<byte[]> {
    public ValueHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xCA) {
            // Parsed the same way as FrameHandler's payload.
            int value = this.codec.readPayloadInt(data);
            service.onValue(value);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
