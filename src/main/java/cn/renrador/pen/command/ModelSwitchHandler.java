/*
 * Handles frames with code 0xD8 according to the device type, and passes other frames to the next
 * handler when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.service.device.DeviceConnection;

public class ModelSwitchHandler extends ResponseHandler<byte[]> {
    public ModelSwitchHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD8) {
            // W7 and X9_TAL report state 100 or 101 for a byte 3 of 0 or 1, and report nothing for
            // other values; every other type gets onExitResult instead.
            if (service.getDevice().getDeviceType() == RobotDeviceType.W7.getValue() || service.getDevice().getDeviceType() == RobotDeviceType.X9_TAL.getValue()) {
                if (data[3] == 0x00) {
                    service.notifyState(100);
                } else if (data[3] == 0x01) {
                    service.notifyState(101);
                }
            } else {
                service.onExitResult();
            }
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
