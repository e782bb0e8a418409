package com.valratro.alansdk.alanbase.speaker;

/**
 * Plays the speech that the native engine produces.
 */
public interface AlanSpeaker {
    void startPlaying();

    void stopPlaying();

    void release();
}
