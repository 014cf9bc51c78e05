/*
 * Gson-mapped reply of get_address_detail and get_order_status: one mission with its status flag,
 * ids, workflow status, shipment version, schedule, attachment, the recipient (user_detail), the
 * pickup (restaurant_detail), the stops (address_detail), the bill lines (bill_detail), the request
 * details (payment method, origin, compensation, notes) and the items (food_detail). Values are
 * kept as the server sends them; callers validate ids, versions and coordinates themselves.
 */
package com.cyromex.zingodelivery.Models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestDetailPojo {
    /**
     * Primitive, so a reply that omits status reads as false, exactly like a refusal.
     */
    private boolean status;
    private String message;
    @SerializedName("request_id")
    private String requestId;
    @SerializedName("order_id")
    private String orderId;
    /**
     * Kept as the server's text; no mapping to known workflow states happens here.
     */
    private String request_status;
    @SerializedName("shipment_version")
    private String shipmentVersion;
    /**
     * An int, so a missing layout_id becomes 0 and cannot be told apart from a real 0.
     */
    private int layout_id;
    @SerializedName("ordered_time")
    private String orderedTime;
    @SerializedName("scheduled_at")
    private String scheduledAt;
    @SerializedName("scheduled_time")
    private String scheduledTime;
    @SerializedName("customer_order_reference")
    private String customerOrderReference;
    /**
     * A missing has_attachment key reads as false, so such a mission looks like it has no
     * attachment.
     */
    @SerializedName("has_attachment")
    private boolean attachment;
    @SerializedName("attachment_url")
    private String attachmentUrl;
    @SerializedName("attachment_name")
    private String attachmentName;
    /**
     * A missing key reads as false, so release is refused unless the server sends true.
     */
    @SerializedName("assignment_release_allowed")
    private boolean assignmentReleaseAllowed;
    /**
     * The nested objects and lists stay null when their key is absent; they are never replaced by
     * empty instances here.
     */
    @SerializedName("user_detail")
    private UserDetail userDetail;
    @SerializedName("restaurant_detail")
    private RestaurantDetail restaurantDetail;
    /**
     * Holds a pickup and a delivery stop per element; a null list and an empty list are both
     * possible and mean different replies.
     */
    @SerializedName("address_detail")
    private List<AddressDetail> addressDetail;
    @SerializedName("bill_detail")
    private List<BillDetail> billDetail;
    /**
     * Note that bill_amount appears both here and in BillDetail; the two are mapped independently
     * and may differ.
     */
    @SerializedName("request_details")
    private RequestDetail requestDetails;
    @SerializedName("food_detail")
    private List<FoodDetail> foodDetail;

    /**
     * False for a refusal and also for a reply with no status key.
     */
    public boolean getStatus() {
        return status;
    }

    /**
     * May be null; toString falls back to fixed text in that case.
     */
    public String getMessage() {
        return message;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getRequest_status() {
        return request_status;
    }

    /** The raw version text; DriverShipmentVersion.parse turns anything non-canonical into 0. */
    public String getShipmentVersion() {
        return shipmentVersion;
    }

    /**
     * 0 when the key is missing.
     */
    public int getLayout_id() {
        return layout_id;
    }

    public String getOrderedTime() {
        return orderedTime;
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getCustomerOrderReference() {
        return customerOrderReference;
    }

    /** The server's has_attachment flag; the PDF itself is fetched from request_attachment. */
    public boolean hasAttachment() {
        return attachment;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    /** The server's assignment_release_allowed flag: whether this driver may hand the mission back. */
    public boolean allowsAssignmentRelease() {
        return assignmentReleaseAllowed;
    }

    /**
     * Null when user_detail is absent, so check before calling its getters.
     */
    public UserDetail getUserDetail() {
        return userDetail;
    }

    public RestaurantDetail getRestaurantDetail() {
        return restaurantDetail;
    }

    /**
     * Null when address_detail is absent, so a loop over it needs a null check first.
     */
    public List<AddressDetail> getAddressDetail() {
        return addressDetail;
    }

    public List<BillDetail> getBillDetail() {
        return billDetail;
    }

    public RequestDetail getRequestDetails() {
        return requestDetails;
    }

    public List<FoodDetail> getFoodDetail() {
        return foodDetail;
    }

    /** A refused reply is shown by its server message. */
    @Override
    public String toString() {
        // The message is returned whatever the status; for example a refused reply with no message
        // shows "Missione non disponibile".
        return message != null ? message : "Missione non disponibile";
    }

    public static class UserDetail {
        /**
         * Primitive, so a missing id reads as 0.
         */
        private int id;
        private String name;
        private String phone;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    public static class RestaurantDetail {
        @SerializedName("restaurant_name")
        private String restaurantName;
        private String address;
        private String phone;
        private String image;

        public String getRestaurantName() {
            return restaurantName;
        }

        public String getAddress() {
            return address;
        }

        public String getPhone() {
            return phone;
        }

        public String getImage() {
            return image;
        }
    }

    /** Pickup (s_) and delivery (d_) stop; a missing coordinate stays 0. */
    public static class AddressDetail {
        /**
         * Address texts stay null when missing while the coordinates fall back to 0, so a stop at
         * exactly 0,0 cannot be told from one without coordinates.
         */
        @SerializedName("s_address")
        private String sAddress;
        @SerializedName("d_address")
        private String dAddress;
        @SerializedName("s_lat")
        private double sLat;
        @SerializedName("s_lng")
        private double sLng;
        @SerializedName("d_lat")
        private double dLat;
        @SerializedName("d_lng")
        private double dLng;
        /**
         * These three map by field name and are separate from s_address and d_address; both sets
         * are kept as sent.
         */
        private String pickup_address;
        private String pickup_name;
        private String drop_name;

        public String getSAddress() {
            return sAddress;
        }

        public String getDAddress() {
            return dAddress;
        }

        public double getSLat() {
            return sLat;
        }

        public double getSLng() {
            return sLng;
        }

        public double getDLat() {
            return dLat;
        }

        public double getDLng() {
            return dLng;
        }

        public String getPickup_address() {
            return pickup_address;
        }

        public String getPickup_name() {
            return pickup_name;
        }

        public String getDrop_name() {
            return drop_name;
        }
    }

    /** Bill lines; paid and cod are 1 when set. A new instance stands for a missing bill. */
    public static class BillDetail {
        /**
         * Stored as sent; the getters do not turn other numbers into 0 or 1, and a missing key
         * reads as 0.
         */
        private int paid;
        private int cod;
        /**
         * Amounts stay text; LuceBackendValues.decimal can turn them into numbers, reading a comma
         * as the decimal point and giving null for unreadable text.
         */
        private String tax;
        @SerializedName("item_total")
        private String itemTotal;
        @SerializedName("offer_discount")
        private String offerDiscount;
        @SerializedName("packaging_charge")
        private String packagingCharge;
        @SerializedName("delivery_charge")
        private String deliveryCharge;
        @SerializedName("bill_amount")
        private String billAmount;

        public int getPaid() {
            return paid;
        }

        public int getCod() {
            return cod;
        }

        public String getTax() {
            return tax;
        }

        public String getItemTotal() {
            return itemTotal;
        }

        public String getOfferDiscount() {
            return offerDiscount;
        }

        public String getPackagingCharge() {
            return packagingCharge;
        }

        public String getDeliveryCharge() {
            return deliveryCharge;
        }

        public String getBillAmount() {
            return billAmount;
        }
    }

    public static class RequestDetail {
        private String bill_amount;
        private String package_type;
        private String pickup_inst;
        private String drop_inst;
        private String instruction;
        @SerializedName("delivery_boy_commission")
        private Double deliveryBoyCommission;
        @SerializedName("payment_method")
        private String paymentMethod;
        @SerializedName("created_through")
        private String createdThrough;

        public String getBill_amount() {
            return bill_amount;
        }

        public String getPackage_type() {
            return package_type;
        }

        public String getPickup_inst() {
            return pickup_inst;
        }

        public String getDrop_inst() {
            return drop_inst;
        }

        public String getInstruction() {
            return instruction;
        }

        /**
         * May return null; unboxing it straight into a double throws NullPointerException.
         */
        public Double getDeliveryBoyCommission() {
            return deliveryBoyCommission;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public String getCreatedThrough() {
            return createdThrough;
        }
    }

    /** One item of the mission: its name, quantity and price as sent. */
    public static class FoodDetail {
        /**
         * Same three fields as ItemList but a separate class, so Gson maps food_detail here and
         * item_list there.
         */
        private String name;
        private String quantity;
        private String price;

        public String getName() {
            return name;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getPrice() {
            return price;
        }
    }
}
