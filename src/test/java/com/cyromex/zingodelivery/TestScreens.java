/*
 * What the screen tests share: driver 11 (Marco Rossi) signed in with a token the backend issued,
 * running the app until a condition holds, and the text a view shows.
 */
package com.cyromex.zingodelivery;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyromex.zingodelivery.Common.SessionManager;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

final class TestScreens {

    private TestScreens() {}

    /** Signs Marco Rossi (driver 11) in with a token the backend issued; returns the token. */
    static String signIn(LocalBackend backend) {
        String token = backend.store().issueToken("11");
        new SessionManager(RuntimeEnvironment.getApplication())
                .createLoginSession("11", token, "Marco Rossi", "3331234567", "€");
        return token;
    }

    /** Runs the app in steps of 100 ms until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) AndroidHost.run(Duration.ofMillis(100));
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The text of the TextView with this id, or "" when the screen has none. */
    static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
