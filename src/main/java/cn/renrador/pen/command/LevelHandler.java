/*
 * Reports frames with code 0x88 as a state whose number is byte 3 converted by the ByteConverter;
 * other frames go to the next handler when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;
import cn.renrador.pen.utils.ByteConverter;

public class LevelHandler extends ResponseHandler<byte[]> {
    ByteConverter converter = new ByteConverter();

    public LevelHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x88) {
            service.notifyState(converter.toUnsignedInt(data[3]));
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
