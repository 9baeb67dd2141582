/*
 * Reads one integer from the payload of frames with code 0xC8 through the codec and reports it by
 * onFrame; other frames go on.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class FrameHandler extends ResponseHandler<byte[]> {
    public FrameHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xC8) {
            int frame=this.codec.readPayloadInt(data);
            service.onFrame(frame);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }
}
