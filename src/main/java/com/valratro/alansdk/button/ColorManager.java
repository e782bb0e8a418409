/*
 * Keeps one two-colour gradient for each AlanState in an EnumMap. The constructor fills the map
 * from the SDK's colour resources. update overwrites the entries that the options name, matching
 * state names without regard to case. StateHandler reads a state's gradient through getColor when
 * it paints the button.
 */
package com.valratro.alansdk.button;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.R;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.logging.AlanLogger;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * The button's gradient for each AlanState: the SDK's colours until options name others.
 */
public class ColorManager {
    /**
     * A state that no entry covers makes getColor return null.
     */
    private final Map<AlanState, EventOptions.AlanColor> colors = new EnumMap<>(AlanState.class);

    public ColorManager(Context context) {
        put(context, AlanState.OFFLINE, R.color.alan_offline_first, R.color.alan_offline_second);
        // UNKNOWN uses the same resources as OFFLINE, so the two states look the same.
        put(context, AlanState.UNKNOWN, R.color.alan_offline_first, R.color.alan_offline_second);
        put(context, AlanState.CONNECTING, R.color.alan_connecting_first, R.color.alan_connecting_second);
        put(context, AlanState.ONLINE, R.color.alan_online_first, R.color.alan_online_second);
        put(context, AlanState.LISTEN, R.color.alan_listen_first, R.color.alan_listen_second);
        put(context, AlanState.PROCESS, R.color.alan_process_first, R.color.alan_process_second);
        put(context, AlanState.REPLY, R.color.alan_reply_first, R.color.alan_reply_second);
        put(context, AlanState.NO_PERMISSION, R.color.alan_no_permission_first, R.color.alan_no_permission_second);
    }

    private void put(Context context, AlanState state, int firstColor, int secondColor) {
        // The resources are resolved to ints here, and AlanColor stores them as hex strings.
        colors.put(state, new EventOptions.AlanColor(ContextCompat.getColor(context, firstColor),
                ContextCompat.getColor(context, secondColor)));
    }

    public EventOptions.AlanColor getColor(AlanState state) {
        return colors.get(state);
    }

    public EventOptions.AlanColor getConnectingColor() {
        return getColor(AlanState.CONNECTING);
    }

    public EventOptions.AlanColor getIdleColor() {
        return getColor(AlanState.ONLINE);
    }

    /**
     * Takes the gradients that the options name by state; the other states keep theirs.
     */
    public void update(EventOptions options) {
        if (options.getColors() == null) {
            return;
        }
        for (Map.Entry<String, EventOptions.AlanColor> entry : options.getColors().entrySet()) {
            try {
                // Names are upper-cased with Locale.US, so "listen" matches LISTEN under any
                // device locale. A name that matches no state throws IllegalArgumentException from
                // valueOf. That entry is logged and skipped, and the remaining entries still
                // apply.
                colors.put(AlanState.valueOf(entry.getKey().toUpperCase(Locale.US)), entry.getValue());
            } catch (IllegalArgumentException e) {
                AlanLogger.w("No button state named " + entry.getKey());
            }
        }
    }
}
