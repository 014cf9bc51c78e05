/*
 * Holds the driver's wish to release a mission while its confirmation dialog waits. request issues
 * a generation for a session and mission (a newer one replaces an older one); ready says whether
 * the dialog for that generation may show now and remembers the status and version it shows;
 * confirm, at the tap, answers SEND when nothing has changed since, REFRESH when the mission or its
 * freshness changed (ask again), and NONE for a stale or cancelled generation. cancel drops one
 * generation, or all.
 */
package com.cyromex.zingodelivery.Common;

public final class DriverReleaseConfirmation {
    public enum Decision { SEND, REFRESH, NONE }

    private long lastGeneration;
    private long generation;
    private DriverMutationJournal.Session session;
    private String requestId;
    private String shownStatus;
    private long shownVersion;

    public synchronized long request(DriverMutationJournal.Session session, String requestId) {
        if (session == null || requestId == null || requestId.trim().isEmpty()) return 0L;
        generation = ++lastGeneration;
        this.session = session;
        this.requestId = requestId;
        shownStatus = null;
        shownVersion = 0L;
        return generation;
    }

    public synchronized long pendingGeneration() {
        return generation;
    }

    public synchronized boolean ready(long gen, DriverMutationJournal.Session current,
                                      String requestId, String status, long version,
                                      boolean releaseAvailable, boolean fresh) {
        if (!holds(gen, current, requestId, status, version, releaseAvailable, fresh)) return false;
        shownStatus = status;
        shownVersion = version;
        return true;
    }

    public synchronized Decision confirm(long gen, DriverMutationJournal.Session current,
                                         String requestId, String status, long version,
                                         boolean releaseAvailable, boolean fresh) {
        if (gen == 0L || gen != generation || shownStatus == null) return Decision.NONE;
        boolean send = shownStatus.equals(status) && shownVersion == version
                && holds(gen, current, requestId, status, version, releaseAvailable, fresh);
        generation = 0L;
        return send ? Decision.SEND : Decision.REFRESH;
    }

    public synchronized void cancel(long gen) {
        if (gen != 0L && gen == generation) generation = 0L;
    }

    public synchronized void cancel() {
        generation = 0L;
    }

    private boolean holds(long gen, DriverMutationJournal.Session current, String requestId,
                          String status, long version, boolean releaseAvailable, boolean fresh) {
        return gen != 0L && gen == generation && current != null && current.same(session)
                && this.requestId.equals(requestId)
                && ("2".equals(status) || "3".equals(status)) && version >= 1L
                && releaseAvailable && fresh;
    }
}
