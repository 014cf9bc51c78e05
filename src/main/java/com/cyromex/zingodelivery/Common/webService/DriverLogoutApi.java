/*
 * Defines a standalone logout call with its own short-timeout OkHttp client, built without a
 * converter, so the caller gets the raw ResponseBody.
 */
package com.cyromex.zingodelivery.Common.webService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface DriverLogoutApi {

    @POST("logout")
    @Streaming
    Call<ResponseBody> logout(@HeaderMap Map<String, String> headers);

    /**
     * The callTimeout caps the whole call at 10 seconds. A request with a body is wrapped in
     * OneShotMutationBody as in APIClient, and every call returns a new client, so nothing is
     * shared with the other clients.
     */
    static OkHttpClient httpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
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

    static DriverLogoutApi create() {
        // Runnable::run delivers enqueue callbacks on the thread that finished the call instead of
        // on Retrofit's default callback executor.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("driver.api.base", "https://api.courier-backend.example/api/providerApi/"))
                .client(httpClient())
                .callbackExecutor(Runnable::run)
                .build()
                .create(DriverLogoutApi.class);
    }
}
