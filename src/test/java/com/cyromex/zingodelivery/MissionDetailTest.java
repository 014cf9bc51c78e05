/*
 * The mission detail screen as the app opens it (ActivityTaskDetail with the request_id extra) for
 * a signed-in driver, against the backend replacement: the workflow from "2" to "7", the delivery
 * confirmation step, a stale version, outcomes lost in transport, release, attachment and route.
 */
package com.cyromex.zingodelivery;

import static com.cyromex.zingodelivery.TestScreens.until;
import static com.cyromex.zingodelivery.TestScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.ui.ActivityTaskDetail;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Each test signs in against a fresh backend, drives the screen mostly through its main button,
 * and reads the results back from the backend store.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionDetailTest {
    private LocalBackend backend;

    @Before
    public void signIn() {
        backend = TestBackend.fresh();
        TestScreens.signIn(backend);
    }

    @Test
    public void missionGoesFromAcceptanceToCompletion() {
        // Each step pairs the main button's label with the status the server holds after the tap.
        // "Consegna effettuata" keeps "5" because that tap only opens the confirmation step;
        // "Conferma e chiudi" sends "7".
        Activity screen = open("4101");
        String[][] steps = {{"Accetta missione", "3"}, {"Sono al punto di ritiro", "4"},
                {"Ritiro completato", "5"}, {"Consegna effettuata", "5"}, {"Conferma e chiudi", "7"}};
        for (String[] step : steps) {
            until(() -> label(screen).equals(step[0]));
            click(screen, R.id.btm_status_update_txt);
            until(() -> status("4101").equals(step[1]));
        }
        // After completion the main button starts the drawer on its home tab, passed as LUCE_TAB.
        until(() -> label(screen).equals("Torna alle missioni"));
        click(screen, R.id.btm_status_update_txt);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(R.id.action_home, home.getIntExtra("LUCE_TAB", 0));
    }

    @Test
    public void confirmationStepSendsNothingAndGoesBack() {
        // 4106 opens at the delivery step, so one tap reaches the confirmation step.
        ActivityTaskDetail screen = open("4106");
        until(() -> label(screen).equals("Consegna effettuata"));
        click(screen, R.id.btm_status_update_txt);
        assertEquals("Conferma e chiudi", label(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.luce_confirmation_header).getVisibility());
        assertEquals("Torna al dettaglio", text(screen, R.id.btm_reject_txt));
        // The secondary button and back each leave the step without finishing the screen. Status
        // "5" and an empty idempotency key list show nothing was sent.
        click(screen, R.id.btm_reject_txt);
        assertEquals("Consegna effettuata", label(screen));
        click(screen, R.id.btm_status_update_txt);
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Consegna effettuata", label(screen));
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.luce_confirmation_header).getVisibility());
        assertEquals("5", status("4106"));
        assertTrue(backend.idempotencyKeys().isEmpty());
    }

    @Test
    public void staleVersionLeadsToVerification() {
        Activity screen = open("4101");
        until(() -> label(screen).equals("Accetta missione"));
        // Rewriting 4101's status on the server after the screen has loaded makes the screen's
        // copy stale. The accept is refused and verification is offered.
        backend.store().setStatus("4101", "2");
        click(screen, R.id.btm_status_update_txt);
        until(() -> label(screen).equals("Verifica esito"));
        assertTrue(text(screen, R.id.luce_mutation_message).startsWith("Azione non disponibile sul server"));
        assertEquals("2", status("4101"));
        // Verification reloads the mission and offers accept again, and this time the accept
        // succeeds with "3".
        click(screen, R.id.btm_status_update_txt);
        until(() -> label(screen).equals("Accetta missione"));
        click(screen, R.id.btm_status_update_txt);
        until(() -> status("4101").equals("3"));
    }

    @Test
    public void lostOutcomeIsReconciledOrRetriedWithTheSameKey() {
        // Applied on the server, reply lost: the reopened screen finds it applied.
        Activity first = open("4104");
        until(() -> label(first).equals("Sono al punto di ritiro"));
        // true: the update is applied on the server and only its reply is lost, so the status is
        // already "4".
        backend.loseNextReply("POST update_request", true);
        click(first, R.id.btm_status_update_txt);
        until(() -> label(first).equals("Verifica esito"));
        assertTrue(text(first, R.id.luce_mutation_message).startsWith("Connessione interrotta"));
        assertEquals("4", status("4104"));
        // The screen is finished and a new one opened. The new screen shows the next step with no
        // mutation message, so it took the outcome from the server's state.
        first.finish();
        Activity reopened = open("4104");
        until(() -> label(reopened).equals("Ritiro completato"));
        assertEquals(View.GONE, reopened.findViewById(R.id.luce_mutation_message).getVisibility());

        // Not applied: the reload offers a retry, sent under the same key.
        Activity screen = open("4111");
        until(() -> label(screen).equals("Sono al punto di ritiro"));
        // false: the update is not applied. Verification then offers a retry, and the retry needs
        // a dialog confirmation.
        backend.loseNextReply("POST update_request", false);
        click(screen, R.id.btm_status_update_txt);
        until(() -> label(screen).equals("Verifica esito"));
        click(screen, R.id.btm_status_update_txt);
        until(() -> label(screen).equals("Rivedi e riprova operazione"));
        assertEquals("3", status("4111"));
        click(screen, R.id.btm_status_update_txt);
        confirmDialog();
        until(() -> label(screen).equals("Ritiro completato"));
        assertEquals("4", status("4111"));
        // Three keys: 4104's update, then 4111's lost update and its retry, which share one key.
        List<String> keys = backend.idempotencyKeys();
        assertEquals(3, keys.size());
        assertEquals(keys.get(1), keys.get(2));
    }

    @Test
    public void releaseIsConfirmedByItsReceipt() {
        Activity screen = open("4101");
        until(() -> label(screen).equals("Accetta missione"));
        // Rifiuta releases the assignment after a dialog. The screen returns to the drawer, a
        // toast confirms, the status becomes "1" and the driver is cleared.
        assertEquals("Rifiuta", text(screen, R.id.btm_reject_txt));
        click(screen, R.id.btm_reject_txt);
        confirmDialog();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(DrawerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Assegnazione rilasciata alla regia", ShadowToast.getTextOfLatestToast());
        assertEquals("1", status("4101"));
        assertNull(backend.store().mission("4101").get("driver"));

        // The release reply is lost: "Verifica esito" reads its receipt instead.
        Activity other = open("4102");
        until(() -> label(other).equals("Accetta missione"));
        // With the release reply lost, Verifica esito reads the receipt and returns to the drawer,
        // and the status is still "1".
        backend.loseNextReply("POST assignment_release", true);
        click(other, R.id.btm_reject_txt);
        confirmDialog();
        until(() -> label(other).equals("Verifica esito"));
        click(other, R.id.btm_status_update_txt);
        until(() -> shadowOf(other).peekNextStartedActivity() != null);
        assertEquals(DrawerActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", status("4102"));
    }

    @Test
    public void attachmentIsDownloadedAndHandedToAPdfViewer() throws Exception {
        Activity screen = open("4104");
        // The attachment row appears only after the detail has loaded, so the test waits for it.
        until(() -> screen.findViewById(R.id.lv_attach).getVisibility() == View.VISIBLE);
        assertEquals("DDT-4104", text(screen, R.id.tv_attachtext));
        click(screen, R.id.lv_attach);
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("com.cyromex.zingodelivery.fileprovider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file sits in the cache under mission_attachments, named after the attachment. Its
        // bytes are decoded as ISO-8859-1 so the PDF header compares as text.
        byte[] pdf = Files.readAllBytes(new File(screen.getCacheDir(), "mission_attachments/DDT-4104.pdf").toPath());
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF-1.4"));
    }

    @Test
    public void routePreviewSummaryShowsWithoutAMap() {
        Activity screen = open("4104");
        // The summary text appears while the map view is gone: distance with a decimal comma, then
        // minutes.
        until(() -> text(screen, R.id.luce_map_fallback).startsWith("Percorso stimato"));
        assertEquals("Percorso stimato · 3,6 km · circa 9 min", text(screen, R.id.luce_map_fallback));
        assertEquals(View.GONE, screen.findViewById(R.id.map_view).getVisibility());
    }

    /**
     * Every screen opens with STATUS "2", whatever the mission's status. The tests therefore wait
     * for the label that the loaded mission produces.
     */
    private static ActivityTaskDetail open(String requestId) {
        return AndroidHost.open(ActivityTaskDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityTaskDetail.class)
                        .putExtra(CONST.Params.request_id, requestId).putExtra("STATUS", "2"));
    }

    /**
     * Reads the status from the backend store, not from the screen, so assertions see what the
     * server holds.
     */
    private String status(String requestId) {
        return backend.store().mission(requestId).get("status").getAsString();
    }

    private static String label(Activity screen) {
        return text(screen, R.id.btm_status_update_txt);
    }

    /**
     * The 100 ms run after each click lets the reply and redraw happen before the next check.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AndroidHost.run(Duration.ofMillis(100));
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(Duration.ofMillis(100));
    }
}
