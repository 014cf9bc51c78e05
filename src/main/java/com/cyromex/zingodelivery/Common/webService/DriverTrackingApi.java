/*
 * Declares the location and route-plan calls on a dedicated Retrofit client. It has shorter
 * timeouts than APIClient, no retries or redirects, and wraps every request that has a body in
 * OneShotMutationBody. Location posts serialize a DriverLocationRequest, while the route-plan
 * endpoints exchange untyped Gson JsonObject values and leave field access to the caller.
 */
package com.cyromex.zingodelivery.Common.webService;

import com.cyromex.zingodelivery.Models.DriverLocationRequest;
import com.cyromex.zingodelivery.Models.DriverLocationResponse;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DriverTrackingApi {
    @POST("location")
    Call<DriverLocationResponse> location(@HeaderMap Map<String, String> headers, @Body DriverLocationRequest request);

    @POST("shift-location")
    Call<DriverLocationResponse> shiftLocation(@HeaderMap Map<String, String> headers, @Body DriverLocationRequest request);

    /**
     * The no-store header is a fixed request header, sent with these GETs alongside the caller's
     * header map.
     */
    @GET("route-plan")
    @Headers("Cache-Control: no-store")
    Call<JsonObject> routePlan(@HeaderMap Map<String, String> headers);

    @GET("tracking-context")
    @Headers("Cache-Control: no-store")
    Call<JsonObject> context(@HeaderMap Map<String, String> headers);

    @GET("route-preview/{requestId}")
    @Headers("Cache-Control: no-store")
    Call<JsonObject> routePreview(@HeaderMap Map<String, String> headers, @Path("requestId") String requestId);

    @POST("route-plan/order")
    Call<JsonObject> saveRouteOrder(@HeaderMap Map<String, String> headers, @Body JsonObject body);

    @POST("route-plan/refresh")
    Call<JsonObject> refreshRoutePlan(@HeaderMap Map<String, String> headers, @Body JsonObject body);

    /**
     * Connect is limited to 8 seconds and reads and writes to 12, while callTimeout caps the whole
     * call, including the wrapped body upload, at 15 seconds.
     */
    static OkHttpClient httpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    if (request.body() == null) return chain.proceed(request);
                    return chain.proceed(request.newBuilder()
                            .method(request.method(), new OneShotMutationBody(request.body()))
                            .build());
                })
                .build();
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit instance, so callers that keep one
     * DriverTrackingApi reuse its connection pool instead of creating another for each request.
     */
    static DriverTrackingApi create() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("driver.api.base", "https://api.courier-backend.example/api/providerApi/"))
                .client(httpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DriverTrackingApi.class);
    }
}
