package com.valratro.alansdk;

import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;

/**
 * Every method is a no-op by default, so subclasses override only the events they need.
 */
public abstract class AlanCallback {

    public void onCommand(EventCommand eventCommand) {
    }

    public void onButtonState(AlanState state) {
    }

    /**
     * Occurs when speech recognized successfully.
     */
    @Deprecated
    public void onRecognizedEvent(EventRecognised event) {
    }

    /**
     * Receives the whole event payload as one string, unlike the deprecated two-argument form.
     */
    public void onEvent(String data) {
    }

    /**
     * Event name and its data, delivered separately.
     */
    @Deprecated
    public void onEvent(String event, String data) {
    }

    /**
     * Intermediate recognition results.
     */
    @Deprecated
    public void onParsedEvent(EventParsed event) {
    }

    /**
     * The final speech recognition results are received in this event.
     */
    @Deprecated
    public void onTextEvent(EventText textEvent) {
    }

    /**
     * A notification for errors from the SDK
     */
    public void onError(String error) {
    }

    /**
     * Alan states changed notification.
     */
    @Deprecated
    public void onAlanStateChanged(AlanState state) {
    }

    /**
     * Receive special custom options for your intents.
     */
    public void onOptionsReceived(EventOptions options) {
    }
    /**
     * Deprecated counterpart of onCommand, taking the same EventCommand type.
     */
    @Deprecated
    public void onCommandReceived(EventCommand command) {
    }
}
