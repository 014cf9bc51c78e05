/*
 * Combines feature-gate booleans with an exact project-id comparison to decide which driver
 * runtime features may run. A separate check decides whether an assigned request can be released.
 * Every method is a pure static function with no shared state.
 */
package com.cyromex.zingodelivery.Common;

/** Pure capability composition from feature gates and project identifiers. */
public final class DriverRuntimeCapabilities {

    private DriverRuntimeCapabilities() {}

    /**
     * Both ids must be non-null and free of surrounding whitespace, and the app id must be
     * non-empty. Nothing is trimmed, so "abc " never matches "abc".
     */
    public static boolean projectMatches(String appProjectId, String runtimeProjectId) {
        return appProjectId != null
                && runtimeProjectId != null
                && !appProjectId.trim().isEmpty()
                && appProjectId.equals(appProjectId.trim())
                && runtimeProjectId.equals(runtimeProjectId.trim())
                && appProjectId.equals(runtimeProjectId);
    }

    public static boolean messaging(
            boolean realtimeEnabled, boolean pushEnabled, String appProjectId, String runtimeProjectId) {
        return (realtimeEnabled || pushEnabled)
                && projectMatches(appProjectId, runtimeProjectId);
    }

    public static boolean dispatch(
            boolean backendGateEnabled, String appProjectId, String runtimeProjectId) {
        return backendGateEnabled && projectMatches(appProjectId, runtimeProjectId);
    }

    public static boolean communications(
            boolean backendGateEnabled, String appProjectId, String runtimeProjectId) {
        return backendGateEnabled && projectMatches(appProjectId, runtimeProjectId);
    }

    /**
     * Release needs status exactly "2" or "3" and a request id strictly between 0 and
     * Long.MAX_VALUE.
     */
    public static boolean canRelease(
            boolean authorized, boolean dispatchActive, String status, long requestId) {
        return authorized
                && dispatchActive
                && requestId > 0
                && requestId < Long.MAX_VALUE
                && ("2".equals(status) || "3".equals(status));
    }
}
