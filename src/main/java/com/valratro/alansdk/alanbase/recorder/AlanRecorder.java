/*
 * Runs microphone capture on one background thread. startRecording starts a thread that runs
 * record(), which opens a mono 16-bit AudioRecord at AudioConfig.SAMPLE_RATE, reads 20 ms frames
 * and passes each one to the native sendFrame. samplesToSkip lets leading audio be dropped. The
 * volatile recording flag links the caller's thread to the capture loop, and samplesToSkip is read
 * and written only under this object's monitor. stopRecording clears the flag, detaches the thread
 * and then waits on it.
 */
package com.valratro.alansdk.alanbase.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.logging.AlanLogger;

/**
 * Captures the microphone on its own thread and hands each frame to the native engine.
 */
public class AlanRecorder {
    private static final int FRAME_MILLIS = 20;

    private Thread thread;
    private volatile boolean recording;
    /**
     * Samples still to drop before frames go to the engine again.
     */
    private int samplesToSkip;

    public synchronized void startRecording() {
        // A second start while capture runs is ignored, so at most one capture thread exists.
        if (recording) {
            return;
        }
        recording = true;
        // Every start drops its first SKIP_MILLIS_ON_START of audio, set before the thread reads
        // any frame.
        skipMillis(AudioConfig.SKIP_MILLIS_ON_START);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AlanRecorder");
        thread.start();
    }

    public void stopRecording() {
        Thread running;
        synchronized (this) {
            recording = false;
            running = thread;
            thread = null;
        }
        // The wait happens outside the lock, because the capture loop takes this monitor once per
        // frame and must be able to finish that frame.
        Utils.awaitEnd(running);
    }

    /**
     * Drops the next millis of captured audio, e.g. the sound of the button's own click.
     */
    public synchronized void skipMillis(int millis) {
        // The product is taken as a long so a large millis cannot overflow int. At 16000 Hz, 250
        // ms gives 4000 samples. The count replaces any remainder rather than adding to it.
        samplesToSkip = (int) ((long) millis * AudioConfig.SAMPLE_RATE / 1000);
    }

    private void record() {
        int sampleRate = AudioConfig.SAMPLE_RATE;
        // This is 20 ms of samples; at 16000 Hz it is 320.
        int frameSize = sampleRate * FRAME_MILLIS / 1000;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer size is in bytes, and frameSize * 2 is one frame of 16-bit samples, so the
        // buffer holds at least one whole frame.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, frameSize * 2));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            AlanLogger.e("Cannot open the microphone");
            audioRecord.release();
            // Clearing the flag lets a later startRecording try to open the microphone again.
            recording = false;
            return;
        }
        AlanLogger.d("Recording started at " + sampleRate + " Hz");
        short[] frame = new short[frameSize];
        audioRecord.startRecording();
        try {
            while (recording) {
                int read = audioRecord.read(frame, 0, frameSize);
                // Zero, and the negative error codes of read, carry no audio, so the loop simply
                // reads again.
                if (read <= 0) {
                    continue;
                }
                int skip;
                synchronized (this) {
                    // With 500 samples left and 320 read, all 320 are dropped and 180 remain. The
                    // next frame drops 180 and sends 140 samples from offset 180.
                    skip = Math.min(samplesToSkip, read);
                    samplesToSkip -= skip;
                }
                if (skip < read) {
                    sendFrame(frame, skip, read - skip);
                }
            }
        } finally {
            // Stopping and releasing happen in finally, so the microphone is freed even if
            // sendFrame throws.
            audioRecord.stop();
            audioRecord.release();
            AlanLogger.d("Recording stopped");
        }
    }

    private native void sendFrame(short[] samples, int offset, int count);
}
