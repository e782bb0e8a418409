package com.valratro.alansdk.wakeword;

/**
 * Told how a wake-word model download ended; onDownloaded gets the model's source URL.
 */
public interface DownloadListener {
    void onDownloaded(String url);

    void onDownloadFailed();
}
