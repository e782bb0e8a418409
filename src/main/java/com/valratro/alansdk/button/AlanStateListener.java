/*
 * Passes SDK callbacks to the button. State changes go to the button's setState. Recognised and
 * parsed text replaces the hint text. New options recolour the states through ColorManager and
 * then refresh the button's visibility and reset it.
 */
package com.valratro.alansdk.button;

import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;

/**
 * Brings the SDK's state, the user's recognised words and the project's options to the button.
 */
class AlanStateListener extends AlanCallback {
    private final AlanButton button;
    private final ColorManager colorManager;

    AlanStateListener(AlanButton button, ColorManager colorManager) {
        this.button = button;
        this.colorManager = colorManager;
    }

    @Override
    public void onButtonState(AlanState state) {
        button.setState(state);
    }

    @Override
    public void onRecognizedEvent(EventRecognised event) {
        showHint(event.getText());
    }

    @Override
    public void onParsedEvent(EventParsed event) {
        showHint(event.getText());
    }

    @Override
    public void onOptionsReceived(EventOptions options) {
        colorManager.update(options);
        button.updateButtonVisibility();
        button.reset();
    }

    private void showHint(String text) {
        // Text replaces the hint only while the hint panel is already visible. Null text, a
        // missing hint view or a hidden panel leave everything as it was.
        if (text == null || button.activeHintText == null || !button.hintPanelVisible()) {
            return;
        }
        button.activeHintText.setText(text);
        button.showHintPanel();
    }
}
