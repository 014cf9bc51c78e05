/*
 * Gson-mapped reply of update_request: only the status flag is read; the mission's new state comes
 * from reloading its detail.
 */
package com.cyromex.zingodelivery.Models;

public class UpdateRequestPojo {
    private boolean status;

    public boolean getStatus() {
        return status;
    }
}
