/*
 * Gson-mapped reply of weekly_earnings and monthly_earnings: a status flag, the period's earnings
 * and incentives (as text) and one GraphData point per day.
 */
package com.cyromex.zingodelivery.Models;

import java.util.List;

public class WeeklyEarningsResponse {
    private boolean status;
    private String weekly_earnings;
    private String weekly_incentives;
    private List<GraphData> graph_data;

    public boolean isStatus() {
        return status;
    }

    public String getWeekly_earnings() {
        return weekly_earnings;
    }

    public String getWeekly_incentives() {
        return weekly_incentives;
    }

    public List<GraphData> getGraph_data() {
        return graph_data;
    }
}
