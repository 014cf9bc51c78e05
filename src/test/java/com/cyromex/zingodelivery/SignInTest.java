/*
 * Sign-in with password and with an SMS code, the form's and the network's errors, the driver's
 * sign-out confirmed by the server, and a session the server rejects, which leads through
 * AlertActivity back to the login screen.
 */
package com.cyromex.zingodelivery;

import static com.cyromex.zingodelivery.TestScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.ui.ActivityLogin;
import com.cyromex.zingodelivery.ui.VerifyMobileActivity;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;

/**
 * Runs the login screens against the reset local backend through AndroidHost, which opens
 * activities, runs app time and follows the next started activity. submit types a phone and
 * password, clicks log_but and runs 50 ms; follow waits up to 500 ms for the next screen. The
 * session stored by SessionManager on the shared Application is the state checked between steps.
 * The network-failure test repoints the driver.api.base property and restores it in finally.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void passwordSignInReachesDrawer() throws Exception {
        TestBackend.fresh();
        ActivityLogin login = AndroidHost.open(ActivityLogin.class, new Intent());
        submit(login, "3331234567", "rossi2024");
        // Wait until the login has started an activity, since the request answers asynchronously.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(AndroidHost.follow(Duration.ofSeconds(1)) instanceof DrawerActivity);
        assertEquals("Marco Rossi", new SessionManager(app).getUserDetails().get("user_name"));
    }

    @Test
    public void formErrorsWrongPasswordAndNetworkFailureShowTheirMessages() throws Exception {
        LocalBackend backend = TestBackend.fresh();
        ActivityLogin login = AndroidHost.open(ActivityLogin.class, new Intent());
        TextView error = login.findViewById(R.id.login_error);
        // A padded, too-short number is refused locally, so the error is set without waiting for
        // the network.
        submit(login, " 123 ", "rossi2024");
        assertEquals(app.getString(R.string.login_phone_invalid), error.getText().toString());
        // A password made only of spaces counts as missing.
        submit(login, "3331234567", "  ");
        assertEquals(app.getString(R.string.login_password_required), error.getText().toString());

        // A wrong password does reach the server, so the test waits for the returned message.
        submit(login, "3331234567", "sbagliata");
        until(() -> error.getText().toString().contains("password non corretti"));

        int closed;
        // Binding port 0 picks a free port; closing the socket at once leaves a port nothing
        // listens on, so the next request fails at connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("driver.api.base", "http://127.0.0.1:" + closed + LocalBackend.API);
        try {
            submit(login, "3331234567", "rossi2024");
            until(() -> error.getText().toString().equals(app.getString(R.string.login_connection_error)));
        } finally {
            // Restoring the base lets later tests in the same run reach the backend, which
            // TestBackend starts only once.
            System.setProperty("driver.api.base", backend.baseUrl());
        }
        // A failed sign-in leaves no session and opens no screen.
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void smsCodeSignInReadsTheReceivedSms() throws Exception {
        LocalBackend backend = TestBackend.fresh();
        ActivityLogin login = AndroidHost.open(ActivityLogin.class, new Intent());
        ((EditText) login.findViewById(R.id.login_mail_edt)).setText("3471234567");
        login.findViewById(R.id.login_support).performClick();
        Activity verify = follow();
        assertTrue(verify instanceof VerifyMobileActivity);
        // Android hands SMS only to an app the driver allowed to receive them.
        AndroidHost.allowPermissions(verify);
        // Once permission is granted, the screen requests a code; an SMS recorded in the store for
        // this number shows that the request arrived.
        until(() -> backend.store().lastSms("3471234567") != null);

        String text = backend.store().lastSms("3471234567");
        // The backend's own message is delivered as an incoming SMS for the screen to read.
        AndroidHost.receiveSms("393000000000", text);
        PinView pin = verify.findViewById(R.id.password_field);
        // The PinView must hold all the message's digits in order, which is the string left after
        // the regex strips every non-digit.
        assertEquals(text.replaceAll("\\D", ""), pin.getText().toString());

        verify.findViewById(R.id.txt_next).performClick();
        until(() -> new SessionManager(app).isLoggedIn());
        assertTrue(follow() instanceof DrawerActivity);
        // This number belongs to driver 12, whose id becomes the authId header.
        assertEquals("12", new SessionManager(app).getHeader().get("authId"));
    }

    @Test
    public void signOutIsConfirmedByTheServer() throws Exception {
        LocalBackend backend = TestBackend.fresh();
        String token = TestScreens.signIn(backend);
        SessionManager session = new SessionManager(app);
        DrawerActivity drawer = AndroidHost.open(DrawerActivity.class, new Intent());
        // Dropping earlier started intents makes the next one read below the one that the sign-out
        // starts.
        shadowOf(app).clearNextStartedActivities();

        session.logoutUserExplicit(drawer);
        // The local session is gone at once; the server's confirmation arrives later as a toast.
        assertFalse(session.isLoggedIn());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        String confirmed = app.getString(R.string.driver_logout_server_confirmed);
        until(() -> confirmed.equals(ShadowToast.getTextOfLatestToast()));
        // The store no longer maps this token to driver 11.
        assertNull(backend.store().driverFor("11", token));
    }

    @Test
    public void rejectedSessionLeadsThroughAlertBackToLogin() throws Exception {
        LocalBackend backend = TestBackend.fresh();
        AndroidHost.run(Duration.ofMillis(50));
        SessionManager session = new SessionManager(app);
        // The backend never issued this token, so the profile request must come back 401.
        session.createLoginSession("11", "revocato", "Marco Rossi", "3331234567", "€");
        HashMap<String, String> headers = session.getHeader();
        assertEquals(401, APIClient.getClient().create(APIInterface.class).getProfile(headers).execute().code());

        // A rejection of an older sign-in's request leaves the current session alone.
        HashMap<String, String> older = new HashMap<>(headers);
        older.put("authToken", "precedente");
        ActivityLogin host = AndroidHost.open(ActivityLogin.class, new Intent());
        assertFalse(session.invalidateIfCurrent(host, older));
        assertTrue(session.isLoggedIn());

        // With the current token the session is cleared and AlertActivity is started.
        assertTrue(session.invalidateIfCurrent(host, headers));
        assertFalse(session.isLoggedIn());
        Activity alert = follow();
        assertTrue(alert instanceof AlertActivity);
        alert.findViewById(R.id.restbutt).performClick();
        assertTrue(follow() instanceof ActivityLogin);
    }

    private static void submit(ActivityLogin login, String phone, String password) {
        ((EditText) login.findViewById(R.id.login_mail_edt)).setText(phone);
        ((EditText) login.findViewById(R.id.login_pass)).setText(password);
        login.findViewById(R.id.log_but).performClick();
        // ButterKnife takes the next click only after its re-enabling post has run.
        AndroidHost.run(Duration.ofMillis(50));
    }

    private static Activity follow() throws ClassNotFoundException {
        return AndroidHost.follow(Duration.ofMillis(500));
    }
}
