/*
 * Calls onStopResult for frames with code 0xD4, and passes other frames to the next handler when
 * one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class StopHandler extends ResponseHandler<byte[]> {

    public StopHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD4) {
            service.onStopResult();
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
