/*
 * For frames with code 0x86, a byte 3 of 1 or 2 reports state 98 or 99 and other values report
 * nothing; other frames go to the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class ScanModeHandler extends ResponseHandler<byte[]> {
    public ScanModeHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x86) {
            if (data[3] == 0x01) {
                service.notifyState(98);
            } else if (data[3] == 0x02) {
                service.notifyState(99);
            }

        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
