/*
 * Plays the native engine's speech. startPlaying creates a streaming AudioTrack only once, starts
 * it and starts a thread that pulls frames from readFrame and writes them to the track. When no
 * speech is ready, the thread sleeps for one frame. stopPlaying ends the thread and then pauses
 * and flushes the track, which keeps it for the next start. release also frees the track, so the
 * next startPlaying builds a new one.
 */
package com.valratro.alansdk.alanbase.speaker;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.logging.AlanLogger;

/**
 * Pulls the engine's speech on its own thread and plays it through an AudioTrack.
 */
public class AlanARMSpeaker implements AlanSpeaker {
    private static final int FRAME_MILLIS = 20;

    private AudioTrack track;
    private Thread thread;
    private volatile boolean playing;

    @Override
    public synchronized void startPlaying() {
        if (playing) {
            return;
        }
        if (track == null) {
            int sampleRate = AudioConfig.SAMPLE_RATE;
            int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is in bytes. rate * 20 / 500 is one 20 ms frame of 16-bit mono samples,
            // for example 640 bytes at 16000 Hz.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, sampleRate * FRAME_MILLIS / 500), AudioTrack.MODE_STREAM);
        }
        playing = true;
        track.play();
        // The loop gets its own reference, so it never reads the field that release sets to null
        // under the lock.
        final AudioTrack output = track;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(output);
            }
        }, "AlanSpeaker");
        thread.start();
    }

    @Override
    public void stopPlaying() {
        Thread running;
        synchronized (this) {
            playing = false;
            running = thread;
            thread = null;
        }
        Utils.awaitEnd(running);
        // Pause and flush run only after the playback thread has been awaited, dropping any speech
        // still queued in the track.
        synchronized (this) {
            if (track != null) {
                track.pause();
                track.flush();
            }
        }
    }

    @Override
    public void release() {
        stopPlaying();
        synchronized (this) {
            if (track != null) {
                track.release();
                track = null;
            }
        }
    }

    private void play(AudioTrack output) {
        short[] frame = new short[AudioConfig.SAMPLE_RATE * FRAME_MILLIS / 1000];
        while (playing) {
            // readFrame reports how many samples it filled. Zero or less means the engine has
            // nothing ready.
            int count = readFrame(frame);
            if (count > 0) {
                output.write(frame, 0, count);
            } else {
                try {
                    // Sleeping one frame's length keeps the thread from spinning while the engine
                    // is silent.
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    AlanLogger.w("Speaker interrupted");
                    // An interrupt ends the loop even though playing may still be true.
                    return;
                }
            }
        }
    }

    private native int readFrame(short[] samples);
}
