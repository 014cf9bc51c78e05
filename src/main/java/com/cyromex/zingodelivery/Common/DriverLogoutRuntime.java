/*
 * Sends a logout request through DriverLogoutApi and reports on the main thread whether the server
 * confirmed it. Each call takes a ticket from the shared state, and every path, whether missing
 * credentials, failure, a thrown exception or a response, ends in finish with a confirmed flag.
 * finish posts to the main thread and lets the state decide whether a result toast is still
 * relevant.
 */
package com.cyromex.zingodelivery.Common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyromex.zingodelivery.Common.webService.DriverLogoutApi;
import com.cyromex.zingodelivery.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Android adapter that sends the driver logout request and reports its outcome on the main thread. */
public final class DriverLogoutRuntime {
    /**
     * Shared across all calls: a newer revoke or onSessionChanged makes older tickets stale, and
     * their results are then discarded.
     */
    private static final DriverLogoutState STATE = new DriverLogoutState();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private DriverLogoutRuntime() { }

    public static void onSessionChanged() { STATE.sessionChanged(); }

    /** Starts server-side revocation and treats transport loss as an unknown outcome. */
    public static void revoke(Context activity, Map<String, String> details) {
        // The application context is used because the callbacks and toasts may run after the
        // calling screen is gone.
        Context app = activity.getApplicationContext();
        long ticket = STATE.begin();
        Toast.makeText(app, R.string.driver_logout_local_pending, Toast.LENGTH_LONG).show();

        Map<String, String> params = new HashMap<>();
        if (details != null) {
            params.put("authId", details.get("authId"));
            params.put("authToken", details.get("authToken"));
        }
        // Missing or empty credentials skip the network call and record an unconfirmed outcome.
        if (params.get("authId") == null || params.get("authId").isEmpty()
                || params.get("authToken") == null || params.get("authToken").isEmpty()) {
            finish(app, ticket, false);
            return;
        }

        try {
            DriverLogoutApi.create().logout(params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    boolean confirmed = false;
                    // Both bodies are closed on every path; try-with-resources skips a resource
                    // that is null.
                    try (ResponseBody body = response.body(); ResponseBody error = response.errorBody()) {
                        if (response.code() == 200 && body != null) {
                            BufferedSource source = body.source();
                            // Asks for one byte more than the limit: if more than 4096 bytes are
                            // buffered, the body is too large and stays unconfirmed without being
                            // read whole; a 5000-byte body buffers 4097 and is rejected.
                            source.request(4097L);
                            if (source.getBuffer().size() <= 4096L) {
                                confirmed = DriverLogoutState.confirmed(200, source.readUtf8());
                            }
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // An unreadable response leaves the outcome as it was determined so far.
                    }
                    finish(app, ticket, confirmed);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    finish(app, ticket, false);
                }
            });
        } catch (RuntimeException ignored) {
            // Covers failures thrown while creating or enqueuing the call.
            finish(app, ticket, false);
        }
    }

    private static void finish(Context context, long ticket, boolean confirmed) {
        MAIN.post(() -> {
            // Checks the login state under the shared session lock.
            synchronized (DriverCommunicationRuntime.SESSION_LOCK) {
                // A null outcome means the ticket is stale, someone is logged in again, or the
                // result was already recorded; no toast is shown.
                DriverLogoutState.Outcome outcome =
                        STATE.complete(ticket, new SessionManager(context).isLoggedIn(), confirmed);
                if (outcome == null) return;
                Toast.makeText(context, outcome == DriverLogoutState.Outcome.SERVER_CONFIRMED
                        ? R.string.driver_logout_server_confirmed
                        : R.string.driver_logout_server_unknown, Toast.LENGTH_LONG).show();
            }
        });
    }
}
