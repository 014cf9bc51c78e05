/*
 * Persistent record of each mission status change or assignment release the driver sends, kept in
 * DriverMutationStore per driver (API base and driver id) and mission, one unresolved operation per
 * mission. begin/beginRelease open an operation and give its Ticket, whose uuid (a canonical
 * lowercase UUID) is the Idempotency-Key and the release command_id; outcome records the reply
 * code (0 = transport failure) and drops an operation the server definitely refused (a 4xx other
 * than 408/409); abandon, for a ticket whose call was dropped, records nothing (the operation stays
 * pending until reconciled) and never throws; pending and pendingOperations read what is
 * unresolved. The reconcile methods compare the operation with what the server shows afterwards
 * (status and shipment version of the detail, the current booking or the history, or the release
 * receipt) and answer a Reading: OBSERVED (applied) or SUPERSEDED (the mission moved on) or
 * RELEASED, each of which resolves and forgets the operation; RETRY when the mission's own detail
 * proves it was not applied and it may be sent again with the same uuid (retry, only after the
 * driver confirms, at most MAX_SENDS sends); BLOCKED when the evidence contradicts the operation;
 * UNKNOWN while nothing proves either way; NONE when nothing is pending. A store that cannot be
 * read or written makes these methods throw.
 */
package com.cyromex.zingodelivery.Common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class DriverMutationJournal {
    public enum Kind { STATUS_CHANGE, RELEASE_ASSIGNMENT }

    public enum State { NONE, OBSERVED, SUPERSEDED, RELEASED, RETRY, BLOCKED, UNKNOWN }

    private static final int MAX_SENDS = 3;
    private static final Set<String> TRANSITIONS = new HashSet<>(Arrays.asList(
            "2>3", "3>4", "4>5", "5>6", "5>7", "6>7"));
    private static final String PREFIX = "op|";
    /** One lock for every journal instance, since they share the store. */
    private static final Object LOCK = new Object();
    private static final Gson GSON = new Gson();

    /** Who sends: the API base and the driver's credentials. */
    public static final class Session {
        private final String apiBase, authId, authToken;

        public Session(String apiBase, String authId, String authToken) {
            if (apiBase == null || apiBase.trim().isEmpty() || authId == null
                    || !authId.matches("[1-9][0-9]{0,18}") || authToken == null
                    || authToken.trim().isEmpty()) {
                throw new IllegalArgumentException("Incomplete session");
            }
            this.apiBase = apiBase;
            this.authId = authId;
            this.authToken = authToken;
        }

        public boolean same(Session other) {
            return other != null && apiBase.equals(other.apiBase) && authId.equals(other.authId)
                    && authToken.equals(other.authToken);
        }

        /** Operations belong to the driver, so they survive a new sign-in of the same driver. */
        String scope() {
            return apiBase + "#" + authId;
        }
    }

    public static final class Ticket {
        public final String uuid, request, target;
        public final long expectedVersion;
        public final Kind kind;
        final String scope;

        Ticket(Entry entry) {
            uuid = entry.uuid;
            request = entry.request;
            target = entry.target;
            expectedVersion = entry.expectedVersion;
            kind = entry.kind;
            scope = entry.scope;
        }
    }

    public static final class Pending {
        public final String uuid, request;
        public final long expectedVersion, createdAt;
        public final Kind kind;

        Pending(Entry entry) {
            uuid = entry.uuid;
            request = entry.request;
            expectedVersion = entry.expectedVersion;
            createdAt = entry.createdAt;
            kind = entry.kind;
        }
    }

    public static final class Reading {
        public final State state;
        public final String request, uuid;

        Reading(State state, String request, String uuid) {
            this.state = state;
            this.request = request;
            this.uuid = uuid;
        }
    }

    private final DriverMutationStore store;

    public DriverMutationJournal(DriverMutationStore store) {
        this.store = store;
    }

    public static boolean supports(String fromStatus, String toStatus) {
        return TRANSITIONS.contains(fromStatus + ">" + toStatus);
    }

    public Ticket begin(Session session, String requestId, String fromStatus, String targetStatus,
                        long expectedVersion, long nowMillis) {
        if (!supports(fromStatus, targetStatus)) return null;
        return open(session, requestId, Kind.STATUS_CHANGE, fromStatus, targetStatus,
                expectedVersion, nowMillis);
    }

    public Ticket beginRelease(Session session, String requestId, String fromStatus,
                               long expectedVersion, long nowMillis) {
        if (!"2".equals(fromStatus) && !"3".equals(fromStatus)) return null;
        return open(session, requestId, Kind.RELEASE_ASSIGNMENT, fromStatus, null,
                expectedVersion, nowMillis);
    }

    public void outcome(Ticket ticket, Session session, int httpCode) {
        if (ticket == null) return;
        synchronized (LOCK) {
            Entry entry = load(ticket.scope, ticket.request);
            if (entry == null || !entry.uuid.equals(ticket.uuid)) return;
            if (httpCode >= 400 && httpCode < 500 && httpCode != 408 && httpCode != 409) {
                store.remove(key(entry.scope, entry.request));
                return;
            }
            entry.code = httpCode;
            save(entry);
        }
    }

    /** The operation stays as it was recorded; reconciliation still settles it. */
    public void abandon(Ticket ticket) {
    }

    public Pending pending(Session session, String requestId) {
        if (session == null || requestId == null) return null;
        synchronized (LOCK) {
            Entry entry = load(session.scope(), requestId);
            return entry == null ? null : new Pending(entry);
        }
    }

    /** Every unresolved operation of the session's driver, oldest first. */
    public List<Pending> pendingOperations(Session session) {
        List<Pending> all = new ArrayList<>();
        if (session == null) return all;
        synchronized (LOCK) {
            for (String key : store.keys(PREFIX + session.scope() + "|")) {
                all.add(new Pending(parse(store.read(key))));
            }
        }
        Collections.sort(all, (a, b) -> Long.compare(a.createdAt, b.createdAt));
        return all;
    }

    public Ticket retry(Session session, String requestId, Reading reading, long nowMillis,
                        boolean userConfirmed) {
        if (!userConfirmed || session == null || reading == null || reading.state != State.RETRY
                || requestId == null || !requestId.equals(reading.request)) return null;
        synchronized (LOCK) {
            Entry entry = load(session.scope(), requestId);
            if (entry == null || !entry.uuid.equals(reading.uuid) || entry.sends >= MAX_SENDS) {
                return null;
            }
            entry.sends++;
            entry.code = -1;
            save(entry);
            return new Ticket(entry);
        }
    }

    /** Evidence that may come from the current booking or the history: never allows a retry. */
    public Reading reconcile(Session session, String requestId, String observedRequestId,
                             String observedStatus, long observedVersion, long nowMillis) {
        return settleStatus(session, requestId, observedRequestId, observedStatus,
                observedVersion, false);
    }

    /** Evidence from this session's own detail of the mission. */
    public Reading reconcileOwnedDetail(Session session, String requestId, String observedRequestId,
                                        String observedStatus, long observedVersion, long nowMillis) {
        return settleStatus(session, requestId, observedRequestId, observedStatus,
                observedVersion, true);
    }

    /**
     * A release still pending while this session can read the mission's detail. A release that
     * had been applied would have taken the mission away, so a newer version means the mission
     * moved on, and the same version and status mean the release was not applied: it may be sent
     * again once the receipt lookup has answered that the command is unknown.
     */
    public Reading reconcileReleaseOwnedDetail(Session session, String requestId,
                                               String observedRequestId, String observedStatus,
                                               long observedVersion, long nowMillis,
                                               boolean receiptAlreadyProbed404) {
        synchronized (LOCK) {
            Entry entry = session == null || requestId == null ? null : load(session.scope(), requestId);
            if (entry == null) return new Reading(State.NONE, requestId, null);
            if (entry.kind != Kind.RELEASE_ASSIGNMENT || observedStatus == null
                    || !requestId.equals(observedRequestId)) return unknown(entry);
            if (observedVersion > entry.expectedVersion) return resolve(entry, State.SUPERSEDED);
            if (observedVersion == entry.expectedVersion && entry.from.equals(observedStatus.trim())) {
                return receiptAlreadyProbed404 ? notApplied(entry) : unknown(entry);
            }
            return new Reading(State.BLOCKED, entry.request, entry.uuid);
        }
    }

    public Reading reconcileReleaseReceipt(Session sendingSession, Session currentSession,
                                           String requestId, String uuid,
                                           DriverAssignmentReleaseReceipt receipt, long nowMillis) {
        synchronized (LOCK) {
            if (sendingSession == null || !sendingSession.same(currentSession) || requestId == null) {
                return new Reading(State.UNKNOWN, requestId, uuid);
            }
            Entry entry = load(currentSession.scope(), requestId);
            if (entry == null) return new Reading(State.NONE, requestId, null);
            if (entry.kind != Kind.RELEASE_ASSIGNMENT || !entry.uuid.equals(uuid)) return unknown(entry);
            if (receipt != null && receipt.matches(new Pending(entry))) {
                return resolve(entry, State.RELEASED);
            }
            return unknown(entry);
        }
    }

    private Reading settleStatus(Session session, String requestId, String observedRequestId,
                                 String observedStatus, long observedVersion, boolean owned) {
        synchronized (LOCK) {
            Entry entry = session == null || requestId == null ? null : load(session.scope(), requestId);
            if (entry == null) return new Reading(State.NONE, requestId, null);
            if (entry.kind != Kind.STATUS_CHANGE || observedStatus == null
                    || !requestId.equals(observedRequestId)) return unknown(entry);
            String status = observedStatus.trim();
            boolean reached = status.equals(entry.target) || rank(status) > rank(entry.target);
            // History rows may carry no version: only a status at or past the target tells.
            if (observedVersion <= 0L) return reached ? resolve(entry, State.OBSERVED) : unknown(entry);
            if (observedVersion > entry.expectedVersion) {
                return resolve(entry, reached ? State.OBSERVED : State.SUPERSEDED);
            }
            if (observedVersion == entry.expectedVersion && status.equals(entry.from)) {
                return owned ? notApplied(entry) : unknown(entry);
            }
            return new Reading(State.BLOCKED, entry.request, entry.uuid);
        }
    }

    /** Not applied: may be sent again unless the server had accepted it or sends ran out. */
    private Reading notApplied(Entry entry) {
        boolean accepted = entry.code >= 200 && entry.code < 300;
        return new Reading(!accepted && entry.sends < MAX_SENDS
                ? State.RETRY : State.BLOCKED, entry.request, entry.uuid);
    }

    private Reading resolve(Entry entry, State state) {
        store.remove(key(entry.scope, entry.request));
        return new Reading(state, entry.request, entry.uuid);
    }

    private static Reading unknown(Entry entry) {
        return new Reading(State.UNKNOWN, entry.request, entry.uuid);
    }

    private static int rank(String status) {
        return status != null && status.matches("[2-7]") ? Integer.parseInt(status) : -1;
    }

    private Ticket open(Session session, String requestId, Kind kind, String from, String target,
                        long expectedVersion, long nowMillis) {
        if (session == null || requestId == null || !requestId.matches("[1-9][0-9]{0,18}")
                || expectedVersion < 1L) return null;
        synchronized (LOCK) {
            if (store.read(key(session.scope(), requestId)) != null) return null;
            Entry entry = new Entry();
            entry.uuid = UUID.randomUUID().toString();
            entry.scope = session.scope();
            entry.request = requestId;
            entry.kind = kind;
            entry.from = from;
            entry.target = target;
            entry.expectedVersion = expectedVersion;
            entry.createdAt = nowMillis;
            entry.code = -1;
            entry.sends = 1;
            save(entry);
            return new Ticket(entry);
        }
    }

    private static String key(String scope, String requestId) {
        return PREFIX + scope + "|" + requestId;
    }

    private Entry load(String scope, String requestId) {
        String raw = store.read(key(scope, requestId));
        return raw == null ? null : parse(raw);
    }

    private void save(Entry entry) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", entry.uuid);
        json.addProperty("scope", entry.scope);
        json.addProperty("request", entry.request);
        json.addProperty("kind", entry.kind.name());
        json.addProperty("from", entry.from);
        json.addProperty("target", entry.target);
        json.addProperty("expected_version", entry.expectedVersion);
        json.addProperty("created_at", entry.createdAt);
        json.addProperty("code", entry.code);
        json.addProperty("sends", entry.sends);
        store.write(key(entry.scope, entry.request), json.toString());
    }

    /** A stored entry that cannot be read makes the journal unusable rather than silently empty. */
    private static Entry parse(String raw) {
        JsonObject json = GSON.fromJson(raw, JsonObject.class);
        Entry entry = new Entry();
        entry.uuid = json.get("uuid").getAsString();
        entry.scope = json.get("scope").getAsString();
        entry.request = json.get("request").getAsString();
        entry.kind = Kind.valueOf(json.get("kind").getAsString());
        entry.from = json.get("from").getAsString();
        JsonElement target = json.get("target");
        entry.target = target == null || target.isJsonNull() ? null : target.getAsString();
        entry.expectedVersion = json.get("expected_version").getAsLong();
        entry.createdAt = json.get("created_at").getAsLong();
        entry.code = json.get("code").getAsInt();
        entry.sends = json.get("sends").getAsInt();
        return entry;
    }

    private static final class Entry {
        String uuid, scope, request, from, target;
        Kind kind;
        long expectedVersion, createdAt;
        int code, sends;
    }
}
