package com.valratro.alansdk.events;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EventRecognised {

    @SerializedName("text")
    private String text;

    public String getText() {
        return text;
    }

    /**
     * Gson fills text from the "text" key; a missing key leaves it null.
     */
    public static EventRecognised fromJson(String json) {
        return new Gson().fromJson(json, EventRecognised.class);
    }
}
