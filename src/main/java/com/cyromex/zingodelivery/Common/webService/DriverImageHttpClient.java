/*
 * Builds an OkHttp client for image downloads that sends a request only when the
 * DriverImageUrlPolicy accepts its URL and the method is GET. The policy is captured by the
 * interceptor and consulted on every request, so a null result or any other method fails the call
 * with an IOException.
 */
package com.cyromex.zingodelivery.Common.webService;

import com.cyromex.zingodelivery.Common.DriverImageUrlPolicy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class DriverImageHttpClient {

    private DriverImageHttpClient() {
    }

    public static OkHttpClient create(DriverImageUrlPolicy policy) {
        if (policy == null) throw new IllegalArgumentException("Image policy required");
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    String qualified = policy.qualify(chain.request().url().toString());
                    if (qualified == null || !"GET".equals(chain.request().method())) {
                        throw new IOException("Unqualified image URL");
                    }
                    // The outgoing request is built from scratch, so the original request's
                    // headers and any body are dropped and only the qualified URL and an image
                    // Accept header are sent.
                    return chain.proceed(new Request.Builder()
                            .url(qualified)
                            .get()
                            .header("Accept", "image/*")
                            .build());
                })
                .build();
    }
}
