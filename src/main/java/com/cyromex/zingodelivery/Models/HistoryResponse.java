/*
 * Gson-mapped reply of order_history: the success flag kept as text (the legacy empty reply sends
 * "false" with the message "No Orders Received"), the message, and the driver's past missions.
 */
package com.cyromex.zingodelivery.Models;

import java.util.List;

public class HistoryResponse {
    private String status;
    private String message;
    private List<PastOrders> past_orders;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<PastOrders> getPast_orders() {
        return past_orders;
    }
}
