/*
 * A generation counter ties each logout completion to the attempt that started it, so late results
 * from older attempts are ignored. confirmed accepts only one strictly formed success body.
 */
package com.cyromex.zingodelivery.Common;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

/** Generation-owned logout outcome. */
public final class DriverLogoutState {
    public enum Outcome { NONE, PENDING, SERVER_CONFIRMED, LOCAL_ONLY_UNKNOWN }

    private long generation;
    private Outcome outcome = Outcome.NONE;

    public synchronized void sessionChanged() {
        // Bumping the generation makes any outstanding ticket stale.
        generation++;
        outcome = Outcome.NONE;
    }

    public synchronized long begin() {
        generation++;
        outcome = Outcome.PENDING;
        return generation;
    }

    public synchronized Outcome outcome() { return outcome; }

    /** Returns null for stale work or while a user is logged in; otherwise records the outcome once. */
    public synchronized Outcome complete(long ticket, boolean replacementPrincipalActive, boolean confirmed) {
        // For example, begin returns 3, sessionChanged raises the generation to 4, and a
        // completion carrying ticket 3 is ignored. A second completion for the same ticket sees a
        // non-PENDING outcome and returns null.
        if (ticket != generation || replacementPrincipalActive || outcome != Outcome.PENDING) return null;
        return outcome = confirmed ? Outcome.SERVER_CONFIRMED : Outcome.LOCAL_ONLY_UNKNOWN;
    }

    /** Recognises only the exact, bounded driver logout success body. */
    public static boolean confirmed(int code, String rawBody) {
        if (code != 200 || rawBody == null || rawBody.length() > 4096) return false;
        try (JsonReader reader = new JsonReader(new StringReader(rawBody))) {
            // Strict mode rejects non-standard JSON such as unquoted names or single quotes.
            reader.setLenient(false);
            boolean status = false;
            boolean loggedOut = false;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Each key may appear once; a false status, a different code, a repeated key or
                // any other key makes the body unconfirmed.
                // {"status":true,"code":"DRIVER_LOGGED_OUT"} passes, while adding any extra field
                // fails.
                if ("status".equals(name) && !status && reader.peek() == JsonToken.BOOLEAN && reader.nextBoolean()) {
                    status = true;
                } else if ("code".equals(name) && !loggedOut && reader.peek() == JsonToken.STRING
                        && "DRIVER_LOGGED_OUT".equals(reader.nextString())) {
                    loggedOut = true;
                } else {
                    return false;
                }
            }
            reader.endObject();
            // Content after the closing brace also rejects the body.
            return status && loggedOut && reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }
}
