/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (the push service cannot be reached
 * from here); own code. One data message: its data pairs. A host builds one with
 * new RemoteMessage.Builder(to).setData(map).build(); a data message has no notification part.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part: none, as the builder makes data messages only. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {

        private Notification() {
        }
    }

    public static class Builder {

        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
