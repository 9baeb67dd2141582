/*
 * Handles frames with code 0xB5 by marking the device offline and calling onShutdown; some types
 * also get a device state of 4 first. Other frames go to the next handler when one is set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.service.device.DeviceConnection;

public class ShutdownHandler extends ResponseHandler<byte[]> {
    public ShutdownHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xB5) {
            // The type comes from the device's model code through the codec, not from
            // getDeviceType; only the nine listed types get state 4.
            int deviceType = this.codec.toUnsignedInt(service.getDevice().getModelCode());
            if (deviceType == RobotDeviceType.T8A.getValue()
                    || deviceType == RobotDeviceType.T8B.getValue()
                    || deviceType == RobotDeviceType.T8C.getValue()
                    || deviceType == RobotDeviceType.T9A.getValue()
                    || deviceType == RobotDeviceType.T9W_B_KZ.getValue()
                    || deviceType == RobotDeviceType.T9W_WX.getValue()
                    || deviceType == RobotDeviceType.T9E.getValue()
                    || deviceType == RobotDeviceType.X8.getValue()
                    || deviceType == RobotDeviceType.X8E_A5.getValue()
            ) {
                service.setDeviceState((byte) 0x04);
            }

            // Every device type reaches these two steps, so the online state is always cleared
            // before onShutdown runs.
            service.getDevice().setOnlineState(0);

            service.onShutdown();
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
