// Stand-in for the pen itself (the pen maker's device, not here): a pen in reach that answers the
// commands the handlers send with the frames the handlers read, each a moment later as over the
// air ([0xAA, code, payload length, payload...], multi-byte fields little-endian).
package cn.renrador.pen.service.device;

import android.os.Handler;
import android.os.Looper;

public class SimulatedPen {
    /** Writing area in pen units. */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 300;
    /** Charge in percent. */
    private static final int BATTERY = 90;

    private final PenDeviceConnection connection;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int offlineNotes;

    public SimulatedPen(PenDeviceConnection connection) {
        this.connection = connection;
    }

    /** Notes written while the pen was not connected; it offers them once paired. */
    public void setOfflineNotes(int offlineNotes) {
        this.offlineNotes = offlineNotes;
    }

    /**
     * On connecting the pen sends its parameters (0x8E), its status (0x80, state 4) and its
     * battery level.
     */
    public void powerOn() {
        send(0x8E, 0x01, HEIGHT, HEIGHT >> 8, WIDTH, WIDTH >> 8, 0x00, 0x04, 0x00);
        send(0x80, 0x04, 0x00, offlineNotes, 0x00, 0x00, offlineNotes >> 8);
        send(PenDeviceConnection.BATTERY, BATTERY);
    }

    /** The pen touches down (17), moves (17) or lifts (0) at x, y in its writing area. */
    public void point(int x, int y, int state) {
        send(PenDeviceConnection.POINT, x, x >> 8, y, y >> 8, state);
    }

    /** Sends a frame: code and payload. */
    private void send(int code, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = PenDeviceConnection.HEADER;
        frame[1] = (byte) code;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        handler.post(() -> connection.onPacket(frame));
    }

    /** A command from the app. */
    boolean write(byte[] frame) {
        switch (frame[1] & 0xFF) {
            case 0x84: // device info: version 1.2, four MAC bytes
                send(0x84, 0x02, 0x01, 0x11, 0x22, 0x33, 0x44);
                break;
            case 0x87: // time set; a pen holding notes then asks to hand them over
                if (offlineNotes > 0) {
                    send(0x80, 0x0A, 0x00, offlineNotes, 0x00, 0x00, offlineNotes >> 8);
                }
                break;
            case 0xA2: // next note, then "note sent" (0xA5, 2)
                if (offlineNotes > 0) {
                    send(0xA2, 0x4E, 0x4F, 0x54, offlineNotes);
                    send(0xA5, 0x02);
                    offlineNotes--;
                }
                break;
            case 0xC9:
            case 0xD6:
                send(frame[1] & 0xFF);
                break;
            default:
                break;
        }
        return true;
    }
}
