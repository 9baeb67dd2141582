/*
 * Decodes frames with code 0x8A into page updates on the connection. onData filters by code and
 * delegates to handleLayout, which chooses between applyAbsolute and applyRelative from the device
 * type and the frame length. Each decoder sets page progress, page info and page number from bytes
 * 3 onward. Frames with other codes go to the next handler.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.service.device.DeviceConnection;

public class LayoutHandler extends ResponseHandler<byte[]> {
    public LayoutHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x8A) {
            this.handleLayout(data);
        } else {
            next.onData(data);
        }
    }

    /**
     * T9B_YD2 and the listed types use the absolute form when the frame has more than 5 bytes,
     * because it reads byte 5. Every other type, and short frames, use the relative form, which
     * reads only bytes 3 and 4.
     */
    public void handleLayout(byte[] data) {
        // Checked before the list below; a T9B_YD2 frame of 5 bytes or fewer is not in that list,
        // so it ends in applyRelative.
        if (service.getDevice().getDeviceType() == RobotDeviceType.T9B_YD2.getValue() && data.length > 5) {
            applyAbsolute(data);
            return;
        }

        if (service.getDevice().getDeviceType() == RobotDeviceType.T9W_TY.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.Y9W_A_XF.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.T9W_H.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.W9_XF.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.T9W_TAL.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.X9_TAL.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.T9W_A_TY.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.T9W_B.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.T9B_ZXB.getValue()
                || service.getDevice().getDeviceType() == RobotDeviceType.T9W_YJ.getValue()) {
            byte flag;
            for (int j = 0; j < service.getDevice().getFeatureBytes().length; ++j) {
                if (0 == j) {
                    flag = service.getDevice().getFeatureBytes()[j];
                } else if (1 == j) {
                    flag = service.getDevice().getFeatureBytes()[j];
                }
            }

            if (data.length > 5) {
                applyAbsolute(data);
                return;
            }
        }

        applyRelative(data);
    }

    /**
     * Needs at least 6 bytes since byte 5 is read twice; progress is set before page info, and the
     * progress call always passes 0 as its second argument.
     */
    public void applyAbsolute(byte[] data) {
        service.setPageProgress(data[3] & 0xFF, 0);
        service.setPageInfo(data[3] & 0xFF, codec.toInt16LowFirst(data[4], data[5]));
        service.setPageNumber(codec.toInt24(data[5], data[4], data[3]));
    }

    /**
     * Needs at least 5 bytes. The masks turn 0x81 into 129 rather than -127; the same two bytes
     * then form the page number through the codec.
     */
    public void applyRelative(byte[] data) {
        service.setPageInfo(data[3] & 0xFF, data[4] & 0xFF);
        service.setPageProgress(data[3] & 0xFF, 0);
        service.setPageNumber(codec.toInt16LowFirst(data[3], data[4]));
    }
}
