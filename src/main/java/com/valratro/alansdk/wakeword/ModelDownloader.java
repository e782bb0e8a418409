/*
 * Fetches a wake word model through the system DownloadManager into the app's external
 * Downloads/wakeword folder and reports the outcome to a DownloadListener. download stores the
 * listener and URL, registers broadcast receivers and enqueues the request. onComplete matches the
 * finished download by id, unregisters both receivers and passes the URL back.
 */
package com.valratro.alansdk.wakeword;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.logging.AlanLogger;

public class ModelDownloader {

    private DownloadListener callback;
    private String url;
    /**
     * Holds -1 until a request is enqueued, the same value the completion filter treats as
     * missing.
     */
    private long downloadId = -1L;

    /**
     * Each call replaces the stored callback, URL and download id, so only the latest request's id
     * is matched on completion.
     */
    public void download(Context context, DownloadListener callback, String modelUrl) {
        this.callback = callback;
        this.url = modelUrl;

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Fails before any receiver is registered, so there is nothing to unregister here.
        if (downloadManager == null) {
            if (this.callback != null)
                this.callback.onDownloadFailed();
            return;
        }

        // Both receivers are registered on each call to download, and unregistered once its
        // download completes or fails to start.
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        context.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));


        startDownload(context, downloadManager, modelUrl);
    }

    private void startDownload(Context context, DownloadManager downloadManager, String url) {
        try {
            Uri uri = Uri.parse(url);

            String fileName = Utils.extractFileNameFromUrl(url);

            Utils.getWakeWordModelFile(context, fileName);

            downloadId = downloadManager.enqueue(new DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle("Updating")
                    .setDescription("")
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "wakeword/" + fileName)
            );
        } catch (Exception e) {
            AlanLogger.e("Failed to download model: " + url );
            // The enqueue did not succeed, so no completion broadcast will match. The receivers
            // registered by download are removed here instead.
            context.unregisterReceiver(onComplete);
            context.unregisterReceiver(onNotificationClick);
            if (callback != null)
                callback.onDownloadFailed();
        }

    }

    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // Broadcasts for other downloads share this action and are ignored by id. The
            // receivers stay registered until the matching one arrives.
            if (completedId == -1L || completedId != ModelDownloader.this.downloadId)
                return;
            ctxt.unregisterReceiver(this);
            ctxt.unregisterReceiver(onNotificationClick);
            if (ModelDownloader.this.callback != null)
                ModelDownloader.this.callback.onDownloaded(url);
        }
    };

    private BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
        }
    };
}
