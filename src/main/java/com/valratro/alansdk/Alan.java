/*
 * Provides a process-wide voice assistant client that wraps a native engine through JNI, owns the
 * microphone recorder and the speaker, and relays the engine's connection, dialog and event
 * reports to registered callbacks on the main thread. A connection must be started with
 * initWithConfig, or restart to reuse the last settings, before activate, script calls or visual
 * state updates have any effect. The native side reports integer connection and dialog codes,
 * which are folded into a single public AlanState. Options the server pushes are saved to
 * preferences and may trigger a restart, a wake word model download, or a start or stop of a
 * background notification service. Script and play calls all pass through one guarded path that
 * runs the native call 30 ms later on the main looper.
 */
package com.valratro.alansdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.DialogState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.alanbase.recorder.AlanRecorder;
import com.valratro.alansdk.alanbase.speaker.AlanARMSpeaker;
import com.valratro.alansdk.alanbase.speaker.AlanSpeaker;
import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventDialogId;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.valratro.alansdk.qr.QRScanActivity;
import com.valratro.alansdk.screenshot.ScreenShooter;
import com.valratro.alansdk.screenshot.ScreenshotAddon;
import com.valratro.alansdk.screenshot.UploadThread;
import com.valratro.alansdk.wakeword.DownloadListener;
import com.valratro.alansdk.wakeword.FileUtils;
import com.valratro.alansdk.wakeword.ModelDownloader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Alan implements AlanSDK {
    private static final String PROD_ENDPOINT = "wss://studio.alan.app";
    private static final String STAGE_ENDPOINT = "wss://studio.alan-stage.app";

    static {
        // Loaded in the static initializer so the library is in place before any native method in
        // this class can run.
        System.loadLibrary("native-lib");
    }

    /**
     * Appended after "android:" to the platform name sent at init; an empty or null value leaves
     * the plain name.
     */
    public static String PLATFORM_SUFFIX = "";
    /**
     * Appended after ":" to the SDK version string sent at init when non-empty.
     */
    public static String PLATFORM_VERSION_SUFFIX = "";
    public static boolean QR_EVENT_BUS_ENABLED = false;
    private static int REQUEST_CODE_QR = 65056;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile Alan INSTANCE;
    /**
     * Static and weakly held, so registrations outlive a restart while listeners that are garbage
     * collected are skipped on dispatch; their stale entries stay in the set until clearCallbacks.
     */
    private static Set<WeakReference<AlanCallback>> callbacks = new LinkedHashSet<>();

    /**
     * These static values remember the last connection settings so restart, which passes a null
     * config, can reconnect with the same server, project, dialog and auth data.
     */
    private static String lastUsedServer;
    private static String lastUsedProject;
    private static String lastUsedDialog;
    private static String lastUsedAuth;
    /**
     * Filled from preferences or the bundled model at init and replaced when a new model finishes
     * downloading.
     */
    private static String modelPath;

    private boolean isWakeWordEnabled;
    private final String server = PROD_ENDPOINT;

    private AlanSpeaker speaker;
    private AlanRecorder recorder = new AlanRecorder();

    private boolean isInited = false;
    /**
     * The raw dialog state from the engine; toggle and the screenshot upload check read it, while
     * callbacks receive alanState.
     */
    private DialogState state = DialogState.IDLE;
    private ConnectionState connectionState = ConnectionState.IDLE;

    ScreenShooter screenShooter = new ScreenShooter();
    /**
     * Every callback dispatch and every delayed script call is posted here, so listeners always
     * run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isRecordingBlocked = false;

    private Context context;

    private AlanPrefs prefs;
    public AlanState alanState;
    /**
     * These flags make the buttonReady and playAllowed client events go out at most once per init;
     * initWithConfig clears both.
     */
    private boolean hasButtonReadyEvent;
    private boolean hasPlayAllowedEvent;

    private Alan(Context context) {
        this.context = context;
        AlanLogger.init(context);
        this.prefs = new AlanPrefs(context);

        // The sample rate is settled here because initWithConfig later passes
        // AudioConfig.SAMPLE_RATE to the native engine.
        AudioConfig.determineSupportedSampleRate(context);
        speaker = new AlanARMSpeaker();
        // Starts as CONNECTING until the engine reports a connection state.
        alanState = AlanState.CONNECTING;
    }

    private boolean isArm32(Context context) {
        String arch = System.getProperty("os.arch");
        String abilist = System.getProperty("ro.product.cpu.abilist");
        boolean isArm64 = false;
        if (abilist != null) {
            isArm64 = abilist.contains("64");
        }

        AlanLogger.d("Arch is: " + arch);
        AlanLogger.d("Abilist is: " + abilist);
        return arch == null || arch.contains("armeabi") && !isArm64;
    }

    /**
     * Only the context given on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static Alan getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (Alan.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Alan(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Sets isInited to false first, so guarded methods stop acting while the speaker, recorder and
     * native engine are shut down.
     */
    public void stop() {
        AlanLogger.i("Stopping Alan");
        isInited = false;
        context.stopService(new Intent(context.getApplicationContext(), AlanNotificationService.class));
        deactivate();
        speaker.release();
        stopRecording();
        stopNative();
    }

    @Deprecated
    public void record() {
        // A recording block set through blockRecording wins over every internal request to start
        // the microphone.
        if (!isRecordingBlocked) {
            recorder.startRecording();
        }
    }

    public void stopRecording() {
        recorder.stopRecording();
    }

    public void blockRecording(boolean block) {
        this.isRecordingBlocked = block;
        if (block) {
            stopRecording();
        }
    }

    @Deprecated
    public void speak() {
        speaker.startPlaying();
    }

    private void stopPlaying() {
        speaker.stopPlaying();
    }

    /**
     * Applies server options by comparing each Android setting with its stored preference, saving
     * changes, and deciding whether the connection must restart or only the background service
     * needs updating.
     */
    private void handleOptions(EventOptions options) {
        boolean needRestart = false;
        boolean needUpdateService = false;

        if (prefs.keepMicrophoneInBackground() != options.getAndroidSettings().keepMicrophoneInBackground) {
            needUpdateService = true;
            prefs.setKeepMicrophoneInBackground(options.getAndroidSettings().keepMicrophoneInBackground);
        }
        if (prefs.wakewordInBackground() != options.getAndroidSettings().wakeWordInBackground) {
            needUpdateService = true;
            prefs.setWakewordInBackground(options.getAndroidSettings().wakeWordInBackground);
        }

        // The two background flags above only request a restart when the wake word setting itself
        // is unchanged; a wake word change decides the restart on its own.
        boolean isWakeWordEnabled = options.getAndroidSettings().isWakeWordEnabled();
        if (prefs.isWakeWordEnabled() != isWakeWordEnabled) {
            prefs.setWakeWordState(options.getAndroidSettings().isWakeWordEnabled());
            this.isWakeWordEnabled = options.getAndroidSettings().isWakeWordEnabled();
            // On Android 7.0 and 7.1 the wake word is forced off in memory and no restart is
            // requested, matching initWithConfig, which never passes a model path on those
            // versions.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ) {
                this.isWakeWordEnabled = false;
            } else {
                needRestart = true;
            }
        } else {
            needRestart = needUpdateService;
        }

        if (prefs.isButtonHidden() != options.getAndroidSettings().isButtonHidden) {
            needRestart = true;
            prefs.setButtonHidden(options.getAndroidSettings().isButtonHidden);
        }

        if (!prefs.getTimeout().equals(options.getAndroidSettings().getTimeout())) {
            needRestart = true;
            prefs.setTimeout(options.getAndroidSettings().getTimeout());
        }

        if (prefs.hideS2TPanel() != options.getAndroidSettings().shouldHideS2TPanel()) {
            needRestart = true;
            prefs.setHideS2TPanel(options.getAndroidSettings().shouldHideS2TPanel());
        }

        if (prefs.isScreenshotsEnabled() != options.getAndroidSettings().isScreenShotsEnabled()) {
            needRestart = true;
            prefs.setScreenshotsEnabled(options.getAndroidSettings().isScreenShotsEnabled());
        }

        // The model file name from the stored URL is compared case-insensitively with the name the
        // server announces; on a mismatch the new model is downloaded and, on success, the
        // connection restarts with it, independent of needRestart below.
        String modelFileName = Utils.extractFileNameFromUrl(prefs.getWakeWordModelUrl());
        if (!modelFileName.equalsIgnoreCase(options.getWakeWordModelName())) {
            new ModelDownloader().download(
                context,
                    new DownloadListener() {
                        @Override
                        public void onDownloaded(String url) {
                            prefs.setWakeWordModelUrl(url);
                            File finalFile = Utils.getWakeWordModelFile(context, Utils.extractFileNameFromUrl(url));
                            modelPath = finalFile.getAbsolutePath();
                            restart();
                        }

                        @Override
                        public void onDownloadFailed() {
                            AlanLogger.e("Failed to download new model");
                        }
                    },
                    options.wakeWordPath);
        }

        // With no restart, the notification service is started when wake word in background is on
        // and stopped otherwise; Android 8.0 and later require startForegroundService for this.
        if (needRestart) {
            AlanLogger.i("Options are changed: need restart");
            this.restart();
        } else if (prefs.wakewordInBackground()) {
            AlanLogger.i("Alan Notification service: starting service");

            ComponentName service;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service = context.getApplicationContext().startForegroundService(new Intent(context.getApplicationContext(), AlanNotificationService.class));
            } else {
                service = context.getApplicationContext().startService(new Intent(context.getApplicationContext(), AlanNotificationService.class));
            }
            if (service != null) {
                AlanLogger.d("Alan Notification service: started with name: " + service.flattenToShortString());
            } else {
                AlanLogger.w("Alan Notification service: did not started");
            }
        } else {
            AlanLogger.i("Alan Notification service: stopping service");
            context.stopService(new Intent(context.getApplicationContext(), AlanNotificationService.class));
        }
    }

    /**
     * Does nothing but log when screenshots are disabled in the preferences; a null path from the
     * shooter means the capture failed.
     */
    public void takeScreenshot(Activity activity, String activityName) {
        if (prefs.isScreenshotsEnabled()) {
            AlanLogger.i("Taking screenshot");

            String screenshotPath = screenShooter.shot(activity, activityName);
            if (screenshotPath != null) {
                AlanLogger.i("Saved new screenshot: " + screenshotPath);
            } else {
                AlanLogger.e("Cannot take screenshot");
            }
        } else {
            AlanLogger.w("Screenshots are disabled!");
        }
    }

    public boolean isHintPanelHidden() {
        return prefs.hideS2TPanel();
    }

    public boolean isButtonHidden() {
        return prefs.isButtonHidden();
    }

    public boolean isPopupEnabled() {
        return prefs.isPopupEnabled();
    }

    public void setButtonSize(int size) {
        prefs.setButtonSize(size);
    }

    public int getButtonSize() {
        return prefs.getButtonSize();
    }

    public Map<String, String> getCustomLogos() {
        return prefs.getCustomLogos();
    }

    public void setCustomLogos(Map<String, String> customLogos) {
        prefs.setCustomLogos(customLogos);
    }

    /**
     * With the wake word on, the microphone and speaker start as soon as the connection comes up,
     * so the wake word can be heard without pressing the button.
     */
    private void handleConnectionState(ConnectionState state) {
        if (state == ConnectionState.CONNECTED && isWakeWordEnabled) {
            this.record();
            this.speak();
        }
    }

    /**
     * Restarts recording whenever a dialog ends, so wake word listening resumes.
     */
    private void handleDialogState(DialogState newDialogState) {
        if (newDialogState == DialogState.IDLE && isWakeWordEnabled) {
            this.record();
        }
    }

    /**
     * Uses the static lastUsedServer, so uploads go to the server of the latest connection.
     */
    private void uploadPendingScreenshots() {
        new UploadThread(context, lastUsedServer).start();
    }

    /**
     * Passing null makes initWithConfig reuse the static lastUsed values; it returns false if no
     * project id was ever set.
     */
    public boolean restart() {
        return initWithConfig(null);
    }

    private native void stopNative();

    /**
     * Maps the engine's integer code to a ConnectionState and then to alanState: AUTHORIZING and
     * CONNECTING give CONNECTING, CONNECTED gives ONLINE and sends buttonReady once, and CLOSED
     * gives OFFLINE; other states leave alanState as it was.
     */
    private void onConnectStateChanged(int connect_state) {
        ConnectionState state = ConnectionState.fromInt(connect_state);
        this.connectionState = state;
        AlanLogger.i("Connection state: " + state.name());
        handleConnectionState(state);
        switch (state) {
            case AUTHORIZING:
            case CONNECTING:
                this.alanState = AlanState.CONNECTING;
                break;
            case CONNECTED:
                this.alanState = AlanState.ONLINE;
                sendButtonReadyEvent();
                break;
            case CLOSED:
                this.alanState = AlanState.OFFLINE;
                break;
        }

        // The runnable reads alanState when it runs, not when it is posted, so listeners see the
        // latest value if another change arrives first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<AlanCallback> cbRef : callbacks) {
                    AlanCallback callback = cbRef.get();
                    if (callback != null) {
                        callback.onAlanStateChanged(alanState);
                        callback.onButtonState(alanState);
                    }
                }
            }
        });
    }

    public void setMicRequest() {
        prefs.setMicRequest(true);
    }

    public boolean isMicRequest() {
        return prefs.isMicRequest();
    }

    /**
     * The flag is set before sending, so a JSON failure or a skipped send is not retried until the
     * next init.
     */
    private void sendPlayAllowedEvent() {
        if (!hasPlayAllowedEvent) {
            hasPlayAllowedEvent = true;
            try {
                JSONObject obj = new JSONObject();
                obj.put("playAllowed", true);
                sendClientEvent(obj.toString());
                AlanLogger.w("clientEvent \"playAllowed\" is sent");
            } catch (JSONException e) {
                AlanLogger.e("sendPlayAllowedEvent - failed to create json");
            }
        }
    }

    private void sendButtonReadyEvent() {
        if (!hasButtonReadyEvent) {
            hasButtonReadyEvent = true;
            try {
                JSONObject obj = new JSONObject();
                obj.put("buttonReady", true);
                sendClientEvent(obj.toString());
                AlanLogger.w("clientEvent \"buttonReady\" is sent");
            } catch (JSONException e) {
                AlanLogger.e("sendButtonReadyEvent - failed to create json");
            }
        }
    }

    /**
     * Passes through callProjectApiInternal, so the event is dropped while not inited or while
     * alanState is CONNECTING, OFFLINE or UNKNOWN.
     */
    public void sendClientEvent(String event) {
        callProjectApiInternal("clientEvent", event, null, false);
    }

    /**
     * Maps a dialog code to alanState and drives audio: LISTEN starts the recorder, PROCESS and
     * REPLY start the speaker, and IDLE sets ONLINE.
     */
    private void onDialogStateChanged(int dialog_state) {
        DialogState newDialogState = DialogState.fromInt(dialog_state);
        // Uploads only on a change into IDLE, so repeated IDLE reports do not start another upload
        // thread.
        if (newDialogState == DialogState.IDLE && newDialogState != state) {
            // try to upload screenshots when dialog is finished
            uploadPendingScreenshots();
        }
        this.state = newDialogState;
        AlanLogger.i("DialogState: " + state.name());
        switch (newDialogState) {
            case IDLE:
                this.alanState = AlanState.ONLINE;
                break;
            case LISTEN:
                this.record();
                this.alanState = AlanState.LISTEN;
                break;
            case PROCESS:
                this.speak();
                this.alanState = AlanState.PROCESS;
                break;
            case REPLY:
                this.alanState = AlanState.REPLY;
                this.speak();
                break;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<AlanCallback> cbRef : callbacks) {
                    AlanCallback callback = cbRef.get();
                    if (callback != null) {
                        callback.onAlanStateChanged(alanState);
                        callback.onButtonState(alanState);
                    }
                }
            }
        });
    }

    /**
     * Logs on the calling thread, then parses and dispatches on the main thread; each typed event
     * also goes to onEvent as JSON with a "name" field added.
     */
    private void onEvent(final String event, final String payload) {
        AlanLogger.event("New event: \"" + event + "\", with payload: " + payload);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case "text":
                        EventText textEvent = EventText.fromJson(payload);
                        handleTextEvent(textEvent);
                        for (WeakReference<AlanCallback> cbRef : callbacks) {
                            AlanCallback callback = cbRef.get();
                            if (callback != null) {
                                callback.onTextEvent(textEvent);
                                // The payload is parsed again for each listener, so every listener
                                // gets its own JsonObject.
                                JsonObject eventObject = new Gson().fromJson(payload, JsonObject.class);
                                eventObject.addProperty("name", "text");
                                callback.onEvent(eventObject.toString());
                            }
                        }
                        break;
                    case "recognized":
                        EventRecognised recognisedEvent = EventRecognised.fromJson(payload);
                        handleRecognizedEvent(recognisedEvent);
                        for (WeakReference<AlanCallback> cbRef : callbacks) {
                            AlanCallback callback = cbRef.get();
                            if (callback != null) {
                                callback.onRecognizedEvent(recognisedEvent);
                                JsonObject eventObject = new Gson().fromJson(payload, JsonObject.class);
                                eventObject.addProperty("name", "recognized");
                                callback.onEvent(eventObject.toString());
                            }
                        }
                        // A recognized phrase moves the button to PROCESS right away, before the
                        // engine's own dialog state change arrives.
                        alanState = AlanState.PROCESS;
                        for (WeakReference<AlanCallback> cbRef : callbacks) {
                            AlanCallback callback = cbRef.get();
                            if (callback != null) {
                                callback.onButtonState(alanState);
                            }
                        }
                        break;
                    case "parsed":
                        for (WeakReference<AlanCallback> cbRef : callbacks) {
                            AlanCallback callback = cbRef.get();
                            if (callback != null) {
                                callback.onParsedEvent(EventParsed.fromJson(payload));
                                JsonObject eventObject = new Gson().fromJson(payload, JsonObject.class);
                                eventObject.addProperty("name", "parsed");
                                callback.onEvent(eventObject.toString());
                            }
                        }
                        break;
                    case "options":
                        EventOptions options = EventOptions.fromJson(payload);
                        handleOptions(options);
                        for (WeakReference<AlanCallback> cbRef : callbacks) {
                            AlanCallback callback = cbRef.get();
                            if (callback != null) {
                                // Each listener is wrapped in its own try so an exception in one
                                // does not stop the rest from getting the options.
                                try {
                                    callback.onOptionsReceived(options);
                                } catch (Exception e) {
                                    AlanLogger.e(e);
                                }
                            }
                        }
                        break;
                    case "dialogId":
                        // Stored in the static field so a later restart reconnects to the same
                        // dialog.
                        lastUsedDialog = EventDialogId.fromJson(payload).getDialogId();
                        break;
                    case "command":
                        for (WeakReference<AlanCallback> cbRef : callbacks) {
                            AlanCallback callback = cbRef.get();
                            if (callback != null) {
                                // Both callback methods are called with separate EventCommand
                                // objects parsed from the same payload.
                                callback.onCommandReceived(EventCommand.fromPayload(payload));
                                callback.onCommand(EventCommand.fromPayload(payload));
                            }
                        }
                        break;
                    default:
                        // Unknown event names reach listeners unparsed, as the raw name and
                        // payload strings.
                        for (WeakReference<AlanCallback> cbRef : callbacks) {
                            AlanCallback callback = cbRef.get();
                            if (callback != null) {
                                callback.onEvent(event, payload);
                            }
                        }
                        break;
                }
            }
        });
    }

    private native boolean initNative(String server, String projectId, String dialogId, String authData, String wakewordModelPath, String alanUid, String sdkVersionString, String platformName, String appBundleName, int sampleRate);
    private native boolean setParamsNative(String params);
    private native String getVersionNative();
    private native void resetNative();
    private native boolean callScript(String scriptMethod, String arg, ScriptMethodCallback callback);
    private native void turn(boolean on);

    private void handleRecognizedEvent(EventRecognised recognisedEvent) {
    }

    private void handleTextEvent(EventText textEvent) {
    }

    /**
     * Logs on the calling thread and hands the raw error text to every live listener on the main
     * thread.
     */
    private void onError(final String input) {
        AlanLogger.e("Native error: " + input);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<AlanCallback> cbRef : callbacks) {
                    AlanCallback callback = cbRef.get();
                    if (callback != null) {
                        callback.onError(input);
                    }
                }
            }
        });
    }

    /**
     * Each deprecated init overload builds an AlanConfig and delegates; the shorter ones default
     * the server to the production endpoint and the dialog and auth data to null.
     */
    @Deprecated
    public boolean init(String server, String projectId, String dialogId, String authJson) {
        return initWithConfig(AlanConfig.builder()
                .setServer(server)
                .setProjectId(projectId)
                .setDialogId(dialogId)
                .setDataObject(authJson)
                .build());
    }

    @Deprecated
    public boolean init(String server, String projectId, String dialogId) {
        return init(server, projectId, dialogId, null);
    }

    @Deprecated
    public boolean init(String projectId, String dialogId) {
        return init(PROD_ENDPOINT, projectId, dialogId, null);
    }

    @Deprecated
    public boolean init(String projectId) {
        return init(PROD_ENDPOINT, projectId, null, null);
    }

    /**
     * Fully tears down any previous session before starting a new one, so it serves as both first
     * init and restart.
     */
    public boolean initWithConfig(AlanConfig config) {
        hasButtonReadyEvent = false;
        hasPlayAllowedEvent = false;
        stop();
        state = DialogState.IDLE;
        // A null config keeps the previous static values, which is how restart reconnects.
        if (config != null) {
            lastUsedServer = config.getServer();
            lastUsedProject = config.getProjectId();
            lastUsedDialog = config.getDialogId();
            lastUsedAuth = config.getDataObject();
        }
        AlanLogger.i("Connecting to the " + lastUsedServer + ", with projectId: " + lastUsedProject + ", dialogId: " + lastUsedDialog + "\nAuthJson: " + (lastUsedAuth != null ? "[hidden]" : null));
        // Without a project id no native connection is attempted and isInited stays false.
        if (lastUsedProject == null) {
            AlanLogger.e("Project id is null! Aborting connection");
            isInited = false;
            return false;
        }

        prefs.updatePath(context, lastUsedServer, lastUsedProject);

        // The stored model value is used as a path; when none is stored, the bundled model is
        // copied out and its path saved so the next init reuses it.
        modelPath = prefs.getWakeWordModelUrl();
        if (modelPath == null || modelPath.isEmpty()) {
            modelPath = FileUtils.copyTfModel(context);
            prefs.setWakeWordModelUrl(modelPath);
        }

        isWakeWordEnabled = prefs.isWakeWordEnabled();
        // This local copy shadows the static field: the engine gets a model path only when the
        // wake word is enabled and the device is not on Android 7.0 or 7.1.
        String modelPath = isWakeWordEnabled ? Alan.modelPath : null;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ) {
            modelPath = null;
        }

        // For example, with VERSION_NAME "1.2" and a version suffix "abc" the engine receives
        // "1.2:abc"; with an empty suffix it receives "1.2".
        String versionString = BuildConfig.VERSION_NAME;
        String versionSuffix = PLATFORM_VERSION_SUFFIX;
        if (versionSuffix != null && !versionSuffix.isEmpty()) {
            versionString = BuildConfig.VERSION_NAME + ":" + PLATFORM_VERSION_SUFFIX;
        }

        String platformName = "android";
        String platformSuffix = PLATFORM_SUFFIX;
        if (platformSuffix != null && !platformSuffix.isEmpty()) {
            platformName = "android:" + PLATFORM_SUFFIX;
        }

        isInited = initNative(lastUsedServer, lastUsedProject, lastUsedDialog, lastUsedAuth, modelPath, prefs.getUUID(), versionString, platformName, context.getPackageName(), AudioConfig.SAMPLE_RATE);
        if (isInited) {
            // playAllowed is sent only after a successful native init, once per call to this
            // method.
            sendPlayAllowedEvent();
        }
        return isInited;
    }

    public static void enableLogging(boolean verbose) {
        AlanLogger.SHOULD_LOG = verbose;
    }

    @Override
    public void setVisualState(String visualStateJson) {
        // Unlike the other guarded methods, this one throws IllegalStateException instead of
        // logging when the SDK is not inited.
        if (isInited()) {
            setParamsNative(visualStateJson);
        } else {
            throw new IllegalStateException("Init Alan first!");
        }
    }

    @Deprecated
    public void setVisuals(String visualStateJson) {
        setVisualState(visualStateJson);
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * Combines the Java SDK version, the native engine version and the file name of the stored
     * wake word model into one multi-line string.
     */
    public String getVersion() {
        return "SDK version: " + BuildConfig.VERSION_NAME + "\nAlanBase: " + getVersionNative() + "\nWakeWord model: " + Utils.extractFileNameFromUrl(prefs.getWakeWordModelUrl());
    }

    // ===== Methods for easy control button =====

    @Override
    public void activate(AlanActivateCompletionCallback... completionCallbacks) {
        // Requires both a finished init and a CONNECTED state; otherwise it only logs and returns.
        if (!isInited()) {
            AlanLogger.w("Performing stop when sdk is not inited yet");
            return;
        }

        if (connectionState != ConnectionState.CONNECTED) {
            AlanLogger.i("Alan is not connected to backend");
            return;
        }

        turn(true);
        record();
        speak();
    }

    @Deprecated
    public void turnOn() {
        activate();
    }

    @Override
    public void deactivate() {
        if (!isInited()) {
            AlanLogger.w("Performing stop when sdk is not inited yet");
            return;
        }

        // With the wake word on, the microphone keeps running so the wake word can still be
        // detected.
        if (!isWakeWordEnabled) {
            stopRecording();
        }
        // Local playback stops even when offline; only the engine call below needs a live
        // connection.
        stopPlaying();

        if (connectionState != ConnectionState.CONNECTED) {
            AlanLogger.i("Alan is not connected to backend");
            return;
        }

        turn(false);
    }

    @Override
    public boolean isActive() {
        // Reflects the public alanState, so ONLINE, CONNECTING, OFFLINE and UNKNOWN all count as
        // inactive.
        return alanState == AlanState.LISTEN || alanState == AlanState.PROCESS || alanState == AlanState.REPLY;
    }

    @Deprecated
    public void turnOff() {
        deactivate();
    }

    /**
     * Decides by the engine's dialog state: any non-IDLE state deactivates and IDLE activates.
     */
    public void toggle() {
        if (!isInited()) {
            AlanLogger.i("Alan is not inited!");
            return;
        }

        if (connectionState != ConnectionState.CONNECTED) {
            AlanLogger.i("Alan is not connected to backend");
            return;
        }

        if (state != DialogState.IDLE) {
            deactivate();
        } else {
            activate();
        }
    }

    // ===== End of methods for easy control button =====

    public void registerCallback(AlanCallback callback) {
        // The same listener registered twice gets two entries, because each call wraps it in a new
        // WeakReference.
        callbacks.add(new WeakReference<>(callback));
    }

    public void unregisterCallback(AlanCallback callback) {
        // Compares by the listener's equals and removes only the first match.
        Iterator<WeakReference<AlanCallback>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            AlanCallback cb = iterator.next().get();
            if (cb != null && cb.equals(callback)) {
                iterator.remove();
                break;
            }
        }
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    public DialogState getDialogState() {
        return state;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    // ===== Methods for script call =====

    @Override
    public void playText(String text) {
        // JSONObject.quote escapes the text, so He said "hi" becomes {"text":"He said \"hi\""}.
        callProjectApiInternal("play", "{\"text\":" + JSONObject.quote(text) + "}", null, false);
    }

    @Override
    public void playText(String text, ScriptMethodCallback callback) {
        callProjectApiInternal("play", "{\"text\":" + JSONObject.quote(text) + "}", callback, false);
    }

    @Override
    public void playCommand(String command, ScriptMethodCallback callback) {
        // The command is inserted without escaping, so it must already be valid JSON, for example
        // {"a":1} gives {"data":{"data":{"a":1}}}.
        callProjectApiInternal("play", "{\"data\":{\"data\":" + command + "}}", callback, false);
    }

    @Deprecated
    public void playData(String text, ScriptMethodCallback callback) {
        callProjectApiInternal("play", "{\"data\":" + text + "}", callback, false);
    }

    @Override
    public void callProjectApi(String name, String argument) {
        callProjectApi(name, argument, null);
    }

    @Override
    public void callProjectApi(String name, String argument, ScriptMethodCallback callback) {
        // Adds the "script::" prefix when missing, so "greet" and "script::greet" both call the
        // same method.
        if (name.startsWith("script::")) {
            callProjectApiInternal(name, argument, callback, false);
        } else {
            callProjectApiInternal("script::" + name, argument, callback, false);
        }
    }

    /**
     * Central path for every script, play and client event call: it checks init and connection,
     * replaces a null or empty argument with "{}", and defers the native call by 30 ms on the main
     * thread.
     */
    private void callProjectApiInternal(final String name, final String argument, final ScriptMethodCallback callback, final boolean shouldActivate) {
        if (!isInited()) {
            AlanLogger.i("Alan is not inited!");
            return;
        }

        if (alanState == AlanState.CONNECTING || alanState == AlanState.OFFLINE  || alanState == AlanState.UNKNOWN) {
            AlanLogger.d("Skipping action. " + name + ", Alan is not connected");
            return;
        }

        final String finalArg = argument == null || argument.isEmpty() ? "{}" : argument;

        if (shouldActivate) {
            activate();
        } else if (name.equals("clientEvent") && finalArg.equals("{\"micPermissionPrompt\":true}")) {
            turn(true);
            speak();
        }

        // the native script call runs after a short delay
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callScript(name, finalArg, callback);
            }
        }, 30);
    }

    @Deprecated
    public void call(String method, String arg) {
        callProjectApi(method, arg, null);
    }

    @Deprecated
    public void call(String method, String arg, ScriptMethodCallback callback) {
        callProjectApi(method, arg, callback);
    }

    // ===== End of methods for script call =====

    public static void openQRScanner(Activity activity) {
        activity.startActivityForResult(new Intent(activity, QRScanActivity.class), REQUEST_CODE_QR);
    }

    /**
     * Returns null for any other request code, a non-OK result or missing intent data; otherwise
     * the scanned text from the "BARCODE" extra is parsed.
     */
    public static SdkParams handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Alan.REQUEST_CODE_QR) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String barcode = data.getStringExtra("BARCODE");
                    return extractParamsFromBarcode(barcode);
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Checks in order: a ".json" suffix is kept as a video JSON reference, an https link yields
     * server and project id, and anything else is parsed as SdkParams JSON, giving null on
     * failure; the barcode must be non-null.
     */
    public static SdkParams extractParamsFromBarcode(String barcode) {
        AlanLogger.i("Got barcode: " + barcode);
        if (barcode.endsWith(".json")) {
            SdkParams params = new SdkParams();
            params.videoJson = barcode;
            return params;
        }

        if (barcode.startsWith("https://")) {
            SdkParams params = new SdkParams();
            if (barcode.contains("studio.alan-stage.app")) {
                params.server = STAGE_ENDPOINT;
                params.projectId = barcode.substring(30);
            } else {
                params.server = PROD_ENDPOINT;
                params.projectId = barcode.substring(24);
            }
            return params;
        }

        try {
            return new Gson().fromJson(barcode, SdkParams.class);
        } catch (Exception e) {
            AlanLogger.e("Failed to parse barcode");
        }

        return null;
    }

    /**
     * Delegates to the recorder, which decides how the given number of milliseconds of input is
     * skipped.
     */
    public void skipMillis(int millis) {
        this.recorder.skipMillis(millis);
    }

    public void setScreenshotAddon(ScreenshotAddon screenshotAddon) {
        if (screenShooter != null) {
            screenShooter.setAddon(screenshotAddon);
        }
    }

    /**
     * stopRecording runs after deactivate because deactivate leaves the microphone on when the
     * wake word is enabled.
     */
    public void onBackground() {
        boolean keepMic = prefs.keepMicrophoneInBackground();
        if (!keepMic) {
            this.deactivate();
            this.stopRecording();
        }
    }

    /**
     * Only restarts recording for the wake word; manual activation is not restored.
     */
    public void onForeground() {
        if (isWakeWordEnabled) {
            this.record();
        }
    }
}
