/*
 * Gson-mapped reply of forgot_password: whether a code was sent, and the server's message.
 */
package com.cyromex.zingodelivery.Models;

public class SendOtpResponse {
    private boolean status;
    private String message;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
