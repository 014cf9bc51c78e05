/*
 * Gson-mapped reply of get_profile: a status flag and the driver's profile as flat fields. Numbers
 * (partner id, rating) arrive as their text; absent values stay null.
 */
package com.cyromex.zingodelivery.Models;

public class ProfileDetailsResponse {
    /**
     * A primitive boolean, so a reply without a status key reads as false rather than null.
     */
    private boolean status;
    private String name;
    private String partner_id;
    private String service_zone;
    private String city;
    private String phone;
    private String address;
    private String rating;
    private String driving_license_no;
    private String joining_date;
    private String bank_name;
    private String acc_no;
    private String ifsc_code;

    /**
     * Returns false both when the server refused and when the key is missing; the two cases cannot
     * be told apart from this value.
     */
    public boolean getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getPartner_id() {
        return partner_id;
    }

    public String getService_zone() {
        return service_zone;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getRating() {
        return rating;
    }

    public String getDriving_license_no() {
        return driving_license_no;
    }

    public String getJoining_date() {
        return joining_date;
    }

    public String getBank_name() {
        return bank_name;
    }

    public String getAcc_no() {
        return acc_no;
    }

    public String getIfsc_code() {
        return ifsc_code;
    }
}
