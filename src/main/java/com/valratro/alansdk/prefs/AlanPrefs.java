/*
 * Stores SDK settings in Android SharedPreferences, one typed getter and setter per key, each
 * getter with its own default. The constructor opens a shared file, and updatePath switches to a
 * file per host and project, so every later read and write, including the generated UUID, goes to
 * that file. Settings written before the switch stay in the earlier file and are not copied.
 */
package com.valratro.alansdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;

public class AlanPrefs {

    public static final int DEFAULT_BUTTON_OFFSET = 12;
    public static final int DEFAULT_BUTTON_SIZE = 64;
    private static final String PREF_HIDE_S2T_PANEL = "hide_s2t_panel";
    private static final String PREF_WAKE_WORD_ENABLED = "wake_word";
    private static final String PREF_WAKE_WORD_MODEL_URL = "wake_word_model_url";
    private static final String PREF_POPUP_ENABLED = "popupEnabled";
    private static final String PREF_KEEP_MICROPHONE_IN_BACKGROUND = "keep_microphone_in_background";
    private static final String PREF_WAKEWORD_IN_BACKGROUND = "wakeword_in_background";
    private static final String PREF_UUID = "uuid";
    private static final String PREF_TIMEOUT = "timeout";
    private static final String PREF_BUTTON_SIZE = "buttonSize";
    private static final String PREF_BUTTON_HIDDEN = "hidden";
    private static final String PREF_SCREENSHOTS_ENABLED = "screenshots_enabled";
    private static final String PREF_MIC_REQUEST = "micRequest";
    private static final String PREF_CUSTOM_LOGOS = "logoUrls";
    public static final String DEF_WAKEWORD_NAME = "model_20191008.tflite";
    /**
     * Replaced by updatePath, so it always points at the file for the current host and project.
     */
    private SharedPreferences prefs;
    public static final Boolean DEFAULT_WAKEWORD_STATE = false;
    public static final Long DEFAULT_TIMEOUT = 10000L;
    private final String prefsPath = "AlanSDKPreferences";
    /**
     * Starts empty so the first updatePath call with a non-empty host or project opens a new file.
     */
    private String prefsHost = "";
    private String prefsProjectId = "";

    public AlanPrefs(Context context) {
        prefs = context.getSharedPreferences(prefsPath, Context.MODE_PRIVATE);
    }

    /**
     * A repeat call with the same host and project does nothing. A null host or projectId fails
     * the equals check, and concat then throws a NullPointerException.
     */
    public void updatePath(Context context, String host, String projectId) {
        if (prefsHost.equals(host) && prefsProjectId.equals(projectId))
            return;
        prefsHost = host;
        prefsProjectId = projectId;
        // Slashes are removed because SharedPreferences names become file names, and a name with a
        // path separator is rejected. For example, host "a/b" and project "p" give
        // "AlanSDKPreferences:ab:p".
        prefs = context.getSharedPreferences(prefsPath.concat(":")
                .concat(host).concat(":")
                .concat(projectId)
                .replaceAll("[/]", ""), Context.MODE_PRIVATE);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory value is updated at once, so a getter
     * called right after a setter sees the new value.
     */
    public void setButtonSize(int size) {
        prefs.edit().putInt(PREF_BUTTON_SIZE, size).apply();
    }

    public int getButtonSize() {
        return prefs.getInt(PREF_BUTTON_SIZE, DEFAULT_BUTTON_SIZE);
    }

    public void setCustomLogos(Map<String, String> urls) {
        String value = new Gson().toJson(urls);
        prefs.edit().putString(PREF_CUSTOM_LOGOS, value).apply();
    }

    /**
     * With nothing stored, the empty default makes Gson return null rather than an empty map. A
     * raw Map is used, so the values come back as whatever Gson parsed.
     */
    public Map<String, String> getCustomLogos() {
        String urls = prefs.getString(PREF_CUSTOM_LOGOS,"");
        return new Gson().fromJson(urls, Map.class);
    }

    public void setButtonHidden(boolean value) {
        prefs.edit().putBoolean(PREF_BUTTON_HIDDEN, value).apply();
    }

    /**
     * The default is true, so the button counts as hidden until a value is stored.
     */
    public boolean isButtonHidden() {
        return prefs.getBoolean(PREF_BUTTON_HIDDEN, true);
    }

    public void setPopupEnabled(boolean value) {
        prefs.edit().putBoolean(PREF_POPUP_ENABLED, value).apply();
    }

    public boolean isPopupEnabled() {
        return prefs.getBoolean(PREF_POPUP_ENABLED, false);
    }

    public void setWakeWordState(boolean value) {
        prefs.edit().putBoolean(PREF_WAKE_WORD_ENABLED, value).apply();
    }

    public boolean isWakeWordEnabled() {
        return prefs.getBoolean(PREF_WAKE_WORD_ENABLED, DEFAULT_WAKEWORD_STATE);
    }

    public void setHideS2TPanel(boolean value) {
        prefs.edit().putBoolean(PREF_HIDE_S2T_PANEL, value).apply();
    }

    public boolean hideS2TPanel() {
        return prefs.getBoolean(PREF_HIDE_S2T_PANEL, false);
    }

    public void setScreenshotsEnabled(boolean value) {
        prefs.edit().putBoolean(PREF_SCREENSHOTS_ENABLED, value).apply();
    }

    public boolean isScreenshotsEnabled() {
        return prefs.getBoolean(PREF_SCREENSHOTS_ENABLED, false);
    }

    public void setMicRequest(boolean value) {
        prefs.edit().putBoolean(PREF_MIC_REQUEST, value).apply();
    }

    public boolean isMicRequest() {
        return prefs.getBoolean(PREF_MIC_REQUEST, false);
    }

    public void setKeepMicrophoneInBackground(boolean value) {
        prefs.edit().putBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, value).apply();
    }

    /**
     * Unlike the other flags, this one defaults to true.
     */
    public boolean keepMicrophoneInBackground() {
        return prefs.getBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, true);
    }

    public void setWakewordInBackground(boolean value) {
        prefs.edit().putBoolean(PREF_WAKEWORD_IN_BACKGROUND, value).apply();
    }

    public boolean wakewordInBackground() {
        return prefs.getBoolean(PREF_WAKEWORD_IN_BACKGROUND, false);
    }

    public void setTimeout(long timeout) {
        prefs.edit().putLong(PREF_TIMEOUT, timeout).apply();
    }

    /**
     * The stored value is a primitive long, returned boxed; the default is 10000.
     */
    public Long getTimeout() {
        return prefs.getLong(PREF_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public void setWakeWordModelUrl(String modelUrl) {
        prefs.edit().putString(PREF_WAKE_WORD_MODEL_URL, modelUrl).apply();
    }

    public String getWakeWordModelUrl() {
        return prefs.getString(PREF_WAKE_WORD_MODEL_URL, "");
    }

    /**
     * The identifier is generated lazily on the first call and stored, so later calls on the same
     * file return the same value. Because updatePath changes the file, each host and project pair
     * gets its own identifier.
     */
    public String getUUID() {
        String uid = prefs.getString(PREF_UUID, "");
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uid).apply();
        }
        return uid;
    }

}
