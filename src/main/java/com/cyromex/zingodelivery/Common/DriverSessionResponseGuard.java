/*
 * Decides, under a lock the caller supplies, whether a rejected authentication response still
 * belongs to the active login. Only then does it run the caller's invalidation callback, and it
 * returns whether that callback ran.
 */
package com.cyromex.zingodelivery.Common;

import java.util.Map;

/**
 * Guards cleanup when an asynchronous authentication response reports rejection.
 *
 * <p>The session is invalidated only when the rejected request's credentials still match
 * the current login. The caller provides the same synchronization boundary used by its
 * session state.
 */
public final class DriverSessionResponseGuard {

    private DriverSessionResponseGuard() {
    }

    /**
     * Read-only view of the caller's login; headers must use the same authId and authToken keys a
     * request carried.
     */
    public interface State {
        boolean isLoggedIn();

        Map<String, String> headers();
    }

    public static boolean invalidateIfCurrent(Object lock,
                                              Map<String, String> requestHeaders,
                                              State currentState,
                                              Runnable invalidator) {
        synchronized (lock) {
            // A logged-out state, missing request headers or blank credentials all return false
            // without invalidating anything.
            if (!currentState.isLoggedIn() || requestHeaders == null) return false;
            String requestAuthId = requestHeaders.get("authId");
            String requestToken = requestHeaders.get("authToken");
            if (requestAuthId == null || requestAuthId.isEmpty()
                    || requestToken == null || requestToken.isEmpty()) return false;

            // Both id and token must equal the current ones, so a reply to a request sent under an
            // older login leaves the newer session intact.
            Map<String, String> currentHeaders = currentState.headers();
            if (currentHeaders == null
                    || !requestAuthId.equals(currentHeaders.get("authId"))
                    || !requestToken.equals(currentHeaders.get("authToken"))) return false;

            // The invalidator runs inside the lock, so no login change can slip in between the
            // match and the cleanup.
            invalidator.run();
            return true;
        }
    }
}
