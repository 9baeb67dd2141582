/*
 * Maps frames with code 0x3F to one of three state numbers chosen by byte 4. Frames with other
 * codes are never passed to a next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ModeHandler extends ResponseHandler<byte[]> {
    public ModeHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x3F) {
            setMode(data);
        }
    }

    public void setMode(byte[] data) {
        // Frames of 4 bytes or fewer have no byte 4 and are ignored; byte 4 values 0, 1 and 2 give
        // states 110, 111 and 112, and any other value reports nothing.
        if (data.length > 4) {
            if (data[4] == 0x00) {
                service.notifyState(110);
            } else if (data[4] == 0x01) {
                service.notifyState(111);
            } else if (data[4] == 0x02) {
                service.notifyState(112);

            }
        }
    }
}
