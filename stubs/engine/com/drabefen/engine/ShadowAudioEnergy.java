/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): AudioEnergy's
 * natives, the voice-activity meter behind "voice motivation". Once started it reports, through
 * the callback it was given, each energy that speak() is told a room user speaks with (a room
 * stand-in or a test plays the speaking user), on the main looper as the engine's thread would.
 */
package com.drabefen.engine;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.interfaces.AudioEnergy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AudioEnergy.class)
public class ShadowAudioEnergy {

    private static AudioEnergy.AudioEnergyNofity listener;
    private static int nextHandle = 1;
    private static int handle;
    private static int effectiveValue;

    /** A room user speaks: reported when the meter runs and the energy reaches the effective value. */
    public static synchronized void speak(final long userId, final int energy) {
        final AudioEnergy.AudioEnergyNofity target = listener;
        if (target == null || energy < effectiveValue) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> target.energyListener(userId, energy));
    }

    @Implementation
    protected int startAudioEnergy(AudioEnergy.AudioEnergyNofity notify) {
        synchronized (ShadowAudioEnergy.class) {
            listener = notify;
            handle = nextHandle++;
            return handle;
        }
    }

    @Implementation
    protected void stopAudioEnergy() {
        synchronized (ShadowAudioEnergy.class) {
            listener = null;
        }
    }

    @Implementation
    protected boolean isStart() {
        synchronized (ShadowAudioEnergy.class) {
            return listener != null;
        }
    }

    @Implementation
    protected void destroy(int objId) {
        synchronized (ShadowAudioEnergy.class) {
            if (objId == handle) {
                listener = null;
                handle = 0;
            }
        }
    }

    @Implementation
    protected void setEffectiveValue(int value) {
        synchronized (ShadowAudioEnergy.class) {
            effectiveValue = value;
        }
    }

    @Resetter
    public static synchronized void reset() {
        listener = null;
        handle = 0;
        effectiveValue = 0;
    }
}
