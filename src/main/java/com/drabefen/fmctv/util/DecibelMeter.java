/*
 * A worker thread captures from the microphone while the volatile running flag is set. It writes
 * each buffer as little-endian PCM after a 44-byte placeholder and posts the buffer's level in dB.
 * When the loop ends normally, writeWavHeader fills the placeholder with the final sizes. start()
 * and stop() are synchronized against each other; stop() clears the flag, and the loop sees it
 * after its current read. Whether the loop ends normally or by failure, finally releases the
 * recorder, closes the file and clears running, so start() can be called again.
 */
package com.drabefen.fmctv.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.listener.IntCallback;
import com.drabefen.manager.util.SDUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Microphone level meter and recorder for the mic test. start() records from the microphone on a
 * thread of its own into SDUtils.FSMEETING_AUDIO_TEST + "test.mp3" (16 kHz mono PCM in a WAV
 * container; the player reads the container from the content) and posts each buffer's level to
 * the handler as a Double in dB (0 to about 90). The status callback hears, on the handler's
 * thread, 1 once the microphone delivers sound and 0 when it can't be opened or read.
 * stop() ends the recording and finishes the file before it returns.
 */
public class DecibelMeter {
    private static final String TAG = "DecibelMeter";
    private static final int SAMPLE_RATE = 16000;

    private final Handler handler;
    private final IntCallback status;
    /**
     * volatile so that the worker thread sees the false written by stop() and by its own finally.
     */
    private volatile boolean running;
    private Thread thread;

    public DecibelMeter(Handler handler, IntCallback status) {
        this.handler = handler;
        this.status = status;
    }

    public synchronized void start() {
        // A second start() while a recording runs is ignored rather than opening the microphone
        // twice.
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::record, TAG);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            try {
                // Waits at most 2 s for the loop to finish its current buffer and write the
                // header.
                thread.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void record() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Takes at least 100 ms of audio per buffer: 16000 / 10 samples × 2 bytes = 3200 bytes,
        // unless the platform minimum is larger.
        int size = Math.max(minSize, SAMPLE_RATE / 10 * 2);
        AudioRecord recorder = null;
        RandomAccessFile out = null;
        boolean heard = false;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // A bad AudioRecord configuration shows up in getState rather than as a constructor
            // exception, so it is turned into an exception here.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not initialized");
            }
            File dir = new File(SDUtils.FSMEETING_AUDIO_TEST);
            dir.mkdirs();
            out = new RandomAccessFile(new File(dir, "test.mp3"), "rw");
            // "rw" keeps the old file's bytes, so a longer earlier recording is truncated before
            // the placeholder header is written.
            out.setLength(0);
            out.write(new byte[44]);
            recorder.startRecording();
            short[] samples = new short[size / 2];
            byte[] bytes = new byte[samples.length * 2];
            long dataBytes = 0;
            while (running) {
                int read = recorder.read(samples, 0, samples.length);
                // Negative values are AudioRecord error codes; zero is also treated as a failure
                // so the loop cannot spin without data.
                if (read <= 0) {
                    throw new IOException("microphone read " + read);
                }
                // The status callback gets 1 only once, on the first buffer that arrives.
                if (!heard) {
                    heard = true;
                    handler.post(() -> status.accept(1));
                }
                double sum = 0;
                for (int i = 0; i < read; i++) {
                    // Squares are summed in double because a sum over 1600 samples near 32767²
                    // would overflow an int.
                    sum += samples[i] * (double) samples[i];
                    // Low byte first, then high byte: the little-endian order that WAV PCM
                    // expects.
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
                dataBytes += read * 2;
                double rms = Math.sqrt(sum / read);
                Message msg = handler.obtainMessage();
                // RMS below 1 maps to 0 so that log10 never goes negative or infinite; for
                // example, RMS 1000 gives 20 × 3 = 60 dB, and full scale (32768) gives about 90.3
                // dB.
                msg.obj = rms < 1 ? 0d : 20 * Math.log10(rms);
                handler.sendMessage(msg);
            }
            writeWavHeader(out, dataBytes);
        } catch (Exception e) {
            Logger.warn(TAG, "mic recording failed: " + e);
            // Once sound has been heard, a later failure is only logged and the status callback is
            // not told.
            if (!heard) {
                handler.post(() -> status.accept(0));
            }
        } finally {
            running = false;
            if (recorder != null) {
                try {
                    // stop() throws IllegalStateException when startRecording was never reached.
                    recorder.stop();
                } catch (IllegalStateException ignored) {
                    // never started
                }
                recorder.release();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing left to save
                }
            }
        }
    }

    private static void writeWavHeader(RandomAccessFile out, long dataBytes) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        // The RIFF chunk size is the 36 header bytes after this field plus the data; for example,
        // 10 s gives 320000 data bytes and 320036 here.
        out.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        // The byte rate is 16000 samples × 2 bytes × 1 channel = 32000 bytes per second; a block
        // is 2 bytes, and each sample is 16 bits.
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataBytes));
    }
}
