/*
 * Hands frames with code 0xA2 whole to onOfflineData, and passes other frames to the next handler
 * when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class DataRequestHandler extends ResponseHandler<byte[]> {
    public DataRequestHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xA2) {
            service.onOfflineData(data);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
