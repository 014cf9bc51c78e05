/*
 * Gson-mapped row of the order history: ids, the raw workflow status (request_status), pickup and
 * delivery text, creation time ("yyyy-MM-dd HH:mm:ss"), schedule, parcel count, shipment version
 * and the item list. Absent values stay null.
 */
package com.cyromex.zingodelivery.Models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PastOrders {
    private String request_id;
    private String order_id;
    @SerializedName("request_status")
    private String rawStatus;
    private String restaurant_name;
    private String restaurant_address;
    private String delivery_address;
    private String ordered_on;
    @SerializedName("scheduled_at")
    private String scheduledAt;
    @SerializedName("scheduled_time")
    private String scheduledTime;
    @SerializedName("package_count")
    private Integer packageCount;
    @SerializedName("shipment_version")
    private String shipmentVersion;
    private List<ItemList> item_list;

    public String getRequest_id() {
        return request_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getRawStatus() {
        return rawStatus;
    }

    public String getRestaurant_name() {
        return restaurant_name;
    }

    public String getRestaurant_address() {
        return restaurant_address;
    }

    public String getDelivery_address() {
        return delivery_address;
    }

    public String getOrdered_on() {
        return ordered_on;
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public Integer getPackageCount() {
        return packageCount;
    }

    /** The raw version text, for reconciling a pending operation against the history. */
    public String getShipmentVersion() {
        return shipmentVersion;
    }

    public List<ItemList> getItem_list() {
        return item_list;
    }
}
