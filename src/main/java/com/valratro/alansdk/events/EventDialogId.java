/*
 * Holds the dialog identifier that Gson reads from a JSON object under the key "dialogId", the
 * same string as EVENT_NAME.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EventDialogId {
    public static final String EVENT_NAME = "dialogId";

    @SerializedName(EVENT_NAME)
    private String dialogId;

    public String getDialogId()
    {
        return dialogId;
    }

    public static EventDialogId fromJson(String json) {
        return new Gson().fromJson(json, EventDialogId.class);
    }
}
