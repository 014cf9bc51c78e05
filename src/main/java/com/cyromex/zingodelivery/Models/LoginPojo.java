/*
 * Gson-mapped reply of login and verify_otp: a status flag, the server's message, and on success
 * the session it issued (driver id and auth token, sent back as the authId/authToken headers) with
 * the driver's name, phone and currency symbol.
 */
package com.cyromex.zingodelivery.Models;

import com.google.gson.annotations.SerializedName;

public class LoginPojo {
    private boolean status;
    private String message;
    @SerializedName("driver_id")
    private String driverId;
    @SerializedName("auth_token")
    private String authToken;
    private String name;
    private String phone;
    private String currency;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCurrency() {
        return currency;
    }
}
