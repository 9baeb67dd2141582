/*
 * Drives the handler chain that PenDeviceConnection.buildChain returns, one CASES row at a time,
 * through a proxy connection that logs each call as text. The device, the syncing flag and the
 * chain are rebuilt only when a row's type differs from the row before. Rows of one type therefore
 * share state, and their order is part of what is tested. For each row the log is cleared, the
 * frame is parsed from hex and passed to onData, and the space-joined log must match the row's
 * expectation.
 */
package cn.renrador.pen.command;

import static org.junit.Assert.assertTrue;

import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.service.device.DeviceConnection;
import cn.renrador.pen.service.device.PenDeviceConnection;
import cn.renrador.pen.utils.ByteConverter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Each frame goes to the head of the chain the pen kit stand-in builds; the table gives what the
 * handler for its code reports to the connection ("*" matches anything, such as the time sent).
 */
public class HandlerChainTest {
    /**
     * Each type string must be a RobotDeviceType constant name, since the test looks it up with
     * valueOf and an unknown name throws.
     */
    private static final String T8A = "T8A", YD2 = "T9B_YD2", TY = "T9W_TY", C7 = "C7", W7 = "W7";

    /**
     * Columns: device type, the frame as space-separated hex bytes, and the expected calls in
     * order joined by spaces, where an empty expectation means no report. The two identical T8A
     * rows with code 84 expect different reports, because the first leaves state that the second
     * sees.
     */
    private static final String[][] CASES = {
            // status: short frame, pen waiting to pair
            {T8A, "AA 80 03 04 01 05", "setOfflineCount(5) setStatusFlag(01) setDeviceState(04) notifyEvent(2,AA:BB) sendCommand(84,) setExtendedStatus(false)"},
            {T8A, "AA 82 00", ""},
            {T8A, "AA 83 01 04", "onFirmwareMessage(电量低于40%，不能升级新固件)"},
            {T8A, "AA 83 01 01", "onFirmwareMessage(AA 83 01 01)"},
            {T8A, "AA 84 06 02 01 11 22 33 44", "setVersionCode(2) setVersionBytes(01 02) setMacBytes(44 33 22 11) sendCommand(87,*) notifyEvent(6,AA:BB)"},
            {T8A, "AA 84 06 02 01 11 22 33 44", "setVersionCode(2) setVersionBytes(01 02) setMacBytes(44 33 22 11)"},
            {C7, "AA 84 06 02 01 11 22 33 44", "setVersionCode(2) setVersionBytes(01 02) setMacBytes(44 33 22 11) sendCommand(87,*) notifyEvent(6,AA:BB) sendCommand(C9,)"},
            {T8A, "AA 86 01 01", "notifyState(98)"},
            {T8A, "AA 86 01 02", "notifyState(99)"},
            {T8A, "AA 88 01 07", "notifyState(7)"},
            {T8A, "AA 8A 02 05 01", "setPageInfo(5,1) setPageProgress(5,0) setPageNumber(261)"},
            {YD2, "AA 8A 02 05 01", "setPageInfo(5,1) setPageProgress(5,0) setPageNumber(261)"},
            {YD2, "AA 8A 03 05 01 02", "setPageProgress(5,0) setPageInfo(5,513) setPageNumber(131333)"},
            {YD2, "AA 8B 02 05 01", "setPageInfo(5,1) setPageProgress(5,0) setPageNumber(261)"},
            {TY, "AA 8B 03 05 01 02", "setPageProgress(5,0) setPageInfo(5,513) setPageNumber(131333)"},
            {T8A, "AA 8C 02 10 01", "onThreshold(272)"},
            {T8A, "AA 8E 08 01 2C 01 90 01 00 04 00", "setDeviceSize(400,300)"},
            {T8A, "AA 8F 02 1E 00", "onDelay(30)"},
            {T8A, "AA A0 02 34 12", "onConfig(4660)"},
            {T8A, "AA A2 02 4E 4F", "onOfflineData(AA A2 02 4E 4F)"},
            {T8A, "AA A4 00", ""},
            {T8A, "AA A5 01 00", "sendCommand(A5,03)"},
            {T8A, "AA A5 01 01", "sendCommand(A5,02)"},
            // offline notes: 300 waiting (16-bit count from bytes 5 and 8), then the countdown
            {T8A, "AA 80 06 0A 00 2C 00 00 01", "setOfflineCount(300) setStatusFlag(00) setDeviceState(0A) setSyncing(true) notifyEvent(4,300) sendCommand(A2,) setExtendedStatus(true)"},
            {T8A, "AA 80 06 0A 00 02 00 00 00", "setOfflineCount(2) setStatusFlag(00) setDeviceState(0A) setExtendedStatus(true)"},
            {T8A, "AA A5 01 02", "setOfflineCount(1) onOfflineNoteDone() sendCommand(A2,)"},
            {T8A, "AA A5 01 02", "setOfflineCount(0) onOfflineNoteDone() sendCommand(A1,) setSyncing(false)"},
            {T8A, "AA B1 00", "onSelection(-1)"},
            {T8A, "AA B1 01 03", "onSelection(3)"},
            {T8A, "AA B2 01 FF", "onModeSet(-1)"},
            {T8A, "AA B3 00", "onReset()"},
            {T8A, "AA B4 01 02", "onFlag(2)"},
            {T8A, "AA B5 00", "setDeviceState(04) onShutdown()"},
            {C7, "AA B5 00", "onShutdown()"},
            {T8A, "AA C8 02 01 01", "onFrame(257)"},
            {T8A, "AA C9 00", "onExitResult()"},
            {T8A, "AA CA 01 09", "onValue(9)"},
            {T8A, "AA CB 01 C8", "onPreset(200)"},
            {T8A, "AA D1 00", "onSelection(5)"},
            {T8A, "AA D1 00", "onSelection(5)"},
            {T8A, "AA D1 00", "onSelection(5)"},
            {T8A, "AA D1 00", "onSelection(5)"},
            {T8A, "AA D1 00", "sendCommand(D6,)"},
            {T8A, "AA D2 01 01", "onSettingResult(1)"},
            {T8A, "AA D3 00", "onStartResult()"},
            {T8A, "AA D4 00", "onStopResult()"},
            {T8A, "AA D6 00", "onStopResult()"},
            {T8A, "AA D7 03 01 81 00", "onPairingResponse(AA D7 03 01 81 00)"},
            {T8A, "AA D7 01 01", ""},
            {W7, "AA D8 01 00", "notifyState(100)"},
            {T8A, "AA D8 01 00", "onExitResult()"},
            {T8A, "AA D9 01 05", "onDataLength(AA D9 01 05)"},
            {T8A, "AA D9 02 05 06", ""},
            {T8A, "AA 3F 02 00 01", "notifyState(111)"},
            // a code no handler takes passes along to the end of the chain
            {T8A, "AA 99 01 00", ""},
    };

