/*
 * A stub screen recorder that stores its settings and calls HBRecorderOnStart only when resultCode
 * is RESULT_OK and data is non-null. On stop it draws the activity's window once and writes it as
 * a PNG to outputUri, or to the .mp4-named file path. Unlike the library, which records video, it
 * captures no motion or audio, and hdVideo, audioEnabled, videoEncoder and pause are only stored.
 */
package com.hbisoft.hbrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for HBRecorder, which records the screen (a device function; the library is not served
 * here). It keeps the settings it is given, starts only when the user allowed the capture, and on
 * stop writes what the activity's window shows, as one PNG frame, to the output uri or file.
 */
public class HBRecorder {
    public static final int SECURITY_EXCEPTION = 2;
    public static final int SETTINGS_ERROR = 38;

    private final Context context;
    private final HBRecorderListener listener;
    private boolean hdVideo;
    private boolean audioEnabled;
    private String videoEncoder;
    private String fileName;
    private String outputPath;
    private Uri outputUri;
    private String filePath;
    private Activity activity;
    private boolean paused;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void recordHDVideo(boolean hdVideo) {
        this.hdVideo = hdVideo;
    }

    public void isAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setVideoEncoder(String videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public boolean wasUriSet() {
        return outputUri != null;
    }

    public String getFilePath() {
        return filePath;
    }

    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.HBRecorderOnError(SECURITY_EXCEPTION, "Screen capture was not allowed");
            return;
        }
        if (outputUri == null) {
            File movies = outputPath != null ? new File(outputPath) : context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            String name = fileName != null ? fileName : "recording_" + System.currentTimeMillis();
            filePath = new File(movies, name + ".mp4").getAbsolutePath();
        }
        this.activity = activity;
        paused = false;
        listener.HBRecorderOnStart();
    }

    public void pauseScreenRecording() {
        paused = true;
    }

    public void resumeScreenRecording() {
        paused = false;
    }

    public void stopScreenRecording() {
        if (activity == null) {
            return;
        }
        View window = activity.getWindow().getDecorView();
        activity = null;
        Bitmap frame = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        try (OutputStream output = outputUri != null
                ? context.getContentResolver().openOutputStream(outputUri)
                : new FileOutputStream(filePath)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            listener.HBRecorderOnError(SETTINGS_ERROR, e.getMessage());
            return;
        }
        listener.HBRecorderOnComplete();
    }
}
