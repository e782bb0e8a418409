/*
 * Carries the text of a text event, set by the constructor or filled by Gson from the JSON key
 * "text", the value of EVENT_NAME.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EventText {

    public static final String EVENT_NAME = "text";
    @SerializedName(EVENT_NAME)
    private String text;

    public String getText() {
        return text;
    }

    public EventText(String text) {
        this.text = text;
    }

    /**
     * A JSON object without a "text" key yields an instance whose text is null.
     */
    public static EventText fromJson(String json) {
        return new Gson().fromJson(json, EventText.class);
    }
}
