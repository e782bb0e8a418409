/*
 * The SDK's static logger. init chooses the folder under filesDir and closes any open files. d
 * writes only in verbose mode, while i, w, e and event always reach logcat. write appends each
 * line to a file that it opens the first time a level needs one and keeps open in a per-level map
 * until onDestroy. readLogsFromFile returns a level's whole file. All file access holds the class
 * lock.
 */
package com.valratro.alansdk.logging;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's log: every line goes to logcat and, with LOG_2_FILE, to a file per level under
 * filesDir/alan_logs. Events are kept in the EVENTS file, everything else in BASIC.
 */
public class AlanLogger {

    public enum LogLevel {
        BASIC,
        EVENTS
    }

    private static final String TAG = "AlanSDK";
    private static final String LOGS_FOLDER = "alan_logs";

    /**
     * Verbose mode: debug lines are logged only while this is on (see Alan.enableLogging).
     */
    public static boolean SHOULD_LOG = false;
    public static boolean LOG_2_FILE = false;

    private static File logsDir;
    /**
     * The open append writers, at most one per level. They are shared by all callers and touched
     * only under the class lock.
     */
    private static final Map<LogLevel, Writer> writers = new EnumMap<>(LogLevel.class);

    public static synchronized void init(Context context) {
        // Closing first sends later lines to files in the new folder.
        onDestroy();
        logsDir = new File(context.getFilesDir(), LOGS_FOLDER);
    }

    public static void d(String message) {
        if (SHOULD_LOG) {
            Log.d(TAG, message);
            write(LogLevel.BASIC, "D", message);
        }
    }

    public static void i(String message) {
        Log.i(TAG, message);
        write(LogLevel.BASIC, "I", message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
        write(LogLevel.BASIC, "W", message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
        write(LogLevel.BASIC, "E", message);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
        // The file gets the whole stack trace, not only the message.
        write(LogLevel.BASIC, "E", Log.getStackTraceString(throwable));
    }

    public static void event(String message) {
        // Events show in logcat at info level but go to their own file.
        Log.i(TAG, message);
        write(LogLevel.EVENTS, "I", message);
    }

    /**
     * All that was written to the level's file, or an empty string when there is none.
     */
    public static synchronized String readLogsFromFile(LogLevel level) {
        if (logsDir == null) {
            // Before init there is no folder, so the result is empty, just as for a missing file.
            return "";
        }
        File file = logFile(level);
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8, which is the default charset FileWriter uses on
            // Android.
            return output.toString("UTF-8");
        } catch (IOException e) {
            // A read failure goes only to logcat and also gives an empty string.
            Log.e(TAG, "Cannot read " + file, e);
            return "";
        }
    }

    /**
     * Closes the log files; a later line opens them again.
     */
    public static synchronized void onDestroy() {
        for (Writer writer : writers.values()) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close a log file", e);
            }
        }
        writers.clear();
    }

    private static File logFile(LogLevel level) {
        // For example, EVENTS maps to alan_logs/events.log.
        return new File(logsDir, level.name().toLowerCase(Locale.US) + ".log");
    }

    private static synchronized void write(LogLevel level, String priority, String message) {
        // With file logging off, or before init, lines reach logcat only.
        if (!LOG_2_FILE || logsDir == null) {
            return;
        }
        try {
            Writer writer = writers.get(level);
            // The file is opened in append mode, so earlier content survives, and mkdirs creates
            // the folder on first use.
            if (writer == null) {
                logsDir.mkdirs();
                writer = new FileWriter(logFile(level), true);
                writers.put(level, writer);
            }
            // The timestamp uses the device's local time zone and includes milliseconds.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + priority + " " + message + "\n");
            // Each line is flushed at once, so readLogsFromFile sees it and it is kept if the
            // process dies.
            writer.flush();
        } catch (IOException e) {
            // Failures go straight to Log and not through write, so a broken file cannot cause a
            // loop.
            Log.e(TAG, "Cannot write to the log file", e);
        }
    }
}
