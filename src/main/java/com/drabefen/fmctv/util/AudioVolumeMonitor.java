package com.drabefen.fmctv.util;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Message;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.listener.IntCallback;

/**
 * Output level meter for the speaker test: measures the peak/RMS of the output mix (Visualizer
 * on session 0) every 100 ms while started and posts it to the handler as a Double in dB (0 to
 * 96, from the RMS in millibels). Where the output can't be measured it posts nothing; the
 * status callback (the microphone's) is not told.
 */
public class AudioVolumeMonitor {
    private static final String TAG = "AudioVolumeMonitor";
    private static final long INTERVAL_MS = 100;

    private final Handler handler;
    private Visualizer visualizer;
    private final Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();

    private final Runnable measure = new Runnable() {
        @Override
        public void run() {
            if (visualizer == null) {
                return;
            }
            if (visualizer.getMeasurementPeakRms(measurement) == Visualizer.SUCCESS) {
                Message msg = handler.obtainMessage();
                msg.obj = Math.max(0d, 96 + measurement.mRms / 100d);
                handler.sendMessage(msg);
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public AudioVolumeMonitor(Handler handler, IntCallback status) {
        this.handler = handler;
    }

    public void start() {
        stop();
        try {
            visualizer = new Visualizer(0);
            visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "output level not available: " + e);
            release();
            return;
        }
        handler.post(measure);
    }

    public void stop() {
        handler.removeCallbacks(measure);
        release();
    }

    private void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
