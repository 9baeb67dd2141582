/*
 * Passes byte 3 of frames with code 0xCB to onPreset, masked to 0 to 255; other frames go to the
 * next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class PresetHandler extends ResponseHandler<byte[]> {
    public PresetHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xCB) {
            service.onPreset(data[3] & 0xFF);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
