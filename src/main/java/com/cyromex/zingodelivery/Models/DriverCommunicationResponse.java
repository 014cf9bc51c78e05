/*
 * Gson-mapped server reply carrying one driver communication, which matches checks against a
 * reference the driver has already acknowledged. Ids are compared ignoring case and the driver id
 * exactly. The event and recipient types must equal fixed strings, and the title and body must
 * pass DriverCommunicationPolicy.plainText with limits of 80 and 240.
 */
package com.cyromex.zingodelivery.Models;

import com.cyromex.zingodelivery.Common.DriverCommunicationPolicy;
import com.google.gson.annotations.SerializedName;

public final class DriverCommunicationResponse {
    public boolean status;
    public Communication communication;

    /**
     * The && chain short-circuits, so status and the two null checks run before any field of
     * communication or acknowledged is read. The first failed condition returns false.
     */
    public boolean matches(DriverCommunicationPolicy.Reference acknowledged) {
        return status
            && communication != null
            && acknowledged != null
            && acknowledged.communicationId.equalsIgnoreCase(communication.id)
            && acknowledged.eventId.equalsIgnoreCase(communication.eventId)
            && "communication.informative".equals(communication.eventType)
            && "driver".equals(communication.recipientType)
            && acknowledged.driverId.equals(communication.recipientId)
            && DriverCommunicationPolicy.plainText(
                communication.title,
                DriverCommunicationPolicy.TITLE_LIMIT
            )
            && DriverCommunicationPolicy.plainText(
                communication.body,
                DriverCommunicationPolicy.BODY_LIMIT
            );
    }

    public static final class Communication {
        public String id;
        @SerializedName("event_id")
        public String eventId;
        @SerializedName("event_type")
        public String eventType;
        @SerializedName("recipient_type")
        public String recipientType;
        @SerializedName("recipient_id")
        public String recipientId;
        public String title;
        public String body;
        @SerializedName("created_at")
        public String createdAt;
    }
}
