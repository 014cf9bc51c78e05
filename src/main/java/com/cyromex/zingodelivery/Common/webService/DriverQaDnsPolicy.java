/*
 * Chooses the OkHttp DNS resolver for a profile and checks that the base URL agrees with that
 * profile, throwing IllegalArgumentException on any mismatch.
 */
package com.cyromex.zingodelivery.Common.webService;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Objects;

import okhttp3.Dns;

public final class DriverQaDnsPolicy {
    private static final String QA_BASE_URL = "https://api.courier-backend.example:8443/api/providerApi/";
    private static final String QA_HOST = "api.courier-backend.example";
    private DriverQaDnsPolicy() {}

    public static Dns select(boolean qaProfile, String baseUrl, Dns delegate) {
        Objects.requireNonNull(delegate, "DNS_DELEGATE_REQUIRED");
        if (qaProfile) {
            // The QA profile accepts only the exact QA base URL string, port 8443 included; any
            // other string, even one with a differently cased host, is rejected.
            if (!QA_BASE_URL.equals(baseUrl)) {
                throw new IllegalArgumentException("QA_DNS_PROFILE_URL_MISMATCH");
            }
            // The QA profile resolves only the QA host, and only to loopback.
            return host -> {
                if (!QA_HOST.equals(host)) throw new UnknownHostException("QA_DNS_HOST_NOT_ALLOWED");
                return Collections.singletonList(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            };
        }
        URI uri;
        try { uri = URI.create(Objects.requireNonNull(baseUrl)); } catch (IllegalArgumentException | NullPointerException error) { throw new IllegalArgumentException("QA_DNS_INVALID_BASE_URL"); }
        // A non-QA URL may not point at the QA host on port 8443. A URL with no port gives getPort
        // of -1, so APIClient's portless base URL passes and gets the delegate back.
        if (QA_HOST.equalsIgnoreCase(uri.getHost()) && uri.getPort() == 8443) {
            throw new IllegalArgumentException("QA_DNS_PROFILE_URL_MISMATCH");
        }
        return delegate;
    }
}
