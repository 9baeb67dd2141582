// Stand-in for the TV's speaker as the output level meter hears it: the Visualizer of the output
// mix measures what is playing, i.e. the RMS and peak of the playing clips (16-bit PCM WAV from
// the app's resources) over the last 100 ms at each player's position; silence when nothing plays.
// The shadow is registered in robolectric.properties; install() follows the players from then on.
package com.drabefen.host;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

public final class Speaker {

    private static final int WINDOW_MS = 100;
    private static final Set<MediaPlayer> players = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Map<Integer, Clip> clips = new HashMap<>();

    private Speaker() {
    }

    /** A clip's samples (mono, -1..1) and rate. */
    private static final class Clip {
        final float[] samples;
        final int rate;

        Clip(float[] samples, int rate) {
            this.samples = samples;
            this.rate = rate;
        }
    }

    /** From now on each player the app makes is heard by the speaker. */
    public static void install() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The level of the output mix in millibels (0 full scale, -9600 silence). */
    static int measure(Visualizer.MeasurementPeakRms measurement) {
        double power = 0;
        double peak = 0;
        List<MediaPlayer> playing;
        synchronized (players) {
            playing = new ArrayList<>(players);
        }
        for (MediaPlayer player : playing) {
            ShadowMediaPlayer shadow = Shadow.extract(player);
            Clip clip = shadow.isReallyPlaying() ? clip(shadow.getSourceResId()) : null;
            if (clip == null) {
                continue;
            }
            int end = (int) Math.min(clip.samples.length, (long) player.getCurrentPosition() * clip.rate / 1000);
            int start = Math.max(0, end - clip.rate * WINDOW_MS / 1000);
            double sum = 0;
            for (int i = start; i < end; i++) {
                sum += clip.samples[i] * clip.samples[i];
                peak = Math.max(peak, Math.abs(clip.samples[i]));
            }
            power += end > start ? sum / (end - start) : 0;
        }
        measurement.mRms = millibels(Math.sqrt(power));
        measurement.mPeak = millibels(peak);
        return Visualizer.SUCCESS;
    }

    private static int millibels(double amplitude) {
        return amplitude <= 0 ? -9600 : (int) Math.max(-9600, Math.round(2000 * Math.log10(amplitude)));
    }

    /** The app's raw resource resId as a 16-bit PCM WAV clip, or null. */
    private static synchronized Clip clip(int resId) {
        if (resId == 0) {
            return null;
        }
        if (!clips.containsKey(resId)) {
            clips.put(resId, readWav(resId));
        }
        return clips.get(resId);
    }

    private static Clip readWav(int resId) {
        byte[] bytes;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(resId)) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            bytes = all.toByteArray();
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            return null;
        }
        int channels = 0;
        int rate = 0;
        int bits = 0;
        for (int at = 12; at + 8 <= bytes.length; ) {
            int id = wav.getInt(at);
            int size = wav.getInt(at + 4);
            if (id == 0x20746d66) {
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
                bits = wav.getShort(at + 22);
            } else if (id == 0x61746164 && bits == 16 && channels > 0) {
                int frames = Math.min(size, bytes.length - at - 8) / (2 * channels);
                float[] samples = new float[frames];
                for (int i = 0; i < frames; i++) {
                    samples[i] = wav.getShort(at + 8 + i * 2 * channels) / 32768f;
                }
                return new Clip(samples, rate);
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }

    /** The Visualizer of the output mix measures the speaker from the moment it is enabled. */
    @Implements(Visualizer.class)
    public static class ShadowSpeakerVisualizer extends ShadowVisualizer {

        @Implementation
        @Override
        protected int native_setEnabled(boolean enabled) {
            if (enabled) {
                setSource(new VisualizerSource() {
                    @Override
                    public int getPeakRms(Visualizer.MeasurementPeakRms measurement) {
                        return measure(measurement);
                    }
                });
            }
            return super.native_setEnabled(enabled);
        }
    }
}
