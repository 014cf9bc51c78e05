/*
 * Gson-mapped reply of get_order_list: a status flag and the driver's open missions (orders). Each
 * order carries its ids, workflow status, schedule, pickup, recipient, stops and request details;
 * the pickup, recipient and stop shapes are the ones of RequestDetailPojo.
 */
package com.cyromex.zingodelivery.Models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestOrderDetailPojo {
    private boolean status;
    private List<orders> orders;

    public boolean getStatus() {
        return status;
    }

    public List<orders> getOrders() {
        return orders;
    }

    public static class orders {
        @SerializedName("request_id")
        private String requestId;
        private String request_status;
        @SerializedName("order_id")
        private String orderId;
        @SerializedName("scheduled_at")
        private String scheduledAt;
        @SerializedName("scheduled_time")
        private String scheduledTime;
        @SerializedName("restaurant_detail")
        private RequestDetailPojo.RestaurantDetail restaurantDetail;
        @SerializedName("user_detail")
        private RequestDetailPojo.UserDetail userDetail;
        @SerializedName("address_detail")
        private List<AddressDetail> addressDetail;
        @SerializedName("request_detail")
        private RequestDetail requestDetail;

        public String getRequestId() {
            return requestId;
        }

        public String getRequest_status() {
            return request_status;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getScheduledAt() {
            return scheduledAt;
        }

        public String getScheduledTime() {
            return scheduledTime;
        }

        public RequestDetailPojo.RestaurantDetail getRestaurantDetail() {
            return restaurantDetail;
        }

        public RequestDetailPojo.UserDetail getUserDetail() {
            return userDetail;
        }

        public List<AddressDetail> getAddressDetail() {
            return addressDetail;
        }

        public RequestDetail getRequestDetail() {
            return requestDetail;
        }
    }

    /** The same stop pair as in the mission detail (s_/d_ addresses and coordinates). */
    public static class AddressDetail extends RequestDetailPojo.AddressDetail {
    }

    /** The card's request details; the compensation is the detail's delivery_boy_commission as text. */
    public static class RequestDetail {
        @SerializedName("delivery_boy_commission")
        private String compensation;
        @SerializedName("package_type")
        private String packageType;
        @SerializedName("pickup_inst")
        private String pickupInst;
        @SerializedName("drop_inst")
        private String dropInst;
        private String instruction;

        public String getCompensation() {
            return compensation;
        }

        public String getPackageType() {
            return packageType;
        }

        public String getPickupInst() {
            return pickupInst;
        }

        public String getDropInst() {
            return dropInst;
        }

        public String getInstruction() {
            return instruction;
        }
    }
}
