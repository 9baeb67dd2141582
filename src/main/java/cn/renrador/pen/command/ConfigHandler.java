/*
 * Passes frames with code 0xA0 to onConfig as one integer read from the payload by the codec;
 * other frames go to the next handler when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ConfigHandler extends ResponseHandler<byte[]> {
    public ConfigHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xA0) {
            service.onConfig(codec.readPayloadInt(data));
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
