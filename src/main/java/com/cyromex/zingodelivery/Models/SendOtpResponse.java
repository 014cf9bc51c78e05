/*
 * Gson-mapped reply of forgot_password: only the server's message is read (shown as a toast).
 */
package com.cyromex.zingodelivery.Models;

public class SendOtpResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
