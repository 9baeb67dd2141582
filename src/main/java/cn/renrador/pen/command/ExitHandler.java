/*
 * Calls onExitResult for frames with code 0xC9, and passes other frames to the next handler when
 * one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ExitHandler extends ResponseHandler<byte[]> {
    public ExitHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xC9) {
            service.onExitResult();
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
