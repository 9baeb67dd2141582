package com.drabefen.fmctv.presenter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.drabefen.fmctv.contract.AudioContract;
import com.drabefen.fmctv.model.AudioTestPlayer;

/**
 * Presenter of the audio test screen: runs the speaker test (the bundled loop) and the mic test
 * (record, then play back) on the AudioTestPlayer, hands their states and levels to the view, and
 * sets the music stream's volume.
 */
public class AudioSettingsPresenter implements AudioTestPlayer.PlaybackCallback, AudioTestPlayer.VolumeListener {
    /** Mic test phases reported by the player: 1 recording, 3 playing back, 2 done, 4 failed. */
    private static final int PHASE_RECORDING = 1;
    private static final int PHASE_PLAYING = 3;

    private final AudioManager audioManager;
    private final AudioTestPlayer player;
    private final AudioContract.AudioView view;
    private int micPhase = 0;

    public AudioSettingsPresenter(Activity activity, AudioTestPlayer player, AudioContract.AudioView view) {
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.player = player;
        this.view = view;
        player.setCallback(this);
    }

    /** The music stream's volume, 0 to 1. */
    public float getVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max <= 0 ? 0f : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max;
    }

    public void setVolume(float volume) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max), 0);
    }

    public void increaseVolume(SeekBar seekBar) {
        stepVolume(seekBar, 1);
    }

    public void decreaseVolume(SeekBar seekBar) {
        stepVolume(seekBar, -1);
    }

    private void stepVolume(SeekBar seekBar, int step) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + step;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, index)), 0);
        seekBar.setProgress((int) (getVolume() * seekBar.getMax()));
    }

    public void startSpeakerTest() {
        player.startPlayback(this);
    }

    /** Safe when nothing plays: the view is told the speaker test is idle (17). */
    public void stopSpeakerTest() {
        player.stopPlayback();
    }

    public void startMicTest() {
        player.startMonitoring(this);
    }

    /**
     * While recording, stops it and plays the recording back; while playing back, stops that.
     * Does nothing otherwise.
     */
    public void stopMicTest() {
        if (micPhase == PHASE_RECORDING) {
            player.playTestAudio();
        } else if (micPhase == PHASE_PLAYING) {
            player.pausePlayback();
        }
    }

    @Override
    public void onEnergy(double db, boolean isPlayTestVoice) {
        if (isPlayTestVoice) {
            view.setMicProgress((int) db);
        } else {
            view.setLoundSpeakerProgress((int) db);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        view.setTipByState(progress);
    }

    @Override
    public void onPhaseChanged(int phase) {
        micPhase = phase;
        view.setTipByState(phase);
    }

    @Override
    public void onStatusChanged(int status) {
        view.setMicTextByState(status);
    }
}
