/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): AudioDevice's
 * natives. addSource hands out a playback source for received share audio; startDelayDetect runs
 * the echo/delay check on the given recording: a missing file fails (-1, the Java side then
 * reports the end itself), otherwise the start (state 0) and the end (state 2, with the delay the
 * check found) come back through the callback on the main looper. The delay is where the sound in
 * the recording starts, in ms (a 16-bit PCM WAV file; -1 when it holds no such sound).
 */
package com.drabefen.engine;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.interfaces.AudioDevice;
import com.drabefen.nativeapi.interfaces.AudioDeviceNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Implements(AudioDevice.class)
public class ShadowAudioDevice {

    private static int nextHandle = 1;
    private static final Set<Integer> handles = new HashSet<>();

    /** Sources and detectors not yet destroyed. */
    public static synchronized int openHandles() {
        return handles.size();
    }

    @Implementation
    protected int addSource() {
        return newHandle();
    }

    @Implementation
    protected int startDelayDetect(String path, final AudioDeviceNotify notify) {
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        int handle = newHandle();
        if (notify != null) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> notify.handleDelayDetectCallBack(0, 0));
            final int delay = onsetMillis(new File(path));
            main.post(() -> notify.handleDelayDetectCallBack(2, delay));
        }
        return handle;
    }

    /** Milliseconds to the first sample above 1/8 of full scale in a mono/stereo 16-bit WAV. */
    private static int onsetMillis(File file) {
        try {
            byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            if (b.length < 44 || buf.getInt(0) != 0x46464952 || buf.getShort(34) != 16) {
                return -1;
            }
            int channels = buf.getShort(22);
            int rate = buf.getInt(24);
            for (int i = 44; i + 1 < b.length; i += 2) {
                if (Math.abs(buf.getShort(i)) > Short.MAX_VALUE / 8) {
                    return (int) (((i - 44) / 2 / channels) * 1000L / rate);
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            // unreadable: no delay found
        }
        return -1;
    }

    @Implementation
    protected void destroy(int objId) {
        synchronized (ShadowAudioDevice.class) {
            handles.remove(objId);
        }
    }

    private static synchronized int newHandle() {
        int handle = nextHandle++;
        handles.add(handle);
        return handle;
    }

    @Resetter
    public static synchronized void reset() {
        handles.clear();
    }
}
