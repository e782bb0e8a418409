package com.hbisoft.hbrecorder;

/**
 * Stand-in for HBRecorder's listener (the library is not served here): how a recording goes.
 */
public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);
}
