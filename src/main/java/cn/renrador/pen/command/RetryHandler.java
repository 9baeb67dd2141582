/*
 * Counts frames with code 0xD1 in a per-instance field and passes other frames on.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class RetryHandler extends ResponseHandler<byte[]> {
    int count = 0;

    public RetryHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD1) {
            // The count starts at 0, so the first four frames each report selection 5 and the
            // fifth sends -42 (0xD6). That send resets the count, and the increment then leaves it
            // at 1, so later cycles are three reports followed by one send.
            if (count > 3) {
                service.sendCommand((byte) -42, new byte[]{});
                count = 0;
            } else {
                service.onSelection(0x05);
            }
            count++;
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
