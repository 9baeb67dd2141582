/*
 * Passes byte 3 of frames with code 0xD2 to onSettingResult as a signed byte; other frames go to
 * the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class SettingHandler extends ResponseHandler<byte[]> {
    public SettingHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD2) {
            service.onSettingResult(data[3]);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
