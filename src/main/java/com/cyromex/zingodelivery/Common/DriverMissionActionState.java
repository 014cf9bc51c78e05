/*
 * Holds a mission's server status and local flags to decide which status change the driver may
 * request next. Codes advance from "2" to "3", "4" and "5"; from "5", after the confirmation step,
 * the mission goes to "7" or "6", and "6" goes to "7". beginUpdate and beginReject set inFlight,
 * which blocks new details, confirmation and further transitions until requireVerification clears
 * it.
 */
package com.cyromex.zingodelivery.Common;

/** Pure workflow gate for driver-owned mission mutations. */
public final class DriverMissionActionState {
    private String serverStatus = "";
    private boolean inFlight;
    private boolean verificationRequired;
    private boolean confirmingDelivery;

    public String status() { return serverStatus; }
    public boolean inFlight() { return inFlight; }
    public boolean verificationRequired() { return verificationRequired; }
    public boolean confirmingDelivery() { return confirmingDelivery; }
    public boolean completed() { return "7".equals(serverStatus); }

    public boolean acceptDetail(String status) {
        if (inFlight) return false;
        // Null becomes empty and values are trimmed; fresh server detail also drops any pending
        // verification or confirmation.
        serverStatus = status == null ? "" : status.trim();
        verificationRequired = false;
        confirmingDelivery = false;
        return true;
    }

    public boolean showDeliveryConfirmation() {
        if (inFlight || verificationRequired || !"5".equals(serverStatus)) return false;
        confirmingDelivery = true;
        return true;
    }

    public void dismissConfirmation() { if (!inFlight) confirmingDelivery = false; }

    public String nextStatus(boolean bagPhotoAttached, boolean customerSignatureAttached,
            boolean canRequestVerification) {
        if (inFlight || verificationRequired) return null;
        switch (serverStatus) {
            case "2": return "3";
            case "3": return "4";
            case "4": return "5";
            case "5":
                // From "5" the confirmation step must be open first. Evidence gives "7"; without
                // it, "6" is returned if verification may be requested, otherwise null.
                if (!confirmingDelivery) return null;
                // Attached evidence completes the delivery; otherwise verification may be requested.
                if (bagPhotoAttached || customerSignatureAttached) return "7";
                return canRequestVerification ? "6" : null;
            case "6": return "7";
            default: return null;
        }
    }

    /**
     * Rejection is allowed only from "2" or "3" and only when nothing is in flight or awaiting
     * verification.
     */
    public boolean canReject() { return !inFlight && !verificationRequired && ("2".equals(serverStatus) || "3".equals(serverStatus)); }

    public boolean beginUpdate(String targetStatus, boolean bagPhotoAttached,
            boolean customerSignatureAttached, boolean canRequestVerification) {
        String next = nextStatus(bagPhotoAttached, customerSignatureAttached, canRequestVerification);
        // The target must equal the computed next status exactly; with status "4", a target of "7"
        // is refused.
        if (next == null || !next.equals(targetStatus)) return false;
        inFlight = true;
        return true;
    }

    public boolean beginReject() {
        if (!canReject()) return false;
        inFlight = true;
        return true;
    }

    /**
     * Clears inFlight but sets verificationRequired, which blocks nextStatus and canReject until
     * acceptDetail resets it.
     */
    public void requireVerification() {
        inFlight = false;
        verificationRequired = true;
        confirmingDelivery = false;
    }
}
