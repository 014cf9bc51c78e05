/*
 * Mutable bean for one chart point: a day with its total amount and order count. All three are
 * kept as strings, so callers must do any numeric parsing.
 */
package com.cyromex.zingodelivery.Models;

public class GraphData {
    private String total_amount;
    private String total_orders;
    private String day;

    public String getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }

    public String getTotal_orders() {
        return total_orders;
    }

    public void setTotal_orders(String total_orders) {
        this.total_orders = total_orders;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }
}
