/*
 * Drops frames whose code byte is 0x82 and takes no action on them; every other frame goes to the
 * next handler when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class PassThroughHandler extends ResponseHandler<byte[]> {
    public PassThroughHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] != (byte) 0x82) {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
