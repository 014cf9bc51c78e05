/*
 * Push as a signed-in driver meets it, with Firebase started by its init provider and pushes
 * handed to the app's messaging service: the token is registered on resume and withdrawn on
 * sign-out, a mission push ends in a notification whose tap opens the mission (also after a
 * sign-in when tapped signed out), an informative push ends in a notification whose tap shows
 * the communication, and a notification message received in the foreground is shown with its
 * data on the tap.
 */
package com.cyromex.zingodelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.DriverPushBackgroundWorker;
import com.cyromex.zingodelivery.Common.FirebaseInstanceIdClass;
import com.cyromex.zingodelivery.Common.LuceMissionFeed;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.ui.ActivityLogin;
import com.cyromex.zingodelivery.ui.ActivityTaskDetail;
import com.google.gson.JsonObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Before each test a fresh backend is made, the static Firebase and WorkManager instances are
 * cleared, the host process is started and notification permission is granted; after each test
 * pending replies are drained and the statics are cleared again. Pushes skip real delivery: push()
 * hands a RemoteMessage straight to the app's messaging service. Data-only mission pushes become
 * WorkManager work tagged with the worker's class name, which finishedPushWork counts. Taps fire
 * the notification's contentIntent, and tapThrough opens each recorded start until the wanted
 * screen appears. Every wait goes through await, which polls up to 100 times with host time and
 * real sleep in between.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private LocalBackend backend;
    private Application app;

    @Before
    public void startApp() throws Exception {
        backend = TestBackend.fresh();
        app = RuntimeEnvironment.getApplication();
        // The statics are cleared before startProcess, so it cannot find a Firebase app or
        // WorkManager left by the previous test.
        newProcess();
        AndroidHost.startProcess();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Lets replies still on their way land, so the app's static queues are idle for the next test. */
    @After
    public void endProcess() throws Exception {
        // Ten rounds of 100 ms host time plus 50 ms real sleep give replies still running on other
        // threads time to land.
        for (int i = 0; i < 10; i++) {
            AndroidHost.run(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        newProcess();
    }

    /** Robolectric keeps statics between tests; a new process has no Firebase app or WorkManager. */
    private static void newProcess() throws ReflectiveOperationException {
        FirebaseApp.clearInstancesForTest();
        // Both static instance fields of WorkManagerImpl are set to null by reflection; if either
        // name is absent, getDeclaredField throws NoSuchFieldException and the test fails.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void resumedDrawerRegistersTokenAndSignOutWithdrawsIt() throws Exception {
        Activity drawer = signIn(new Intent());
        // Registration happens after the drawer resumes and reaches the backend later, so the test
        // waits for the device record.
        await(() -> backend.store().device("11") != null);
        JsonObject device = backend.store().device("11");
        assertTrue(device.get("notifications_enabled").getAsBoolean());
        assertEquals(new SessionManager(app).getDeviceToken(), device.get("device_token").getAsString());

        new SessionManager(drawer).logoutUserExplicit(drawer);
        // Sign-out keeps the device record but turns notifications off and removes its token.
        await(() -> !backend.store().device("11").get("notifications_enabled").getAsBoolean());
        assertFalse(backend.store().device("11").has("device_token"));
    }

    @Test
    public void missionPushNotifiesOnlyOwnMissionAndTapOpensIt() throws Exception {
        signIn(new Intent());
        push(mission("4101", "evt-4101-a"));
        push(mission("4201", "evt-4201-a"));
        // Both pushes' work must be finished before counting, and only one notification, for 4101,
        // results.
        await(() -> finishedPushWork() == 2);
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        String window = backend.store().detail("11", "4101").body.get("scheduled_time").getAsString();
        // The expected window is the detail's scheduled_time passed through
        // LuceMissionFeed.window.
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).contains(LuceMissionFeed.window(window)));

        Intent detail = tapThrough(posted.get(0), ActivityTaskDetail.class);
        assertEquals("4101", detail.getStringExtra(CONST.Params.request_id));
    }

    @Test
    public void tapWhileSignedOutOpensMissionAfterSignIn() throws Exception {
        Activity drawer = signIn(new Intent());
        push(mission("4103", "evt-4103-a"));
        await(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        new SessionManager(drawer).logoutUserExplicit(drawer);
        // After sign-out settles, the start queue is cleared so that the tap's starts are the
        // first ones read.
        AndroidHost.run(Duration.ofMillis(300));
        shadowOf(app).clearNextStartedActivities();

        Intent login = tapThrough(shadowOf(notifications()).getAllNotifications().get(0), ActivityLogin.class);
        shadowOf(app).clearNextStartedActivities();
        // The login intent is reused for the sign-in, so whatever the tap put on it reaches the
        // login screen; the drawer opens first and the mission detail starts after it.
        signIn(login);
        Intent detail = nextStart(ActivityTaskDetail.class);
        assertEquals("4103", detail.getStringExtra(CONST.Params.request_id));
    }

    @Test
    public void communicationPushNotifiesAndTapShowsIt() throws Exception {
        signIn(new Intent());
        String id = "3f2a9c1e-7b4d-4e8a-9c2f-1a6b5d4e3c21";
        JsonObject seeded = backend.store().communication("11", id).body.getAsJsonObject("communication");
        // The ten pairs are the most that Map.of accepts.
        push(Map.of("source", "avexo_v2", "event_type", "communication.informative", "event_id", id,
                "communication_id", id, "title", "Avviso", "body", "Nuova comunicazione",
                "channel_id", "gingo_driver_requests", "data_only", "1", "recipient_type", "driver",
                "recipient_id", "11"));
        await(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The expected title comes from the stored communication, not from the title field of the
        // push.
        assertEquals(seeded.get("title").getAsString(), shown.extras.getString(Notification.EXTRA_TITLE));

        open(tapThrough(shown, DrawerActivity.class));
        // The dialog must show the stored body as its message and the stored title in the alert
        // title.
        await(() -> ShadowDialog.getLatestDialog() != null && seeded.get("body").getAsString().equals(
                dialogText(android.R.id.message)));
        assertEquals(seeded.get("title").getAsString(), dialogText(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void notificationMessageInTheForegroundIsShownAndItsTapOpensTheMission() throws Exception {
        signIn(new Intent());
        push(new RemoteMessage.Builder("driver").setData(mission("4101", "evt-4101-n"))
                .setNotification("Nuova missione", "Ritiro in Corso Lodi").build());
        // Read right after the push with no waiting, so this path posts its notification within
        // onMessageReceived.
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Nuova missione", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("4101", tapThrough(posted.get(0), ActivityTaskDetail.class).getStringExtra(CONST.Params.request_id));
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null when the dialog has no such view, so await keeps polling instead of
        // failing.
        return view == null ? null : view.getText().toString();
    }

    private static Map<String, String> mission(String requestId, String eventId) {
        // deduplication_key repeats event_id.
        return Map.of("source", "avexo_v2", "channel_id", "gingo_driver_requests", "data_only", "1",
                "request_id", requestId, "event_id", eventId, "deduplication_key", eventId);
    }

    /** The host's part of a push: the messaging service receives it. */
    private static void push(Map<String, String> data) {
        push(new RemoteMessage.Builder("driver").setData(data).build());
    }

    private static void push(RemoteMessage message) {
        // setupService creates the service and runs its onCreate.
        Robolectric.setupService(FirebaseInstanceIdClass.class).onMessageReceived(message);
    }

    /** Signs Marco Rossi (driver 11) in on the login screen the given start opens; returns the drawer. */
    private Activity signIn(Intent start) throws Exception {
        // setClass points the given start at the login screen and keeps its extras.
        Activity login = AndroidHost.open(ActivityLogin.class, start.setClass(app, ActivityLogin.class));
        ((TextView) login.findViewById(R.id.login_mail_edt)).setText("3331234567");
        ((TextView) login.findViewById(R.id.login_pass)).setText("rossi2024");
        login.findViewById(R.id.log_but).performClick();
        return open(nextStart(DrawerActivity.class));
    }

    /** Taps the notification and follows the screens it opens up to the given one. */
    private Intent tapThrough(Notification notification, Class<? extends Activity> until) throws Exception {
        // send() fires the PendingIntent, whose start Robolectric records instead of launching it.
        notification.contentIntent.send();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Each screen in between is opened so that it can start the next; if the wanted one never
        // comes, nextStart fails after await runs out.
        while (!next.getComponent().getClassName().equals(until.getName())) {
            open(next);
            next = nextStart(null);
        }
        return next;
    }

    /** Runs the app until the screen starts another, which must be the given one if named. */
    private Intent nextStart(Class<? extends Activity> expected) throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the first recorded start that is not null.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (expected != null) assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static Activity open(Intent start) throws ClassNotFoundException {
        // The intent must name an explicit component, since its class name is loaded with
        // Class.forName.
        return AndroidHost.open(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start);
    }

    private long finishedPushWork() throws Exception {
        // The future is resolved with get(), which blocks until the work list is read.
        return WorkManager.getInstance(app).getWorkInfosByTag(DriverPushBackgroundWorker.class.getName())
                .get().stream().filter(work -> work.getState().isFinished()).count();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static void await(Check condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.holds()) return;
            AndroidHost.run(Duration.ofMillis(100));
            // Each round gives 100 ms of host time and 20 ms of real time, so a wait lasts at most
            // 100 rounds before failing.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
