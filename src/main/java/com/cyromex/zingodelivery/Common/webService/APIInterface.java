/*
 * Declares the provider API endpoints as Retrofit calls resolved against the base URL set in
 * APIClient. Each method returns an unexecuted Call that the caller runs with execute or enqueue.
 * Authenticated endpoints take a header map supplied on each call, while login and sendOtp send
 * only form fields. Responses are mapped into model classes by the Gson converter that APIClient
 * registers.
 */
package com.cyromex.zingodelivery.Common.webService;

import com.cyromex.zingodelivery.Common.DriverAssignmentReleaseReceipt;
import com.cyromex.zingodelivery.Models.DailyEarningsResponse;
import com.cyromex.zingodelivery.Models.DriverCommunicationResponse;
import com.cyromex.zingodelivery.Models.DriverLocationRequest;
import com.cyromex.zingodelivery.Models.DriverLocationResponse;
import com.cyromex.zingodelivery.Models.HistoryResponse;
import com.cyromex.zingodelivery.Models.LoginPojo;
import com.cyromex.zingodelivery.Models.PayoutsResponse;
import com.cyromex.zingodelivery.Models.ProfileDetailsResponse;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.Models.RequestOrderDetailPojo;
import com.cyromex.zingodelivery.Models.SendOtpResponse;
import com.cyromex.zingodelivery.Models.SuccessPojo;
import com.cyromex.zingodelivery.Models.UpdateRequestPojo;
import com.cyromex.zingodelivery.Models.WeeklyEarningsResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface APIInterface {

    @GET("get_profile")
    Call<ProfileDetailsResponse> getProfile(@HeaderMap HashMap<String, String> headers);

    @GET("get_order_status")
    Call<RequestDetailPojo> getCurrentBooking(@HeaderMap HashMap<String, String> headers);

    @GET("get_order_status_new")
    Call<RequestDetailPojo> getCurrentBookingNew(@HeaderMap HashMap<String, String> headers);

    @GET("get_order_list")
    Call<RequestOrderDetailPojo> getOrderList(@HeaderMap HashMap<String, String> headers);

    @GET("payout_details")
    Call<PayoutsResponse> getPayouts(@HeaderMap HashMap<String, String> headers);

    /**
     * Because the path is marked encoded, the caller's endPoint string goes into the URL as
     * written, so it can contain slashes and is resolved relative to the base URL; params are sent
     * as form-encoded fields.
     */
    @POST("{url}")
    @FormUrlEncoded
    Call<LoginPojo> login(@Path(value = "url", encoded = true) String endPoint, @FieldMap Map<String, String> params);

    @GET("request_attachment/{requestId}")
    @Streaming
    Call<ResponseBody> downloadRequestAttachment(@HeaderMap Map<String, String> headers, @Path("requestId") String requestId);

    @POST("get_address_detail")
    @FormUrlEncoded
    Call<RequestDetailPojo> getRequestDetail(@HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);

    @POST("update_request")
    @FormUrlEncoded
    Call<UpdateRequestPojo> setUpdateRequest(@HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);

    @POST("assignment_release")
    @FormUrlEncoded
    Call<DriverAssignmentReleaseReceipt> releaseAssignment(@HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);

    /**
     * Returns the same receipt type as releaseAssignment, looked up by commandId in the path, with
     * requestId sent as the request_id query parameter.
     */
    @GET("assignment_release_receipts/{commandId}")
    Call<DriverAssignmentReleaseReceipt> getAssignmentReleaseReceipt(@HeaderMap Map<String, String> headers, @Path("commandId") String commandId, @Query("request_id") String requestId);

    @POST("forgot_password")
    @FormUrlEncoded
    Call<SendOtpResponse> sendOtp(@FieldMap HashMap<String, String> params);

    @GET("order_history")
    Call<HistoryResponse> getOrderHistory(@HeaderMap HashMap<String, String> headers);

    /**
     * The boolean is form-encoded as its text value, true or false.
     */
    @POST("device_token_update")
    @FormUrlEncoded
    Call<SuccessPojo> updateDeviceToken(@HeaderMap Map<String, String> headers, @Field("device_token") String token, @Field("device_type") String deviceType, @Field("notifications_enabled") boolean notificationsEnabled);

    @FormUrlEncoded
    @POST("today_earnings")
    Call<DailyEarningsResponse> getEarning(@HeaderMap HashMap<String, String> headers,@Field("filter_date") String date);

    @FormUrlEncoded
    @POST("weekly_earnings")
    Call<WeeklyEarningsResponse> getWeeklyEarning(@HeaderMap HashMap<String, String> headers,@Field("filter_date") String date);

    /**
     * Monthly earnings are parsed into the same WeeklyEarningsResponse model as the weekly call.
     */
    @FormUrlEncoded
    @POST("monthly_earnings")
    Call<WeeklyEarningsResponse> getMonthlyEarning(@HeaderMap HashMap<String, String> headers, @Field("filter_date") String date);

    /**
     * The request object is serialized to JSON by the converter and sent as the body, unlike the
     * other POST methods here, which are all form-encoded.
     */
    @POST("location")
    Call<DriverLocationResponse> updateDriverLocation(@HeaderMap Map<String, String> headers, @Body DriverLocationRequest request);

    @GET("communications/{communicationId}")
    Call<DriverCommunicationResponse> getCommunication(@HeaderMap Map<String, String> headers, @Path("communicationId") String communicationId);
}
