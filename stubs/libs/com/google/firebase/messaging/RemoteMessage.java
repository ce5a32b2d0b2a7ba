/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message read from the extras of the
 * MESSAGING_EVENT intent. String extras are its data, except the "gcm.n." / "gcm.notification."
 * ones, which mark a notification payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();
    private Notification mNotification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!(value instanceof String)) {
                continue;
            }
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                mNotification = new Notification();
            } else {
                mData.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        Notification() {
        }
    }
}
