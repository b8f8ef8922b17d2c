package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a delivered push message: the delivered intent's extras, "from" being the sender
 * and every other string extra a data field.
 */
public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
