// Stand-in for the pen kit's device connection (the pen maker's kit, not in src): builds the
// command handler chain, checks each frame the pen sends ([0xAA, code, payload length,
// payload...]) and passes it to the chain's head, writes the handlers' commands to the pen in the
// same layout, and reports what the handlers hand it to the registered service callbacks (b).
// Point and battery frames, which none of the kit's command handlers reads, are taken by a handler
// of its own at the chain's head.
package cn.renrador.pen.service.device;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import cn.renrador.pen.b;
import cn.renrador.pen.command.*;
import cn.renrador.pen.model.RobotDevice;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class PenDeviceConnection implements DeviceConnection {
    public static final byte HEADER = (byte) 0xAA;
    /** A point: x, y (little-endian), state. */
    public static final byte POINT = (byte) 0x90;
    /** The battery level in percent. */
    public static final byte BATTERY = (byte) 0x85;

    private interface Report {
        void to(b callback) throws RemoteException;
    }

    private final RobotDevice device;
    private final List<b> callbacks;
    private final ResponseHandler<byte[]> chain;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream note = new ByteArrayOutputStream();
    private SimulatedPen pen;
    private boolean open;
    private boolean syncing;

    public PenDeviceConnection(RobotDevice device, List<b> callbacks) {
        this.device = device;
        this.callbacks = callbacks;
        this.chain = new ReportHandler();
        chain.setNext(buildChain(this));
    }

    private class ReportHandler extends ResponseHandler<byte[]> {
        ReportHandler() {
            super(PenDeviceConnection.this);
        }

        @Override
        public void onData(byte[] f) {
            if (f[1] == POINT) {
                int x = codec.toInt16(f[4], f[3]);
                int y = codec.toInt16(f[6], f[5]);
                report(cb -> cb.onRemotePenPositionChanged(x, y, device.getDeviceHeight(), device.getDeviceWidth(), f[7]));
            } else if (f[1] == BATTERY) {
                report(cb -> cb.onRemoteUpdateBattery(f[3] & 0xFF));
            } else {
                next.onData(f);
            }
        }
    }

    /** Every handler once; ModeHandler never forwards, so it is the tail. */
    public static ResponseHandler<byte[]> buildChain(DeviceConnection c) {
        ResponseHandler<byte[]> head = new StatusHandler(c);
        head.setNext(new PassThroughHandler(c)).setNext(new BatteryHandler(c))
                .setNext(new PairedDeviceHandler(c)).setNext(new ScanModeHandler(c))
                .setNext(new LevelHandler(c)).setNext(new LayoutHandler(c))
                .setNext(new CalibrationHandler(c)).setNext(new ThresholdHandler(c))
                .setNext(new DeviceParamsHandler(c)).setNext(new DelayHandler(c))
                .setNext(new ConfigHandler(c)).setNext(new DataRequestHandler(c))
                .setNext(new ForwardHandler(c)).setNext(new PageTurnHandler(c))
                .setNext(new SelectionHandler(c)).setNext(new ModeSetHandler(c))
                .setNext(new ResetHandler(c)).setNext(new FlagHandler(c))
                .setNext(new ShutdownHandler(c)).setNext(new FrameHandler(c))
                .setNext(new ExitHandler(c)).setNext(new ValueHandler(c))
                .setNext(new PresetHandler(c)).setNext(new RetryHandler(c))
                .setNext(new SettingHandler(c)).setNext(new StartHandler(c))
                .setNext(new StopHandler(c)).setNext(new PauseHandler(c))
                .setNext(new PairingHandler(c)).setNext(new ModelSwitchHandler(c))
                .setNext(new DataLengthHandler(c)).setNext(new ModeHandler(c));
        return head;
    }

    public void open(SimulatedPen pen) {
        this.pen = pen;
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    /** Ends the link; the callbacks hear state 0 (disconnected) afterwards, as from the radio. */
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        handler.post(() -> report(cb -> cb.onRemoteStateChanged(0, device.getAddress())));
    }

    /** A frame from the pen: dropped unless it has the header and its declared length. */
    public void onPacket(byte[] frame) {
        if (open && frame.length >= 3 && frame[0] == HEADER && (frame[2] & 0xFF) == frame.length - 3) {
            chain.onData(frame);
        }
    }

    private void report(Report report) {
        for (b callback : callbacks) {
            try {
                report.to(callback);
            } catch (RemoteException ignored) {
                // a callback that has gone away hears no more
            }
        }
    }

    @Override
    public RobotDevice getDevice() {
        return device;
    }

    @Override
    public boolean sendCommand(byte code, byte[] payload) {
        if (!open) {
            return false;
        }
        byte[] frame = new byte[payload.length + 3];
        frame[0] = HEADER;
        frame[1] = code;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return pen.write(frame);
    }

    @Override
    public void notifyState(int state) {
        report(cb -> cb.onRemoteStateChanged(state, device.getAddress()));
    }

    @Override
    public void notifyEvent(int event, String value) {
        report(cb -> cb.onRemoteStateChanged(event, value));
    }

    @Override
    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    @Override
    public void setOfflineCount(int count) {
        device.setOfflineCount(count);
    }

    @Override
    public void setVersionCode(int versionCode) {
        device.setFirmwareVersion(versionCode);
    }

    @Override
    public void setDeviceSize(int width, int height) {
        report(cb -> cb.onWidthAndHeight(width, height));
    }

    @Override
    public void setPageInfo(int page, int info) {
        report(cb -> cb.onPageInfo(page, info));
    }

    @Override
    public void setPageNumber(int number) {
        report(cb -> cb.onPageNumberOnly(number));
    }

    @Override
    public void onFirmwareMessage(String message) {
        report(cb -> cb.onRemotePenServiceError(message));
    }

    @Override
    public void onDelay(int delay) {
        report(cb -> cb.onSleeptimeCallBack(delay));
    }

    @Override
    public void onPairingResponse(byte[] frame) {
        report(cb -> cb.onRequestModuleVersion(device.getModuleVersion()));
    }

    /** One offline note's bytes, collected until the pen says the note is done. */
    @Override
    public void onOfflineData(byte[] frame) {
        note.write(frame, 3, frame.length - 3);
    }

    @Override
    public void onOfflineNoteDone() {
        byte[] data = note.toByteArray();
        note.reset();
        report(cb -> cb.onRemoteOffLineNoteSyncFinished(device.getAddress(), data));
    }

    @Override
    public void onShutdown() {
        close();
    }

    // What follows has no callback in the kit's service interface to carry it: the stand-in takes
    // it and reports nothing.

    @Override
    public void setStatusFlag(byte flag) {
    }

    @Override
    public void setDeviceState(byte state) {
    }

    @Override
    public void setExtendedStatus(boolean extended) {
    }

    @Override
    public void setVersionBytes(byte[] version) {
    }

    @Override
    public void setMacBytes(byte[] mac) {
    }

    @Override
    public void setPageProgress(int page, int progress) {
    }

    @Override
    public void onConfig(int config) {
    }

    @Override
    public void onFrame(int frame) {
    }

    @Override
    public void onValue(int value) {
    }

    @Override
    public void onThreshold(int threshold) {
    }

    @Override
    public void onPreset(int preset) {
    }

    @Override
    public void onSelection(int selection) {
    }

    @Override
    public void onFlag(int flag) {
    }

    @Override
    public void onModeSet(int mode) {
    }

    @Override
    public void onSettingResult(int result) {
    }

    @Override
    public void onDataLength(byte[] frame) {
    }

    @Override
    public void onExitResult() {
    }

    @Override
    public void onStartResult() {
    }

    @Override
    public void onStopResult() {
    }

    @Override
    public void onReset() {
    }
}
