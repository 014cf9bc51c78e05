/*
 * Fetches and displays a referenced communication for a driver while keeping the session and
 * duplicate checks consistent. process first checks permission, binding and earlier display under
 * the state's lock. It then reads outside the lock, and under the lock again confirms the session
 * is unchanged before displaying. A dedup key goes through prepare, display and then
 * markDisplayed, and the Result tells the caller whether to retry.
 */
package com.cyromex.zingodelivery.Common;

import com.cyromex.zingodelivery.Models.DriverCommunicationResponse;

import java.io.IOException;

public final class DriverCommunicationCore {
    public interface Reader {
        ReadResult read(DriverPushCore.SessionSnapshot session, DriverCommunicationPolicy.Reference reference) throws IOException;
    }

    public interface Output { void display(DriverPushCore.SessionSnapshot session, DriverCommunicationPolicy.Reference reference, DriverCommunicationResponse.Communication communication); }

    public static final class ReadResult {
        public final int statusCode; public final DriverCommunicationResponse body;
        public ReadResult(int statusCode, DriverCommunicationResponse body) { this.statusCode = statusCode; this.body = body; }
    }

    public enum Result { DISPLAYED, DUPLICATE, DROPPED, RETRYABLE }

    public interface State {
        Object lock(); boolean allowed(); DriverPushCore.SessionSnapshot snapshot();
        boolean seen(String key); boolean prepare(String key); boolean markDisplayed(String key);
    }

    private final State state; private final Reader reader; private final Output output;

    public DriverCommunicationCore(State state, Reader reader, Output output) {
        this.state = state; this.reader = reader; this.output = output;
    }

    public Result process(DriverCommunicationPolicy.Reference reference, long epoch, boolean deduplicate) {
        final DriverPushCore.SessionSnapshot before; synchronized (state.lock()) {
            before = state.snapshot();
            if (!state.allowed() || !DriverCommunicationPolicy.bound(reference, epoch, before)) return Result.DROPPED;
            if (deduplicate && state.seen(reference.key(epoch))) return Result.DUPLICATE;
        }
        // The read runs outside the lock so slow I/O does not block other users of state. An
        // IOException can be retried; other runtime failures cannot.
        final ReadResult read; try { read = reader.read(before, reference); }
        catch (IOException retryable) { return Result.RETRYABLE; }
        catch (RuntimeException invalid) { return Result.DROPPED; }
        synchronized (state.lock()) {
            // A session that changed during the read makes the response stale, so it is dropped.
            if (!state.allowed() || !DriverCommunicationPolicy.sameSession(before, state.snapshot())) return Result.DROPPED;
            if (read == null) return Result.DROPPED;
            // Rate limiting (429) and server errors can be retried. Any other non-200 status or a
            // body that does not match is dropped.
            if (read.statusCode == 429 || read.statusCode >= 500) return Result.RETRYABLE;
            if (read.statusCode != 200 || read.body == null || !read.body.matches(reference)) return Result.DROPPED;
            // Checked again because another call may have displayed the same key during the read.
            if (deduplicate && state.seen(reference.key(epoch))) return Result.DUPLICATE;
            if (deduplicate && !state.prepare(reference.key(epoch))) return Result.DROPPED;
            try { output.display(before, reference, read.body.communication); }
            catch (RuntimeException failedDisplay) { return Result.RETRYABLE; }
            // A display that worked but could not be recorded reports RETRYABLE.
            if (deduplicate && !state.markDisplayed(reference.key(epoch))) return Result.RETRYABLE;
            return Result.DISPLAYED;
        }
    }
}
