// Stand-in for the pen kit's ByteConverter (the pen maker's kit, not in src). Multi-byte fields on
// the wire are little-endian: callers pass the higher-index byte as the high byte.
package cn.renrador.pen.utils;

public class ByteConverter {

    public int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public int toInt16(byte hi, byte lo) {
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    public int toInt16LowFirst(byte lo, byte hi) {
        return toInt16(hi, lo);
    }

    public int toInt24(byte hi, byte mid, byte lo) {
        return (hi & 0xFF) << 16 | (mid & 0xFF) << 8 | (lo & 0xFF);
    }

    /** The payload of a frame [header, code, length, payload...] read as one little-endian int. */
    public int readPayloadInt(byte[] frame) {
        int length = Math.min(Math.min(frame[2] & 0xFF, 4), frame.length - 3);
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (frame[3 + i] & 0xFF);
        }
        return value;
    }

    /** The frame as hex bytes, for messages. */
    public String describe(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
