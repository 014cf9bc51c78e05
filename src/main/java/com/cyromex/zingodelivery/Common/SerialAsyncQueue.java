/*
 * Runs asynchronous operations one at a time in FIFO order. enqueue starts an operation at once
 * when nothing is running; otherwise it waits until the running one calls its completion callback
 * or throws from start, and then completeCurrent starts the next one. The running flag and the
 * queue are guarded by the instance lock, but operations always start outside it.
 */
package com.cyromex.zingodelivery.Common;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs asynchronous operations one at a time; each completion, or a thrown start, starts the next. */
public final class SerialAsyncQueue {
    public interface Operation { void start(Runnable completion); }

    private final Queue<Operation> operations = new ArrayDeque<>();
    private boolean running;

    public void enqueue(Operation operation) {
        if (operation == null) return;
        // The operation is chosen under the lock but started after it is released, so start may
        // call its completion at once without holding the lock.
        Operation next = null;
        synchronized (this) {
            operations.add(operation);
            if (!running) {
                running = true;
                next = operations.remove();
            }
        }
        if (next != null) start(next);
    }

    /**
     * Counts the running operation together with the waiting ones.
     */
    public synchronized int pendingCount() { return operations.size() + (running ? 1 : 0); }

    private void start(Operation operation) {
        final AtomicBoolean completed = new AtomicBoolean(false);
        try {
            // The flag lets each operation advance the queue only once, even if it calls
            // completion twice or calls it and then throws.
            operation.start(() -> { if (completed.compareAndSet(false, true)) completeCurrent(); });
        } catch (RuntimeException failure) {
            if (completed.compareAndSet(false, true)) completeCurrent();
        }
    }

    private void completeCurrent() {
        Operation next;
        synchronized (this) {
            // With nothing left, running is cleared so the next enqueue starts its operation
            // directly.
            if (operations.isEmpty()) { running = false; next = null; } else next = operations.remove();
        }
        if (next != null) start(next);
    }
}
