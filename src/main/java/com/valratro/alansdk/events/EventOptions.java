/*
 * Gson model of the project's options. fromJson maps the JSON keys to fields through
 * @SerializedName. Field initialisers supply the defaults: the wake-word model name, the whole
 * AndroidSettings block and the values inside it. ColorManager.update reads the colors map, and
 * AlanColor turns its hex strings into colour ints.
 */
package com.valratro.alansdk.events;

import android.graphics.Color;

import com.valratro.alansdk.prefs.AlanPrefs;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Map;

/**
 * The project's options sent by the voice service. A key that is absent keeps the AlanPrefs
 * default, so it never counts as a changed setting.
 */
public class EventOptions {

    @SerializedName("projectName")
    public String projectName;

    @SerializedName("wakeWordModel")
    private String wakeWordModelName = AlanPrefs.DEF_WAKEWORD_NAME;

    @SerializedName("wakeWordPath")
    public String wakeWordPath;

    @SerializedName("android")
    private AndroidSettings androidSettings = new AndroidSettings();

    /**
     * Button gradients by AlanState name, e.g. "LISTEN"; states not named keep their colours.
     */
    @SerializedName("colors")
    private Map<String, AlanColor> colors;

    public String getWakeWordModelName() {
        return wakeWordModelName;
    }

    public AndroidSettings getAndroidSettings() {
        return androidSettings;
    }

    public Map<String, AlanColor> getColors() {
        return colors;
    }

    public static EventOptions fromJson(String json) {
        // Each call creates a new Gson. Malformed JSON makes Gson throw rather than return partial
        // options.
        return new Gson().fromJson(json, EventOptions.class);
    }

    public static class AndroidSettings {
        @SerializedName("keepMicrophoneInBackground")
        public boolean keepMicrophoneInBackground = true;

        @SerializedName("wakeWordInBackground")
        public boolean wakeWordInBackground = false;

        /**
         * The button starts hidden unless the options send "hidden": false.
         */
        @SerializedName("hidden")
        public boolean isButtonHidden = true;

        @SerializedName("wakeWord")
        private boolean wakeWordEnabled = AlanPrefs.DEFAULT_WAKEWORD_STATE;

        @SerializedName("timeout")
        private Long timeout = AlanPrefs.DEFAULT_TIMEOUT;

        @SerializedName("hideS2TPanel")
        private boolean hideS2TPanel = false;

        @SerializedName("screenshots")
        private boolean screenShotsEnabled = false;

        public boolean isWakeWordEnabled() {
            return wakeWordEnabled;
        }

        public Long getTimeout() {
            return timeout;
        }

        public boolean shouldHideS2TPanel() {
            return hideS2TPanel;
        }

        public boolean isScreenShotsEnabled() {
            return screenShotsEnabled;
        }
    }

    /**
     * The two colours of the button's gradient, as "#RRGGBB" or "#AARRGGBB".
     */
    public static class AlanColor {
        @SerializedName("first")
        private String firstColor;

        @SerializedName("second")
        private String secondColor;

        public AlanColor(int firstColor, int secondColor) {
            // The int is printed as eight hex digits including alpha, so it parses back unchanged.
            // For example, opaque red 0xFFFF0000 becomes "#FFFF0000".
            this.firstColor = String.format(Locale.US, "#%08X", firstColor);
            this.secondColor = String.format(Locale.US, "#%08X", secondColor);
        }

        public int getFirstColor() {
            // The string is parsed on every call. A malformed value makes Color.parseColor throw
            // IllegalArgumentException.
            return Color.parseColor(firstColor);
        }

        public int getSecondColor() {
            return Color.parseColor(secondColor);
        }
    }
}
