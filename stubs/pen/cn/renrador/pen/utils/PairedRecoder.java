// Stand-in for the pen kit's PairedRecoder (the pen maker's kit, not in src): the record of pens
// that have paired. This stand-in keeps it in memory, by address.
package cn.renrador.pen.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PairedRecoder {
    private static final Map<String, String> PAIRED = new ConcurrentHashMap<>();

    public static void save(String address, String name, int deviceType, int firmwareVersion) {
        PAIRED.put(address, name + "," + deviceType + "," + firmwareVersion);
    }
}
