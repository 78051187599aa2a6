// Stand-in for Firebase's RemoteMessage: a message's data, and its notification part from the gcm.notification.* keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Bundle extras = bundle == null ? new Bundle() : bundle;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only gcm.notification.* keys are left out of the data here, while Firebase also
            // drops other reserved keys such as from, collapse_key and google.*.
            if (!key.startsWith(NOTIFICATION) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        notification = extras.containsKey(NOTIFICATION + "title") || extras.containsKey(NOTIFICATION + "body")
                ? new Notification(extras.getString(NOTIFICATION + "title"), extras.getString(NOTIFICATION + "body")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
