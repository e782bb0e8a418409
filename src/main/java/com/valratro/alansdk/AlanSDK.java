/*
 * Defines the SDK's public operations: activation control, playing text or commands, calling
 * project API methods with optional response callbacks, and sending visual state JSON.
 */
package com.valratro.alansdk;

public interface AlanSDK {

    void activate(AlanActivateCompletionCallback... callbackList);

    void deactivate();

    boolean isActive();

    void playText(String text);

    void playText(String text, ScriptMethodCallback callback);

    void playCommand(String command, ScriptMethodCallback callback);

    void callProjectApi(String name, String argument, ScriptMethodCallback callback);
    void callProjectApi(String name, String argument);

    void setVisualState(String visualStateJson);
}
