/*
 * Turns frames with code 0x8B into page progress, page info and page number updates on the
 * connection. It picks an absolute or a relative decoding from the device type and the frame
 * length, and passes other frames to the next handler. The body is the same as LayoutHandler's
 * handling of code 0x8A.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.service.device.DeviceConnection;

public class CalibrationHandler extends ResponseHandler<byte[]> {
    public CalibrationHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0x8B) {
            // T9B_YD2 takes the absolute path when the frame holds byte 5.
            if (service.getDevice().getDeviceType() == RobotDeviceType.T9B_YD2.getValue() && data.length > 5) {
                applyAbsolute(data);
                return;
            }

            // For these ten types a frame longer than 5 bytes is decoded by applyAbsolute; a
            // shorter one falls through to applyRelative, as every unlisted type does.
            if (service.getDevice().getDeviceType() == RobotDeviceType.T9W_TY.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.T9W_H.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.T9W_A_TY.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.Y9W_A_XF.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.T9W_TAL.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.X9_TAL.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.W9_XF.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.T9W_B.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.T9B_ZXB.getValue() ||
                    service.getDevice().getDeviceType() == RobotDeviceType.T9W_YJ.getValue()
            ) {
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

            // Reached by unlisted types and by listed types whose frame has 5 bytes or fewer, so
            // only bytes 3 and 4 are read here.
            applyRelative(data);
        } else {
            next.onData(data);
        }
    }

    /**
     * Needs at least 6 bytes because byte 5 is read. Byte 3 alone gives the progress value, bytes
     * 4 and 5 give page info's second value, and bytes 5, 4 and 3 together give the page number.
     * Progress is set before page info here.
     */
    public void applyAbsolute(byte[] data) {
        service.setPageProgress(data[3] & 0xFF, 0);
        service.setPageInfo(data[3] & 0xFF, codec.toInt16LowFirst(data[4], data[5]));
        service.setPageNumber(codec.toInt24(data[5], data[4], data[3]));
    }

    /**
     * Needs only 5 bytes. The & 0xFF masks read bytes as unsigned, so 0xC8 becomes 200 rather than
     * -56. Page info is set before progress here, the reverse of applyAbsolute.
     */
    public void applyRelative(byte[] data) {
        service.setPageInfo(data[3] & 0xFF, data[4] & 0xFF);
        service.setPageProgress(data[3] & 0xFF, 0);
        service.setPageNumber(codec.toInt16LowFirst(data[3], data[4]));
    }
}
