/*
 * Runs a speaker playback test and a microphone test with volume controls, acting as the
 * AudioContract.AudioView for an AudioSettingsPresenter built over an AudioTestPlayer. Button
 * clicks ask the presenter to start or stop a test. The presenter reports back through the
 * progress setters, setTipByState and setMicTextByState, which relabel the buttons and set the two
 * running flags. While either flag is set, back presses are ignored, and starting a test also
 * disables the other test's button and swipe-back; onStop stops whichever tests are flagged.
 * Holding the plus or minus image repeats a volume step every 100 ms, and volume-change broadcasts
 * resync the seek bar and the low-volume warning.
 */
package com.drabefen.fmctv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.contract.AudioContract;
import com.drabefen.fmctv.presenter.AudioSettingsPresenter;
import com.drabefen.fmctv.presenter.BluetoothHeadsetConnectionManager;
import com.drabefen.fmctv.model.AudioTestPlayer;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MicEnergyActivity extends BaseActivity implements View.OnClickListener, AudioContract.AudioView {
    /**
     * The action string of the platform's volume-changed broadcast, matched by the receiver
     * registered in registerReceiver.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    Button audioTestPlayBtn;
    SeekBar audioTestVolumeSeek;
    TextView audioTestPlayTipTextView;
    ProgressBar audioTestPlaySeekPb;
    Button audioTestMicBtn;
    ProgressBar audioTestMicProgressBtn;
    TextView audioTestMicTextView;
    TextView audioTestMicTipTextView;

    ImageView volumeAddView;
    ImageView volumeReduceView;
    /**
     * Set true only by setTipByState for state 16 and cleared by setMicEnable(true). A play click
     * only asks the presenter to start, so the flag stays false until the presenter calls back.
     */
    private boolean isStartLoundSpeakerTest = false;
    /**
     * Set true by setTipByState for states 1 and 3, and cleared by setPlayEnable(true).
     */
    private boolean isStartMicTest = false;
    private AudioSettingsPresenter audioSettingsPresent;
    VolumeBroadcastReceiver volumeBroadcastReceiver;
    private BluetoothHeadsetConnectionManager bluetoothHeadsetConnectionManager;
    /**
     * Last state passed to setTipByState, with 17 as the idle speaker state.
     */
    private int tipState = 17;

    private ScheduledExecutorService scheduledExecutorService;

    private static final String TAG = MicEnergyActivity.class.getSimpleName();

    /**
     * The time of the last accepted click on either test button. Both buttons share it, so with
     * limitTime 300, a play click at 1000 ms turns a mic click at 1200 ms into a no-op.
     */
    private long lastClick = 0;
    private long limitTime = 300;
    /**
     * Built during activity construction on the main thread, so the volume steps posted from the
     * executor's worker thread run on that thread and can touch the seek bar. msg.what carries the
     * id of the image that was pressed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case R.id.iv_volume_add:
                    audioSettingsPresent.increaseVolume(audioTestVolumeSeek);
                    break;

                case R.id.iv_volume_reduce:
                    audioSettingsPresent.decreaseVolume(audioTestVolumeSeek);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mic_engrgy);
        initViews();
        initValues();
        initListeners();
    }

    protected void initViews() {
        audioTestVolumeSeek = (SeekBar) findViewById(R.id.audio_test_volume_seek);
        audioTestPlayTipTextView = (TextView) findViewById(R.id.audio_test_play_tip_tv);
        audioTestPlayBtn = (Button) findViewById(R.id.audio_test_play_btn);
        audioTestPlaySeekPb = (ProgressBar) findViewById(R.id.audio_test_play_seek_pb);
        audioTestMicBtn = (Button) findViewById(R.id.audio_test_mic_btn);
        audioTestMicProgressBtn = (ProgressBar) findViewById(R.id.audio_test_mic_progress_btn);
        audioTestMicTipTextView = (TextView) findViewById(R.id.audio_test_mic_tip_tv);

        audioTestMicTextView = (TextView) findViewById(R.id.tv_mic);

        volumeAddView = (ImageView) findViewById(R.id.iv_volume_add);
        volumeReduceView = (ImageView) findViewById(R.id.iv_volume_reduce);
    }

    protected void initValues() {

        audioSettingsPresent = new AudioSettingsPresenter(MicEnergyActivity.this, new AudioTestPlayer(this), this);
        // A volume below half is raised to 0.5 before the seek bar is synced.
        if (audioSettingsPresent.getVolume() < 0.5f) {
            audioSettingsPresent.setVolume(0.5f);
        }
        // The volume is a fraction, scaled to the seek bar's range and truncated by the cast. With
        // a volume of 0.5 and a max of 100 the progress is 50; 0.337 gives 33.
        int curSystemVolume = (int) (audioSettingsPresent.getVolume() * (audioTestVolumeSeek.getMax()));
        audioTestVolumeSeek.setProgress(curSystemVolume);

        //注册音量变化广播监听器
        registerReceiver();

        //判断是否支持蓝牙连接
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Made only on devices with Bluetooth LE and left null elsewhere, which is why
            // onDestroy checks it before calling release.
            bluetoothHeadsetConnectionManager = new BluetoothHeadsetConnectionManager(this);
        }

    }

    protected void initListeners() {
        audioTestPlayBtn.setOnClickListener(this);
        audioTestMicBtn.setOnClickListener(this);

        // A press starts the repeating volume steps, and a release or cancel stops them. Returning
        // true claims the whole gesture, so the later UP or CANCEL event also reaches this
        // listener.
        volumeAddView.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateAddOrSubtract(v.getId());
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopAddOrSubtract();
            }
            return true;
        });

        volumeReduceView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateAddOrSubtract(v.getId());
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopAddOrSubtract();
            }

            return true;
        });

        // The seek bar only displays the volume; the user changes it through the plus and minus
        // images.
        audioTestVolumeSeek.setEnabled(false);
    }

    private void setMicEnable(boolean enable) {
        // The mic button and swipe-back are toggled together, so starting a speaker test blocks
        // both the mic test and swiping the screen away.
        setSwipeBackEnable(enable);
        audioTestMicBtn.setEnabled(enable);
        audioTestMicBtn.setClickable(enable);
        if (enable) {
            // Re-enabling the mic is how a speaker test ends on this side, so the speaker flag is
            // cleared here and not only by a state callback.
            isStartLoundSpeakerTest = false;
        }
    }

    private void setPlayEnable(boolean enable) {
        audioTestPlayBtn.setClickable(enable);
        audioTestPlayBtn.setEnabled(enable);
        if (enable) {
            isStartMicTest = false;
        }
        setSwipeBackEnable(enable);
    }

    private void stopAddOrSubtract() {
        if (scheduledExecutorService != null) {
            // shutdownNow interrupts the repeating task and the reference is dropped, so the next
            // press builds a fresh executor. The null check makes a second call harmless.
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
    }

    private void updateAddOrSubtract(final int messageWhat) {
        // Any executor left from an earlier press is stopped first, so only one repeater runs at a
        // time.
        stopAddOrSubtract();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // With an initial delay of 0, one step is sent at once and then one 100 ms after each
        // previous send; holding for one second sends about 11 steps.
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            Message msg = new Message();
            msg.what = messageWhat;
            handler.sendMessage(msg);
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_test_play_btn:
                dealAudioTestLoundSpeakerButtonClick();
                break;
            case R.id.audio_test_mic_btn:
                dealAudioTestMicButtonClick();
                break;
        }
    }

    private void dealAudioTestLoundSpeakerButtonClick() {
        // Clicks within limitTime of the last accepted click on either button are dropped.
        if (System.currentTimeMillis() - lastClick < limitTime) {
            return;
        }
        lastClick = System.currentTimeMillis();
        // Chooses start or stop from the flag set by the presenter's callback. Stopping re-enables
        // the mic button and clears the progress bar directly.
        if (!isStartLoundSpeakerTest) {//播放
            setMicEnable(false);
            audioSettingsPresent.startSpeakerTest();
        } else {
            setMicEnable(true);
            audioSettingsPresent.stopSpeakerTest();
            setLoundSpeakerProgress(0);
        }
    }

    private void dealAudioTestMicButtonClick() {
        if (System.currentTimeMillis() - lastClick < limitTime) {
            return;
        }
        lastClick = System.currentTimeMillis();
        // Mirrors the speaker handler: starting locks the play button, and stopping re-enables it
        // and clears the mic progress bar.
        if (!isStartMicTest) {//录制
            setPlayEnable(false);
            audioSettingsPresent.startMicTest();
        } else {
            setPlayEnable(true);
            audioSettingsPresent.stopMicTest();
            setMicProgress(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops only the tests whose flags are set; the flags themselves are left unchanged.
        if (isStartMicTest) {
            audioSettingsPresent.stopMicTest();
        }
        if (isStartLoundSpeakerTest) {
            audioSettingsPresent.stopSpeakerTest();
        }
    }

    public void onBackPressed() {
        // While either flag is set, back is ignored, so the user must stop the test first.
        if (isStartMicTest || isStartLoundSpeakerTest) {
            // 正在播放和录制时,禁止挥退出当前界面
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setLoundSpeakerProgress(int speaker) {
        audioTestPlaySeekPb.setProgress(speaker);
    }

    @Override
    public void setMicProgress(int progress) {
        Logger.e(TAG, "setMicProgress");
        audioTestMicProgressBtn.setProgress(progress);
    }

    @Override
    public void setTipByState(int currentState) {
        // Each code relabels its own button and tip: 17 resets the speaker side and re-enables the
        // mic, and 16 marks the speaker test running. Codes 1 and 3 mark the mic test running,
        // with the progress bar shown or hidden. Codes 2 and 4 end the mic test with the default
        // tip or the no-microphone tip. Any other code only updates tipState.
        tipState = currentState;
        switch (currentState) {
            case 17:
                audioTestPlayBtn.setText(R.string.meeting_audio_test_play);
                audioTestPlayTipTextView.setText(R.string.meeting_audio_test_default_tip);
                setLoundSpeakerProgress(0);
                setMicEnable(true);
                break;
            case 16:
                audioTestPlayBtn.setText(R.string.meeting_audio_test_play_stop);
                audioTestPlayTipTextView.setText(R.string.meeting_audio_test_playing_tip);
                isStartLoundSpeakerTest = true;
                setSwipeBackEnable(false);
                break;
            case 1:
                audioTestMicBtn.setText(R.string.meeting_audio_test_mic_stop);
                audioTestMicTipTextView.setText(R.string.meeting_audio_test_mic_stop_tip);
                isStartMicTest = true;
                audioTestMicProgressBtn.setVisibility(View.VISIBLE);
                setSwipeBackEnable(false);
                break;
            case 3:
                setMicProgress(0);
                audioTestMicBtn.setText(R.string.meeting_audio_test_play_stop);
                audioTestMicProgressBtn.setVisibility(View.GONE);
                audioTestMicTipTextView.setText(R.string.meeting_audio_test_mic_play_tip);
                isStartMicTest = true;
                setSwipeBackEnable(false);
                break;
            case 4:
                setMicProgress(0);
                audioTestMicBtn.setText(R.string.meeting_audio_test_mic);
                audioTestMicTipTextView.setText(R.string.sys_microphone_no);
                setPlayEnable(true);
                break;
            case 2:
                audioTestMicBtn.setText(R.string.meeting_audio_test_mic);
                setMicProgress(0);
                audioTestMicProgressBtn.setVisibility(View.VISIBLE);
                audioTestMicTipTextView.setText(R.string.meeting_audio_test_mic_default_tip);
                setPlayEnable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the executor here means no new volume steps are queued after destroy.
        // unregisterReceiver below pairs with the registerReceiver call in initValues.
        stopAddOrSubtract();
        if (bluetoothHeadsetConnectionManager != null) {
            bluetoothHeadsetConnectionManager.release();
        }
        unregisterReceiver(volumeBroadcastReceiver);
    }

    public void registerReceiver() {
        volumeBroadcastReceiver = new VolumeBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        registerReceiver(volumeBroadcastReceiver, filter);
    }

    @Override
    public void setMicTextByState(int volume) {
        // A value of 1 enables the mic button with the normal tip colour. Any other value
        // re-enables play, then disables the mic, and shows the no-microphone tip in the warning
        // colour. setMicEnable runs last, so swipe-back ends disabled even though setPlayEnable
        // had just enabled it.
        if (volume == 1) {
            audioTestMicBtn.setEnabled(true);
            audioTestMicTipTextView.setTextColor(getResources().getColor(R.color.textcolor_6385a9));
        } else {
            setPlayEnable(true);
            setMicEnable(false);
            audioTestMicBtn.setText(R.string.meeting_audio_test_mic);
            audioTestMicTipTextView.setText(R.string.sys_microphone_no);
            audioTestMicTipTextView.setTextColor(getResources().getColor(R.color.textcolor_e06630));
        }
    }

    //传入系统音量
    public void setAudioTestVolumeSeekValue() {
        int curSystemVolume = (int) (audioSettingsPresent.getVolume() * (audioTestVolumeSeek.getMax()));
        audioTestVolumeSeek.setProgress(curSystemVolume);
    }

    private class VolumeBroadcastReceiver extends BroadcastReceiver {

        /**
         * A weak reference, so the registered receiver does not keep the activity alive; the outer
         * get() check in onReceive guards the whole body.
         */
        private WeakReference<MicEnergyActivity> volumeChangeObserver;

        public VolumeBroadcastReceiver(MicEnergyActivity volumeChangeObserver) {
            this.volumeChangeObserver = new WeakReference<>(volumeChangeObserver);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (volumeChangeObserver.get() != null) {
                // Below a volume of 0.2, the play tip becomes the too-low warning. For example,
                // 0.15 shows the warning, while 0.25 restores the tip that matches the speaker
                // flag.
                if (volumeChangeObserver.get().audioSettingsPresent.getVolume() < 0.2f) {
                    volumeChangeObserver.get().audioTestPlayTipTextView
                            .setText(R.string.meeting_audio_test_audio_too_low);
                } else {
                    // Only the play tip was replaced by the warning, so only it is restored; replaying
                    // the last state would also redo that state's changes to the mic test.
                    MicEnergyActivity activity = volumeChangeObserver.get();
                    activity.audioTestPlayTipTextView.setText(activity.isStartLoundSpeakerTest
                            ? R.string.meeting_audio_test_playing_tip
                            : R.string.meeting_audio_test_default_tip);
                }

                // Only the volume-changed action resyncs the seek bar, whereas the tip check above
                // runs for any intent delivered to the receiver.
                if (VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
                    if (volumeChangeObserver != null) {
                        volumeChangeObserver.get().setAudioTestVolumeSeekValue();
                    }
                }
            }
        }
    }
}
