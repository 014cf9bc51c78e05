/*
 * Maps a login failure to a fixed code by walking the throwable and its cause chain and checking
 * each link by exception type alone. The first link that matches decides the code; chains that are
 * cyclic, longer than the bound, or whose getCause throws end as OTHER.
 */
package com.cyromex.zingodelivery.Common;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** Bounded classifier for login transport failures; never inspects message text. */
public final class DriverLoginFailureCode {
    public enum Code {
        DNS_LOOKUP_FAILED,
        NETWORK_TIMEOUT,
        CONNECT_FAILED,
        SOCKET_FAILURE,
        TLS_FAILURE,
        RESPONSE_CONVERSION_FAILED,
        OTHER
    }

    /**
     * At most eight links are examined, which bounds the work on long chains.
     */
    private static final int MAX_CAUSE_DEPTH = 8;

    private DriverLoginFailureCode() { }

    public static Code classify(Throwable throwable) {
        Throwable current = throwable;
        Throwable[] seen = new Throwable[MAX_CAUSE_DEPTH];
        for (int depth = 0; depth < MAX_CAUSE_DEPTH && current != null; depth++) {
            // Identity comparison against earlier links: a cause chain that loops back returns
            // OTHER.
            for (int index = 0; index < depth; index++) if (seen[index] == current) return Code.OTHER;
            seen[depth] = current;
            if (current instanceof UnknownHostException) return Code.DNS_LOOKUP_FAILED;
            if (current instanceof SocketTimeoutException) return Code.NETWORK_TIMEOUT;
            if (current instanceof SSLException) return Code.TLS_FAILURE;
            // Both types extend SocketException, so they must be tested before the general
            // SocketException check.
            if (current instanceof ConnectException || current instanceof NoRouteToHostException) {
                return Code.CONNECT_FAILED;
            }
            if (current instanceof SocketException) return Code.SOCKET_FAILURE;
            if (current instanceof JsonParseException || current instanceof MalformedJsonException) {
                return Code.RESPONSE_CONVERSION_FAILED;
            }
            // On the last permitted link there is no point fetching another cause.
            if (depth + 1 >= MAX_CAUSE_DEPTH) return Code.OTHER;
            try {
                current = current.getCause();
            } catch (RuntimeException adversarialThrowable) {
                return Code.OTHER;
            }
        }
        return Code.OTHER;
    }
}
