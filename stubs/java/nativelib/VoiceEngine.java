package nativelib;

import android.os.Handler;
import android.os.Looper;

import com.valratro.alansdk.ScriptMethodCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the voice engine behind native-lib (stubs/native-lib), which talks to the voice
 * service; neither can be had here. It reports what the SDK expects back through the SDK's own
 * private callbacks, on the main thread after the call that caused it has returned: a session
 * connects at once and sends the project's options (named after the project, with the Android
 * settings in androidOptions, which by default show the button), turn(on) moves the dialog to
 * LISTEN and turn(off) to IDLE, a played command comes back as a command event, every script call
 * is answered with its own method and argument, and stop closes the connection. There is no
 * speech recognition or synthesis: captured audio is only counted and no speech is played.
 */
public final class VoiceEngine {
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 3;
    private static final int CLOSED = 4;
    private static final int IDLE = 0;
    private static final int LISTEN = 1;
    private static final String PLAYED_COMMAND = "{\"data\":{\"data\":";

    /**
     * Each call that reached the engine, e.g. "callScript play {...}", in order.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static volatile long audioSamples;
    /**
     * The Android settings that the service holds for every project.
     */
    public static volatile String androidOptions = "{\"hidden\":false}";

    private static volatile Object sdk;

    private VoiceEngine() {
    }

    static boolean init(Object alan, String server, String projectId, String dialogId, String authData, String platform) {
        calls.add("init " + server + " " + projectId + " " + dialogId + " " + platform);
        sdk = alan;
        reply("onConnectStateChanged", CONNECTING);
        reply("onConnectStateChanged", CONNECTED);
        String name = projectId.contains("/") ? projectId.substring(0, projectId.indexOf('/')) : projectId;
        reply("onEvent", "options", "{\"projectName\":\"" + name + "\",\"android\":" + androidOptions + "}");
        return true;
    }

    static void stop() {
        calls.add("stop");
        if (sdk != null) {
            reply("onConnectStateChanged", CLOSED);
        }
    }

    static boolean setParams(String params) {
        calls.add("setParams " + params);
        return true;
    }

    static String version() {
        return "stand-in";
    }

    static boolean callScript(String method, String argument, Object callback) {
        calls.add("callScript " + method + " " + argument);
        if (method.equals("play") && argument.startsWith(PLAYED_COMMAND)) {
            // {"data":{"data":X}} comes back as the payload {"data":X}
            reply("onEvent", "command", argument.substring("{\"data\":".length(), argument.length() - 1));
        }
        if (callback != null) {
            later(() -> ((ScriptMethodCallback) callback).onResponse(method, argument, null));
        }
        return true;
    }

    static void turn(boolean on) {
        calls.add("turn " + on);
        reply("onDialogStateChanged", on ? LISTEN : IDLE);
    }

    static void audio(short[] samples, int offset, int count) {
        audioSamples += count;
    }

    static int speech(short[] samples) {
        return 0;
    }

    private static void later(Runnable reply) {
        new Handler(Looper.getMainLooper()).post(reply);
    }

    /**
     * Calls one of the SDK's private callbacks.
     */
    private static void reply(String callback, Object... arguments) {
        Object target = sdk;
        later(() -> {
            try {
                for (Method method : target.getClass().getDeclaredMethods()) {
                    if (method.getName().equals(callback) && method.getParameterCount() == arguments.length) {
                        method.setAccessible(true);
                        method.invoke(target, arguments);
                        return;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot call back " + callback, e);
            }
        });
    }
}
