/*
 * Receives whether an activation attempt succeeded, as a single boolean.
 */
package com.valratro.alansdk;

public interface AlanActivateCompletionCallback {

    void activateResult(boolean success);
}
