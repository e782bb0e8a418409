/*
 * Dialog stages. fromInt maps an index in declaration order, so 2 gives PROCESS.
 */
package com.valratro.alansdk.alanbase;

public enum DialogState {
    IDLE,
    LISTEN,
    PROCESS,
    REPLY;

    public static DialogState fromInt(int value) {
        return DialogState.values()[value];
    }
}
