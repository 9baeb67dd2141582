/*
 * On frames with code 0x84 it stores the version and MAC bytes from the payload and records the
 * device through PairedRecoder. It sends the current time until the device is marked synced,
 * raises event 6 on first pairing, and sends command -55 (0xC9) for C7 devices. Other frames go to
 * the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.service.device.DeviceConnection;
import cn.renrador.pen.utils.PairedRecoder;

import java.util.Calendar;

public class PairedDeviceHandler extends ResponseHandler<byte[]> {
    public PairedDeviceHandler(DeviceConnection service) {
        super(service);
    }

    private void handleDeviceInfo(byte[] data) {
        service.setVersionCode(data[3] & 0xFF);
        // The version pair is stored with byte 4 first, and the MAC bytes 5 to 8 in reverse order,
        // so the frame needs at least 9 bytes.
        byte[] packet = {data[4], data[3]};
        service.setVersionBytes(packet);
        byte[] macArray = {data[8], data[7], data[6], data[5]};
        service.setMacBytes(macArray);

        RobotDevice device = service.getDevice();
        PairedRecoder.save(device.getAddress(), device.getName(), device.getDeviceType(), device.getFirmwareVersion());

        boolean timeSynced = false;
        if (device != null) {
            timeSynced = device.isTimeSynced();
        }
        // The synced flag takes sendCurrentTime's result, so a false result leaves it unset and
        // the next 0x84 frame tries again.
        if (!timeSynced) {
            device.setTimeSynced(sendCurrentTime());
        }

        // Pair state 0 raises event 6 with the address, then moves to 1, so later frames skip the
        // event.
        if (service.getDevice().getPairState() == 0) {
            service.notifyEvent(6, service.getDevice().getAddress());
            service.getDevice().setPairState(1);
        }

        if (service.getDevice().getDeviceType() == RobotDeviceType.C7.getValue()) {
            service.sendCommand((byte) -55, new byte[]{});
        }
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x84) {
            handleDeviceInfo(data);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }

    /**
     * Sends command -121 (0x87) with five bytes: the year as an offset from 2000, the month plus 1
     * because Calendar months start at 0, then day, hour and minute. Returns sendCommand's result.
     */
    boolean sendCurrentTime() {
        Calendar cal = Calendar.getInstance();
        byte[] data = {
                (byte) (cal.get(Calendar.YEAR) - 2000),
                (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) (cal.get(Calendar.DAY_OF_MONTH)),
                (byte) (cal.get(Calendar.HOUR_OF_DAY)),
                (byte) (cal.get(Calendar.MINUTE))
        };
        return service.sendCommand((byte) -121, data);
    }
}
