/*
 * Keeps a process-wide sample rate that defaults to 44100 Hz. determineSupportedSampleRate
 * replaces it with the output sample rate the device reports.
 */
package com.valratro.alansdk.alanbase;

import android.content.Context;
import android.media.AudioManager;

import com.valratro.alansdk.logging.AlanLogger;

public class AudioConfig {
    public static int SAMPLE_RATE = 44100;
    public static final int SKIP_MILLIS_ON_START = 430;

    public static void determineSupportedSampleRate(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String sampleRateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBufferString = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        AlanLogger.d("Buffer Size and sample rate\nSize :"+framesPerBufferString+" & Rate: "+ sampleRateString);
        try {
            // If the property is missing or not numeric, parseInt throws and the 44100 default is
            // restored. The frames-per-buffer value is only logged.
            SAMPLE_RATE = Integer.parseInt(sampleRateString);
        } catch (NumberFormatException e) {
            AlanLogger.e(e);
            SAMPLE_RATE = 44100;
        }
    }
}
