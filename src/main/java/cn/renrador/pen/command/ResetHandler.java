/*
 * Calls onReset for frames with code 0xB3, and passes other frames to the next handler when one is
 * set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ResetHandler extends ResponseHandler<byte[]> {
    public ResetHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xB3) {
            service.onReset();
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
