/*
 * Runs MicEnergyActivity's speaker test, microphone record-and-playback test and hold-to-repeat
 * volume key on Robolectric's media shadows. setUp makes every clip last 2 s, feeds the recorder a
 * sine tone paced close to real time, calls Speaker.install and then builds the activity. Timed UI
 * steps are passed by advancing the main looper's clock with idleFor. Work on other threads, such
 * as recording and the volume repeat, needs real sleeps followed by a looper idle, which click,
 * await and pass provide.
 */
package com.drabefen.fmctv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MicEnergyActivity;
import com.drabefen.manager.util.SDUtils;
import com.drabefen.host.Speaker;
import com.drabefen.host.Touch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The speaker and microphone test (MicEnergyActivity) on Robolectric's player and recorder. */
@RunWith(RobolectricTestRunner.class)
public class AudioTestJobTest {
    private ActivityController<MicEnergyActivity> controller;
    private MicEnergyActivity screen;

    @Before
    public void setUp() {
        // every clip plays 2 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the microphone hears a 440 Hz tone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index across reads, so the sine wave continues from one buffer to the
            // next.
            private int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // At 16000 samples per second, 16 samples take 1 ms; a 1600-sample read sleeps
                    // 100 ms, keeping the recorder in step with real time.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return AudioRecord.ERROR;
                }
                for (int i = 0; i < size; i++, t++) {
                    // Amplitude 8000 out of a 16-bit full scale of 32767, 440 cycles per second at
                    // a 16000 Hz sample index.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000));
                }
                return size;
            }
        });
        Speaker.install();
        controller = Robolectric.buildActivity(MicEnergyActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The source is cleared so that later tests do not read this tone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speakerTestPlaysTheLoopWithItsLevelUntilItEnds() throws Exception {
        Button play = screen.findViewById(R.id.audio_test_play_btn);
        click(play);
        assertEquals("Stop", play.getText().toString());
        assertEquals("Can you hear the music?", text(R.id.audio_test_play_tip_tv));
        // While the speaker test plays, the microphone test cannot start.
        assertFalse(screen.findViewById(R.id.audio_test_mic_btn).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // the speaker's level: the clip's RMS, 15 dB under full scale, on the bar's 96 dB
        assertEquals(80, ((ProgressBar) screen.findViewById(R.id.audio_test_play_seek_pb)).getProgress());

        // Three seconds outlast the 2 s clip: playback ends, the label is restored, the level
        // drops to 0 and the mic button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Play test sound", play.getText().toString());
        assertEquals(0, ((ProgressBar) screen.findViewById(R.id.audio_test_play_seek_pb)).getProgress());
        assertTrue(screen.findViewById(R.id.audio_test_mic_btn).isEnabled());
    }

    @Test
    public void micTestRecordsWithItsLevelThenPlaysTheRecordingBack() throws Exception {
        Button mic = screen.findViewById(R.id.audio_test_mic_btn);
        ProgressBar level = screen.findViewById(R.id.audio_test_mic_progress_btn);
        click(mic);
        assertEquals("Stop recording", mic.getText().toString());
        // The level is fed from the recorder's own thread, so real time must pass; the
        // 8000-amplitude tone drives it above 60.
        await(() -> level.getProgress() > 60);
        assertEquals(screen.getColor(R.color.textcolor_6385a9), ((TextView) screen.findViewById(R.id.audio_test_mic_tip_tv)).getCurrentTextColor());

        click(mic);
        assertEquals("Stop", mic.getText().toString());
        assertEquals("Playing back your recording", text(R.id.audio_test_mic_tip_tv));
        // The test expects the recording file to start with a RIFF header despite its .mp3 name,
        // and to hold more than 3200 bytes beyond the 44-byte canonical WAV header.
        byte[] wav = Files.readAllBytes(new File(SDUtils.FSMEETING_AUDIO_TEST, "test.mp3").toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertTrue(wav.length > 44 + 3200);

        // Playback of the recording is a 2 s clip too, so 3 s take it to the end and restore both
        // test buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Test microphone", mic.getText().toString());
        assertEquals("Record a few seconds and hear them back", text(R.id.audio_test_mic_tip_tv));
        assertTrue(screen.findViewById(R.id.audio_test_play_btn).isEnabled());
    }

    @Test
    public void holdingVolumeUpRaisesTheMusicVolume() throws Exception {
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = screen.findViewById(R.id.audio_test_volume_seek);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The music stream must start at no less than half its maximum.
        assertTrue(before * 2 >= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // held on the touch panel for half a second
        Touch.touch(screen.findViewById(R.id.iv_volume_add), AudioTestJobTest::pass, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5);
        int held = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(held >= before + 2);
        // The bar shows the volume as a percentage of the maximum: for example, a volume of 12 out
        // of 15 gives 12 * 100 / 15 = 80.
        assertEquals(held * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
        // 300 ms after release, with the looper idled, the volume is unchanged, so the repeat
        // stopped when the touch ended.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Real time passes: the volume repeat runs on a thread of its own. */
    private static void pass(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks past the screen's 300 ms guard between its test buttons. */
    private static void click(Button button) throws InterruptedException {
        // 350 ms exceeds the screen's 300 ms guard, so each click counts even right after the last
        // one.
        Thread.sleep(350);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The recorder and the volume repeat run on threads of their own. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 5 s; the condition is checked before the first sleep, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
