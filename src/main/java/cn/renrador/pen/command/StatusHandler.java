/*
 * Reads status frames with code 0x80 and stores the offline count, the status flag and the device
 * state on the connection. Mode 0x0A starts an offline sync, and mode 4 sends -124 (0x84), the
 * code PairedDeviceHandler matches. Other frames go to the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class StatusHandler extends ResponseHandler<byte[]> {
    public StatusHandler(DeviceConnection service) {
        super(service);
    }

    private void handleStatus(byte[] data) {
        int offlineCount;
        // Frames of 9 or more bytes build the count from bytes 8 and 5; shorter ones use byte 5
        // unsigned, so 0x0C gives 12. Every frame needs at least 6 bytes.
        if (data.length >= 9) {
            offlineCount = codec.toInt16(data[8], data[5]);
        } else {
            offlineCount = data[5] & 0xFF;
        }

        service.setOfflineCount(offlineCount);
        service.setStatusFlag(data[4]);

        byte mode = data[3];
        service.setDeviceState(mode);

        // The syncing flag lets mode 0x0A start a sync only once: event 4 carries the count as
        // text, and -94 (0xA2) requests the first offline note.
        if (mode == 0xA && !service.isSyncing()) {
            service.setSyncing(true);
            service.notifyEvent(4, String.valueOf(offlineCount));

            service.sendCommand((byte) -94, new byte[]{});
        } else {
            if (service.getDevice() != null) {
                if (mode == 4) {
                    if (service.getDevice().getPairState() == 0) {
                        service.notifyEvent(2, service.getDevice().getAddress());
                    }
                    service.sendCommand((byte) -124, new byte[]{});
                }
            }
        }
        // A frame of 8 bytes is marked extended, yet it still takes its count from byte 5 alone,
        // because the branch above needs 9.
        if (data.length >= 8) {
            service.setExtendedStatus(true);
        } else {
            service.setExtendedStatus(false);
        }
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x80) {
            handleStatus(data);
        } else {
            if (next != null)
                next.onData(data);
        }
    }
}
