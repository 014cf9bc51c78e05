/*
 * The push-token gateway of DriverPushCore. Token fetches and deletions run one at a time, in
 * order, on the SerialAsyncQueue it is given. A fetch turns auto-init on and asks the SDK for the
 * token only while its guard holds for the session the fetch was asked for, and hands the token on
 * only if the guard still holds when it arrives; otherwise the step is dropped. A deletion turns
 * auto-init off and deletes the token, so no new token appears by itself after sign-out; an SDK
 * failure reports false.
 */
package com.cyromex.zingodelivery.Common;

public final class DriverPushTokenOperations implements DriverPushCore.TokenGateway {

    /** Whether token work may still run for the session it was asked for. */
    public interface Guard {
        boolean holds(DriverPushCore.SessionSnapshot session);
    }

    /** The messaging SDK as the operations use it. */
    public interface SdkGateway {
        void setAutoInitEnabled(boolean enabled);

        void getToken(DriverPushCore.TokenCallback callback);

        void deleteToken(DriverPushCore.Completion completion);
    }

    private final SerialAsyncQueue queue;
    private final Guard guard;
    private final SdkGateway sdk;

    public DriverPushTokenOperations(SerialAsyncQueue queue, Guard guard, SdkGateway sdk) {
        this.queue = queue;
        this.guard = guard;
        this.sdk = sdk;
    }

    @Override
    public void getToken(DriverPushCore.SessionSnapshot snapshot, DriverPushCore.TokenCallback callback) {
        queue.enqueue(done -> {
            if (!guard.holds(snapshot)) { done.run(); return; }
            try {
                sdk.setAutoInitEnabled(true);
                sdk.getToken(token -> {
                    try {
                        if (guard.holds(snapshot)) callback.complete(token);
                    } finally {
                        done.run();
                    }
                });
            } catch (RuntimeException sdkUnavailable) {
                done.run();
            }
        });
    }

    @Override
    public void deleteToken(DriverPushCore.Completion completion) {
        queue.enqueue(done -> {
            try {
                sdk.setAutoInitEnabled(false);
                sdk.deleteToken(success -> {
                    try {
                        completion.complete(success);
                    } finally {
                        done.run();
                    }
                });
            } catch (RuntimeException sdkUnavailable) {
                try {
                    completion.complete(false);
                } finally {
                    done.run();
                }
            }
        });
    }
}
