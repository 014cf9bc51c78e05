/*
 * Builds the Retrofit instance for the provider API. It uses an OkHttp client with a logging
 * interceptor set to log nothing, the DNS picked by DriverQaDnsPolicy for the non-QA profile, no
 * redirects and 60-second timeouts. When connection retries are off, it also wraps request bodies
 * in OneShotMutationBody. Both public getters call createClient(false), so each call returns a
 * new, separately built client with retries off.
 */
package com.cyromex.zingodelivery.Common.webService;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClient {

    public static Retrofit getClient() {
        return createClient(false);
    }

    public static Retrofit getMutationClient() {
        return createClient(false);
    }

    private static Retrofit createClient(boolean retryOnConnectionFailure) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder okhttp = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .dns(DriverQaDnsPolicy.select(false,
                        System.getProperty("driver.api.base", "https://api.courier-backend.example/api/providerApi/"),
                        Dns.SYSTEM))
                .retryOnConnectionFailure(retryOnConnectionFailure)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
        if (!retryOnConnectionFailure) {
            // Without retries, request bodies are wrapped as one-shot so they are never resent.
            okhttp.addInterceptor(chain -> {
                Request request = chain.request();
                // Requests without a body, such as GETs, pass through unchanged; a request with a
                // body is rebuilt from the original, keeping its method, URL and headers.
                if (request.body() == null) return chain.proceed(request);
                return chain.proceed(request.newBuilder()
                        .method(request.method(), new OneShotMutationBody(request.body()))
                        .build());
            });
        }

        OkHttpClient client = okhttp
                .build();


        return new Retrofit.Builder()
                .baseUrl(System.getProperty("driver.api.base", "https://api.courier-backend.example/api/providerApi/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }

}
