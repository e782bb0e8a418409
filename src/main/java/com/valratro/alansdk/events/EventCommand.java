package com.valratro.alansdk.events;

import com.valratro.alansdk.logging.AlanLogger;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventCommand {

    public static final String EVENT_NAME = "command";
    @SerializedName("data")
    private JSONObject data;

    public EventCommand(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * On a parse error, or a payload that is not a JSON object, the failure is only logged, and
     * the event carries an empty JSONObject, never null.
     */
    public static EventCommand fromPayload(String payload) {
        JSONObject data = new JSONObject();
        try {
            data = (JSONObject) new JSONTokener(payload).nextValue();
        }
        catch (JSONException | ClassCastException e) {
            AlanLogger.e("failed to parse payload: " + payload);
        }
        return new EventCommand(data);
    }

}
