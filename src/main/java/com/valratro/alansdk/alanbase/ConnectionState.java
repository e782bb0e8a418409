/*
 * Connection stages. fromInt maps an index in declaration order, so 3 gives CONNECTED.
 */
package com.valratro.alansdk.alanbase;

public enum ConnectionState
{
    IDLE,
    CONNECTING,
    AUTHORIZING,
    CONNECTED,
    CLOSED;

    public static ConnectionState fromInt(int value) {
        return ConnectionState.values()[value];
    }

}
