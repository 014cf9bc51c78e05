/*
 * Gson-mapped reply of device_token_update: only the status flag is read.
 */
package com.cyromex.zingodelivery.Models;

public class SuccessPojo {
    private boolean status;

    public boolean getStatus() {
        return status;
    }
}
