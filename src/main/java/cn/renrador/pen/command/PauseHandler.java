/*
 * Calls onStopResult for frames with code 0xD6, the same callback StopHandler uses for 0xD4; other
 * frames go on.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class PauseHandler extends ResponseHandler<byte[]> {

    public PauseHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD6) {
            service.onStopResult();
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
