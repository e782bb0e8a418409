/*
 * States reported to callbacks about the button and assistant status.
 */
package com.valratro.alansdk;

public enum AlanState {
    OFFLINE,
    CONNECTING,
    LISTEN,
    PROCESS,
    REPLY,
    ONLINE,
    NO_PERMISSION,
    UNKNOWN
}