    private final ByteConverter codec = new ByteConverter();
    /**
     * Cleared before each frame, so it holds only that frame's reports.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The state the proxy hands back to handlers; it is replaced when the type changes.
     */
    private RobotDevice device;
    private boolean syncing;

    /** A connection that records each report and keeps the device's state as the kit's does. */
    private DeviceConnection recorder() {
        return (DeviceConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceConnection.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        // These two getters return the test's state and are never logged, so the
                        // expectations list only reports.
                        case "getDevice": return device;
                        case "isSyncing": return syncing;
                        // setSyncing and setOfflineCount change state and are still logged,
                        // because every name other than the two getters is recorded below.
                        case "setSyncing": syncing = (Boolean) args[0]; break;
                        case "setOfflineCount": device.setOfflineCount((Integer) args[0]); break;
                        default: break;
                    }
                    if (!m.getName().equals("getDevice") && !m.getName().equals("isSyncing")) {
                        StringBuilder sb = new StringBuilder(m.getName()).append('(');
                        for (int i = 0; args != null && i < args.length; i++) {
                            Object a = args[i];
                            // A Byte argument prints as two upper-case hex digits: 1 gives 01, and
                            // (byte) 0xC8 gives C8 because Formatter treats negative bytes as
                            // unsigned. Byte arrays use codec.describe, and any other argument
                            // uses its string form.
                            sb.append(i > 0 ? "," : "").append(a instanceof byte[] ? codec.describe((byte[]) a)
                                    : a instanceof Byte ? String.format("%02X", (Byte) a) : a);
                        }
                        calls.add(sb.append(')').toString());
                    }
                    // Any method returning boolean gets true, so sends and checks appear to
                    // succeed; every other method gets null.
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    private static byte[] frame(String hex) {
        String[] parts = hex.split(" ");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each token is read as base 16 and then narrowed to a byte, so AA becomes (byte) -86.
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }

    @Test
    public void eachHandlerReportsItsFrameToTheConnection() {
        ResponseHandler<byte[]> chain = null;
        String type = null;
        for (String[] c : CASES) {
            if (!c[0].equals(type)) {
                type = c[0];
                // A fresh device named pen with address AA:BB, which the notifyEvent expectations
                // echo.
                device = new RobotDevice("pen", "AA:BB", RobotDeviceType.valueOf(type));
                syncing = false;
                chain = PenDeviceConnection.buildChain(recorder());
            }
            calls.clear();
            chain.onData(frame(c[1]));
            String got = String.join(" ", calls);
            // Pattern.quote wraps the text in \Q...\E, and each * becomes \E.*\Q, so
            // sendCommand(87,*) turns into \QsendCommand(87,\E.*\Q)\E and matches any argument
            // text there.
            String regex = Pattern.quote(c[2]).replace("*", "\\E.*\\Q");
            // matches requires the whole log to fit, so an extra or missing call fails; the
            // message shows the frame, the type and the actual log.
            assertTrue(c[1] + " on " + type + ": " + got, got.matches(regex));
        }
    }
}
