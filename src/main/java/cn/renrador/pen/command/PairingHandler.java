/*
 * Handles pairing replies with code 0xD7, and passes other frames to the next handler when one is
 * set.
 */
package cn.renrador.pen.command;

import cn.renrador.pen.command.ResponseHandler;
import cn.renrador.pen.service.device.DeviceConnection;

public class PairingHandler extends ResponseHandler<byte[]> {
    public PairingHandler(DeviceConnection service) {
        super(service);
    }

    @Override
    public void onData(byte[] data) {
        if (data[1] == (byte) 0xD7) {
            handlePairing(data);
        } else {
            if (next != null) {
                next.onData(data);
            }
        }
    }

    public void handlePairing(byte[] data) {
        // Byte 2 holds the payload length; a length below 3 drops the frame.
        int length = data[2] & 0xFF;
        if (length < 3) {
            return;
        }
        byte[] packet = {data[4], data[3]};
        // Only byte 4 values 0x80, 0x81 and 0x82 store bytes 4 and 3, in that order, as the module
        // version and hand the whole frame to onPairingResponse; other values are dropped.
        if (codec.toUnsignedInt(data[4]) == 0x80 ||
                codec.toUnsignedInt(data[4]) == 0x81 || codec.toUnsignedInt(data[4]) == 0x82) {
            service.getDevice().setModuleVersion(packet);
            service.onPairingResponse(data);
        }
    }
}
