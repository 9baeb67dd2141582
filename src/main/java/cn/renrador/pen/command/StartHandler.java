/*
 * Calls onStartResult for frames with code 0xD3, and passes other frames to the next handler when
 * one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class StartHandler extends ResponseHandler<byte[]> {
    public StartHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD3) {
            service.onStartResult();
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
