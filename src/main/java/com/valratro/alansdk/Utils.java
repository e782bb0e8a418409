/*
 * Static helpers for the SDK: finding the activity behind a view, taking a file name from a URL or
 * local path, locating wake word model files under app storage, and waiting for a worker thread to
 * end.
 */
package com.valratro.alansdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Misc. util methods
 */
public class Utils {

    /**
     * Traverse context hierarchy to get containing activity from the given view
     */
    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        // Unwraps ContextWrapper layers until an Activity appears. A context that is not a wrapper
        // ends the search, and the method returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public static String extractFileNameFromUrl(String path) {
        if (path == null)
            return "";

        // Local paths under /data/user skip URL parsing. Anything else must parse as a URL, and a
        // malformed one yields an empty name.
        if (!path.startsWith("/data/user")) {
            try {
                // get host name
                URL url = new URL(path);
                String host = url.getHost();

                //truncated version of URL
                if (host.length() > 0 && path.endsWith(host))
                    return "";
            } catch (MalformedURLException e) {
                return "";
            }
        }

        int startPosition = path.lastIndexOf('/') + 1;
        int endPosition = path.length();

        int endQMIdx = path.lastIndexOf('?');
        int endHashIdx = path.lastIndexOf('#');
        if (endQMIdx != -1)
            endPosition = endQMIdx;
        if (endHashIdx != -1)
            endPosition = Math.min(endPosition, endHashIdx);

        return path.substring(startPosition, endPosition);
    }

    public static File getWakeWordModelFile(Context context, String wakeWordModelPath) {
        return new File(context.getFilesDir() + "/wakeword/" + wakeWordModelPath);
    }

    /**
     * Waits until a worker thread has ended; the worker itself does not wait for itself.
     */
    public static void awaitEnd(Thread worker) {
        if (worker == null || worker == Thread.currentThread()) {
            return;
        }
        try {
            worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption, even though
            // the worker may still be running.
            Thread.currentThread().interrupt();
        }
    }
}
