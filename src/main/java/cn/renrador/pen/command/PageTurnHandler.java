/*
 * Handles frames with code 0xA5 by acting on byte 3. Values 0 and 1 answer the device; any other
 * value counts one offline note as done and then either requests the next note or ends the sync.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class PageTurnHandler extends ResponseHandler<byte[]> {
    public PageTurnHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xA5)
            turnPage(data[3]);
        else {
            if (next != null) {
                next.onData(data);
            }
        }
    }

    /**
     * Command -91 is 0xA5 as an unsigned byte, the same code this handler matches; byte 3 of 0
     * sends payload 3, and byte 3 of 1 sends payload 2.
     */
    private void turnPage(byte data) {
        int value;
        if ((data & 0xFF) == 0) {
            service.sendCommand((byte) -91, new byte[]{0x03});
        } else if ((data & 0xFF) == 0x01) {
            service.sendCommand((byte) -91, new byte[]{0x02});
        } else {
            // The decremented count is stored back before the note-done callback. For example, a
            // count of 3 becomes 2 and requests another note, while a count of 1 becomes 0 and
            // ends the sync.
            value = service.getDevice().getOfflineCount() - 1;
            service.setOfflineCount(value);

            service.onOfflineNoteDone();

            // At zero or below it sends -95 (0xA1) and clears syncing; the return skips the -94
            // (0xA2) request below.
            if(value <= 0) {
                service.sendCommand((byte) -95, new byte[]{});
                service.setSyncing(false);
                return;
            }

            service.sendCommand((byte) -94, new byte[]{});
        }
    }
}
