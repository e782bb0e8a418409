package com.valratro.alansdk;

public interface ScriptMethodCallback {

    /**
     * Receives the reply to a script call: its event type, data and error.
     */
    void onResponse(String responseEventType, String responseData, String error);
}
