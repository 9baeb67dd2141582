/*
 * Drops frames with code 0xA4 and takes no action on them; every other frame is handed to the next
 * handler when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ForwardHandler extends ResponseHandler<byte[]> {
    public ForwardHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] != (byte) 0xA4) {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
