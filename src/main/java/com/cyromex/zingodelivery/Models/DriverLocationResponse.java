/*
 * Gson-mapped server reply to a location report: a status flag plus Data with the driver id,
 * availability and three timestamps. The timestamps stay raw strings and are never parsed here.
 * Gson fills the private fields by reflection, and only getters expose them. getData returns null
 * if the JSON has no data object.
 */
package com.cyromex.zingodelivery.Models;

import com.google.gson.annotations.SerializedName;

public final class DriverLocationResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private Data data;

    public boolean getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static final class Data {
        @SerializedName("driver_id")
        private long driverId;

        @SerializedName("available")
        private boolean available;

        @SerializedName("recorded_at")
        private String recordedAt;

        @SerializedName("received_at")
        private String receivedAt;

        @SerializedName("expires_at")
        private String expiresAt;

        public long getDriverId() {
            return driverId;
        }

        public boolean isAvailable() {
            return available;
        }

        public String getRecordedAt() {
            return recordedAt;
        }

        public String getReceivedAt() {
            return receivedAt;
        }

        public String getExpiresAt() {
            return expiresAt;
        }
    }
}
