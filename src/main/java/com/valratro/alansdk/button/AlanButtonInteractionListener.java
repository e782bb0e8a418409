package com.valratro.alansdk.button;

/**
 * Told when the button has been held long enough to open the QR scanner.
 */
public interface AlanButtonInteractionListener {
    void onQRTime();
}
