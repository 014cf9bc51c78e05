/*
 * Generation counter for asynchronous mission-detail loads. begin issues a token for a mission id;
 * a finished load is accepted only if markValid sees the same token and id while in the
 * foreground, and canActOn then allows actions on that id. pause, resume and invalidate bump the
 * generation and clear the id, so every earlier token stops matching. All methods synchronize on
 * the instance.
 */
package com.cyromex.zingodelivery.Common;

/** Tracks which mission detail load is current and whether it may be acted on while in the foreground. */
public final class MissionDetailLoadGuard {
    private long generation;
    private String missionId = "";
    private boolean valid;
    private boolean foreground = true;

    public synchronized long begin(String id) {
        // Starting a load clears validity, so neither the previous mission nor this one can be
        // acted on until this load is confirmed.
        generation++; missionId = normalize(id); valid = false;
        return generation;
    }

    public synchronized boolean isCurrent(long token, String id) {
        // Ids are compared after trimming, with null treated as empty.
        return token == generation && missionId.equals(normalize(id));
    }

    /** Marks the load valid only while in the foreground and still current. */
    public synchronized boolean markValid(long token, String id) {
        if (!foreground || !isCurrent(token, id)) return false;
        valid = true; return true;
    }

    public synchronized void markInvalid(long token, String id) {
        if (isCurrent(token, id)) valid = false;
    }

    /** True only for the valid, current mission while in the foreground. */
    public synchronized boolean canActOn(String id) {
        // Checks the id, not a token, so any caller naming the loaded mission may act on it.
        return foreground && valid && missionId.equals(normalize(id));
    }

    public synchronized void pause() {
        foreground = false; invalidate();
    }

    /** Returning to the foreground never reuses the preceding generation's loaded id. */
    public synchronized boolean resume() {
        if (foreground) return false;
        foreground = true; invalidate(); return true;
    }

    public synchronized void invalidate() {
        generation++; missionId = ""; valid = false;
    }

    private static String normalize(String value) { return value == null ? "" : value.trim(); }
}
