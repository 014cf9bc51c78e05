/*
 * The app's start: the splash routes to the login screen when nobody is signed in, and to the
 * drawer when a session exists.
 */
package com.cyromex.zingodelivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.ui.ActivityLogin;
import com.cyromex.zingodelivery.ui.ActivitySplash;

import launcher.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Both tests open ActivitySplash with a MAIN intent, run two seconds of app time and return the
 * class name of the next started activity. They differ only in whether a session was written
 * first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartOpensLogin() {
        assertEquals(ActivityLogin.class.getName(), routeFromSplash());
    }

    @Test
    public void signedInStartOpensDrawer() {
        // The session must exist before the splash opens for it to route to the drawer.
        new SessionManager(RuntimeEnvironment.getApplication())
                .createLoginSession("7", "token-7", "Mario Rossi", "3331234567", "€");
        assertEquals(DrawerActivity.class.getName(), routeFromSplash());
    }

    private static String routeFromSplash() {
        AndroidHost.open(ActivitySplash.class, new Intent(Intent.ACTION_MAIN));
        AndroidHost.run(Duration.ofSeconds(2));
        // If the splash starts nothing within those two seconds, this throws NullPointerException
        // and the test fails.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
