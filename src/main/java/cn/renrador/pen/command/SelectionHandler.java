/*
 * Reports a selection id for frames with code 0xB1 through onSelection, and passes other frames to
 * the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class SelectionHandler extends ResponseHandler<byte[]> {
    public SelectionHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xB1) {
            int id = -1;
            // A byte 2 of zero means no id byte follows, so -1 is reported; otherwise byte 3 is
            // read unsigned, so 0xFE gives 254.
            if (data[2] != 0x00) {
                id = data[3] & 0xFF;
            }
            service.onSelection(id);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
