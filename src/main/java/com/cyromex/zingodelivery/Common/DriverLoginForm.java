/*
 * Validates login input locally and keeps one in-flight flag, so a second login cannot start until
 * finish is called.
 */
package com.cyromex.zingodelivery.Common;

/** Pure login form policy: local validation, credential normalisation, and in-flight lifecycle. */
public final class DriverLoginForm {
    public enum Error { NONE, PHONE, PASSWORD }

    private boolean inFlight;

    /** Trims the phone identifier; a missing value becomes empty. */
    public static String phoneIdentifier(String phone) { return phone == null ? "" : phone.trim(); }

    public static Error validate(String phone, String password) {
        // The phone needs at least five characters after trimming, so " 1234 " fails. A
        // whitespace-only password fails, but the password itself is not altered.
        if (phoneIdentifier(phone).length() < 5) return Error.PHONE;
        if (password == null || password.trim().isEmpty()) return Error.PASSWORD;
        return Error.NONE;
    }

    /**
     * Returns false while a previous attempt has not called finish.
     */
    public boolean tryBegin() {
        if (inFlight) return false;
        inFlight = true;
        return true;
    }

    public boolean inFlight() { return inFlight; }

    public void finish() { inFlight = false; }
}
