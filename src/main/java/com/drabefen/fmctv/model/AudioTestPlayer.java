/*
 * Runs a two-part audio check for the microphone energy screen. startMonitoring records microphone
 * level for ten seconds, then playTestAudio plays a test file from storage. startPlayback instead
 * plays a bundled track while a volume monitor runs. Level readings from the recorder and the
 * monitor arrive as Double messages on an EnergyHandler. The handler forwards them to a static
 * VolumeListener together with a static flag, set true by startMonitoring and false by
 * startPlayback, and both are shared by all instances. Phase and progress codes go to a
 * PlaybackCallback, and status ints from the helpers arrive through accept.
 */
package com.drabefen.fmctv.model;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MicEnergyActivity;
import com.drabefen.fmctv.listener.IntCallback;
import com.drabefen.fmctv.util.AudioVolumeMonitor;
import com.drabefen.fmctv.util.DecibelMeter;
import com.drabefen.manager.util.SDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class AudioTestPlayer implements IntCallback {
    private static final String TAG = AudioTestPlayer.class.getSimpleName();

    private final DecibelMeter recorder;
    private final Activity activity;
    private MediaPlayer player;

    private static boolean active;
    private final AudioVolumeMonitor monitor;
    private static VolumeListener volumeListener;

    public AudioTestPlayer(Activity activity) {
        this.activity = activity;
        // The activity must be a MicEnergyActivity; the handler holds it weakly and drops readings
        // once it is gone.
        EnergyHandler handler = new EnergyHandler((MicEnergyActivity)activity);
        this.monitor = new AudioVolumeMonitor(handler, this);
        this.recorder = new DecibelMeter(handler, this);
        // Ten seconds after startMonitoring starts the timer, onFinish switches to the test audio;
        // ticks are ignored.
        timeoutTimer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                playTestAudio();
            }
        };
    }

    public interface VolumeListener {
        void onEnergy(double db, boolean isPlayTestVoice);
    }

    private static void setActive(boolean active){
        AudioTestPlayer.active = active;
    }

    private static void setVolumeListener(VolumeListener listener){
        volumeListener = listener;
    }

    private static class EnergyHandler extends Handler {
        private final WeakReference<MicEnergyActivity> activityRef;
        EnergyHandler(MicEnergyActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MicEnergyActivity activity = activityRef.get();
            if(activity != null){
                // msg.obj must be a Double; it is unboxed here.
                double db = (double)msg.obj;
                if(volumeListener != null){
                    volumeListener.onEnergy(db, active);
                }
            }
        }
    }

    CountDownTimer timeoutTimer;
    private PlaybackCallback callback;

    public interface PlaybackCallback{
        void onProgressChanged(int progress);

        void onPhaseChanged(int phase);

        void onStatusChanged(int status);
    }

    public void startMonitoring(VolumeListener volumeListener){
        setVolumeListener(volumeListener);
        setActive(true);
        recorder.start();

        // A player left from an earlier run is released before a new monitoring phase starts.
        if(player != null){
            player.reset();
            player.release();
            player = null;
        }
        // Phase codes sent by this class: 1 here, 3 when the test file starts, 2 when it ends or
        // is paused, and 4 when setting it up throws.
        if(callback != null){
            callback.onPhaseChanged(1);
        }
        timeoutTimer.start();
    }

    public void playTestAudio(){
        // Cancelling lets this method be called before the ten seconds end without the timer
        // calling it a second time.
        if(timeoutTimer != null){
            timeoutTimer.cancel();
        }
        // The listener is cleared before the recorder stops, so later readings go nowhere; the
        // calling thread then blocks for 500 ms.
        setVolumeListener(null);
        recorder.stop();
        try {
            Thread.sleep(500L);
            player = new MediaPlayer();
            File file = new File(SDUtils.FSMEETING_AUDIO_TEST + "test.mp3");
            // If the test file is missing, nothing plays and no phase is reported.
            if (file.exists()) {
                // The stream is closed as soon as setDataSource returns.
                try (FileInputStream fis = new FileInputStream(file)) {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(fis.getFD());
                }
                player.prepareAsync();
                player.setOnPreparedListener(this::onPrepared);
                player.setOnCompletionListener(this::onTestCompleted);
                player.setLooping(false);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            if (callback != null) {
                callback.onPhaseChanged(4);
            }
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        player.start();
        if (callback != null) {
            callback.onPhaseChanged(3);
        }
    }

    private void onTestCompleted(MediaPlayer mediaPlayer) {
        if (callback != null) {
            callback.onPhaseChanged(2);
        }
    }

    public void pausePlayback() {
        // Needs a callback set beforehand, and reports phase 2 even if nothing is playing.
        callback.onPhaseChanged(2);
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stopPlayback() {
        // Reports progress 17 first, whether or not a player exists; a callback must be set.
        callback.onProgressChanged(17);
        try {
            if (player != null) {
                setVolumeListener(null);
                player.setOnCompletionListener(null);
                player.stop();
                player.release();
                player = null;

                // The monitor is stopped only when a player existed.
                monitor.stop();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }


    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(int status){
        // The monitor and the recorder were given this object as their IntCallback, so their
        // status values pass straight to the callback, which must be set.
        callback.onStatusChanged(status);
    }

    public void startPlayback(VolumeListener volumeListener) {
        setVolumeListener(volumeListener);
        // Readings in this mode reach the listener with isPlayTestVoice false.
        setActive(false);

        if (player != null) {
            player.reset();
            player.release();
        }

        try {
            // MediaPlayer.create returns null on failure, so the next call throws and the catch
            // reports progress 17; success reports 16.
            player = MediaPlayer.create(activity, R.raw.loopymusic);
            player.setOnCompletionListener(this::onPlaybackFinished);
            player.start();
            monitor.start();
            player.setLooping(false);
            if (callback != null) {
                callback.onProgressChanged(16);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onProgressChanged(17);
            }
        }
    }



    /**
     * When the bundled track ends, playback is torn down and progress 17 is reported.
     */
    private void onPlaybackFinished(MediaPlayer mp) {
        stopPlayback();
    }
}
