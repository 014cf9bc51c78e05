/*
 * Gson-mapped reply of today_earnings: a status flag, the day's earnings and incentives (as text)
 * and its GraphData points.
 */
package com.cyromex.zingodelivery.Models;

import java.util.List;

public class DailyEarningsResponse {
    private boolean status;
    private String today_earnings;
    private String today_incentives;
    private List<GraphData> graph_data;

    public boolean isStatus() {
        return status;
    }

    public String getToday_earnings() {
        return today_earnings;
    }

    public String getToday_incentives() {
        return today_incentives;
    }

    public List<GraphData> getGraph_data() {
        return graph_data;
    }
}
