/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): AudioEnergy's
 * natives, the voice-activity meter behind "voice motivation". While started it reports, every
 * INTERVAL_MS on the main looper, the loudest voice in the room: the local user's, measured from
 * the microphone while the user's mic is open, or that of the other user MeetingRoom.speak names.
 */
package com.drabefen.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.interfaces.AudioEnergy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AudioEnergy.class)
public class ShadowAudioEnergy {

    static final long INTERVAL_MS = 500;
    /** Energy (0-100) of another user's voice as the room hears it. */
    static final int VOICE_ENERGY = 60;
    private static final int SAMPLE_RATE = 16000;

    private static AudioEnergy.AudioEnergyNofity listener;
    private static AudioRecord microphone;
    private static int nextHandle = 1;
    private static int run;

    @Implementation
    protected int startAudioEnergy(AudioEnergy.AudioEnergyNofity notify) {
        synchronized (ShadowAudioEnergy.class) {
            if (listener == null && notify != null) {
                next(++run);
            }
            listener = notify;
            return nextHandle++;
        }
    }

    @Implementation
    protected void stopAudioEnergy() {
        reset();
    }

    @Implementation
    protected boolean isStart() {
        synchronized (ShadowAudioEnergy.class) {
            return listener != null;
        }
    }

    private static void next(int current) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> report(current), INTERVAL_MS);
    }

    /** One report of the meter's run; a run ends when the meter is stopped. */
    private static void report(int current) {
        AudioEnergy.AudioEnergyNofity target;
        long userId = MeetingRoom.talker();
        int energy = userId == 0 ? 0 : VOICE_ENERGY;
        RoomUserInfo local = MeetingRoom.localUser();
        synchronized (ShadowAudioEnergy.class) {
            target = listener;
            if (target == null || current != run) {
                return;
            }
            int own = local != null && local.audioChannel.state == 2 ? microphoneEnergy() : 0;
            if (own > energy) {
                userId = local.userID;
                energy = own;
            }
            next(current);
        }
        if (energy > 0) {
            target.energyListener(userId, energy);
        }
    }

    /** The level of 10 ms of the microphone: its RMS as a share of full scale, 0-100. */
    private static int microphoneEnergy() {
        if (microphone == null) {
            microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE * 2);
            microphone.startRecording();
        }
        short[] samples = new short[SAMPLE_RATE / 100];
        int read = microphone.read(samples, 0, samples.length);
        double sum = 0;
        for (int i = 0; i < read; i++) {
            sum += samples[i] * (double) samples[i];
        }
        return read <= 0 ? 0 : (int) (Math.sqrt(sum / read) * 100 / 32768);
    }

    @Resetter
    public static synchronized void reset() {
        listener = null;
        if (microphone != null) {
            microphone.release();
            microphone = null;
        }
    }
}
