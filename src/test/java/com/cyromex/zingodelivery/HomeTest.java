/*
 * The missions tab as the signed-in driver reaches it in the drawer: the seeded missions in their
 * tab and section, accepting a stop, the current-mission sheet, the history and back, availability,
 * the pending-operations notice, and the update prompt against the installed version.
 */
package com.cyromex.zingodelivery;

import static com.cyromex.zingodelivery.TestScreens.until;
import static com.cyromex.zingodelivery.TestScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.DriverMutationJournal;
import com.cyromex.zingodelivery.Common.DriverMutationStore;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.ui.ActivityTaskDetail;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The very tall screen qualifier lets the lists lay out all their rows as children. rows() and the
 * child counts read only rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class HomeTest {
    /**
     * Fresh for each test from signIn. Seeded missions are read and changed through its store.
     */
    private LocalBackend backend;
    private SessionManager session;
    /**
     * The token from sign-in, reused so the journal entry in pendingNoticeOpensTheMissionToVerify
     * belongs to the signed-in identity.
     */
    private String token;

    @Before
    public void signIn() {
        backend = TestBackend.fresh();
        token = TestScreens.signIn(backend);
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void seededMissionsAppearInTheirTabAndSection() {
        // Expected order: each section header with its count, followed by that section's cards.
        // The to-accept section opens with a group row for the two missions that share a pickup,
        // then their codes.
        DrawerActivity drawer = openHome();
        assertEquals(Arrays.asList("In corso  3", "4107", "4106", "4105", "Da ritirare  1", "4104",
                "Da accettare  2", "2 missioni allo stesso ritiro", "4101", "4102"),
                rows(drawer.findViewById(R.id.rv_ongoingorders)));
        // Today counts 6 and Scheduled counts 2, one of them still to accept. The open badge reads
        // 8, the sum of 6 and 2.
        assertEquals("Oggi · 6", text(drawer, R.id.luce_tab_today));
        assertEquals("Programmate · 2 (1 da accettare)", text(drawer, R.id.luce_tab_scheduled));
        assertEquals("8", text(drawer, R.id.luce_filter_open_badge));

        // Switching to the scheduled tab rebuilds the same list: a dated header first, then four
        // rows in all, with 4103 second and 4111 last.
        drawer.findViewById(R.id.luce_tab_scheduled).performClick();
        AndroidHost.run(Duration.ofMillis(200));
        List<String> scheduled = rows(drawer.findViewById(R.id.rv_ongoingorders));
        assertEquals(4, scheduled.size());
        assertTrue(scheduled.get(0).startsWith("Domani · "));
        assertEquals("4103", scheduled.get(1));
        assertEquals("4111", scheduled.get(3));
    }

    @Test
    public void acceptingAStopOpensTheDetailChainWithBothIds() {
        DrawerActivity drawer = openHome();
        // Bulk accept on the group row starts the detail for the first id. It queues both ids,
        // with total 2 and 0 done.
        drawer.findViewById(R.id.luce_bulk_accept).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityTaskDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("4101", detail.getStringExtra(CONST.Params.request_id));
        assertEquals(new ArrayList<>(Arrays.asList("4101", "4102")),
                detail.getStringArrayListExtra(ActivityTaskDetail.EXTRA_BULK_QUEUE));
        assertEquals(2, detail.getIntExtra(ActivityTaskDetail.EXTRA_BULK_TOTAL, 0));
        assertEquals(0, detail.getIntExtra(ActivityTaskDetail.EXTRA_BULK_DONE, -1));
    }

    @Test
    public void currentMissionSheetOffersAcceptOnlyForAMissionToAccept() {
        DrawerActivity drawer = openHome();
        // On the seed, the sheet shows 4107, the first ongoing card, and its accept/reject buttons
        // stay hidden.
        until(() -> "Missione 4107".equals(text(drawer, R.id.btm_order_id_txt)));
        assertEquals(View.GONE, drawer.findViewById(R.id.btm_accept_reject_btn_linear).getVisibility());

        // Setting these five missions to "10" makes a newly opened drawer put 4101 in the sheet,
        // with accept/reject visible.
        for (String id : new String[]{"4104", "4105", "4106", "4107", "4111"}) backend.store().setStatus(id, "10");
        DrawerActivity waiting = openHome();
        until(() -> "Missione 4101".equals(text(waiting, R.id.btm_order_id_txt)));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.btm_accept_reject_btn_linear).getVisibility());
        // Accept from the sheet opens the detail for 4101 with STATUS "2".
        waiting.findViewById(R.id.btm_accept_txt).performClick();
        AndroidHost.run(Duration.ofMillis(100));
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityTaskDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("4101", detail.getStringExtra(CONST.Params.request_id));
        assertEquals("2", detail.getStringExtra("STATUS"));
    }

    @Test
    public void completedFilterShowsTheHistoryAndBackReturns() {
        DrawerActivity drawer = openHome();
        // The completed filter hides the ongoing list and fills the history with three rows, the
        // third shown as cancelled. The badge reads 3.
        drawer.findViewById(R.id.luce_filter_completed).performClick();
        RecyclerView history = drawer.findViewById(R.id.rv_completedorders);
        until(() -> history.getChildCount() == 3);
        assertEquals(View.GONE, drawer.findViewById(R.id.lv_orders).getVisibility());
        assertEquals("Annullata", ((TextView) history.getChildAt(2).findViewById(R.id.tv_status)).getText().toString());
        assertEquals("3", text(drawer, R.id.luce_filter_completed_badge));

        // Back from the history returns to the ongoing list instead of finishing the drawer.
        drawer.getOnBackPressedDispatcher().onBackPressed();
        AndroidHost.run(Duration.ofMillis(100));
        assertFalse(drawer.isFinishing());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.lv_orders).getVisibility());
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void legacyEmptyHistoryIsAnEmptyList() {
        // Setting the three history missions to "5" empties the history. The empty message shows
        // and the retry button stays hidden, so the empty history is handled as a list, not as an
        // error.
        for (String id : new String[]{"4108", "4109", "4110"}) backend.store().setStatus(id, "5");
        DrawerActivity drawer = openHome();
        drawer.findViewById(R.id.luce_filter_completed).performClick();
        until(() -> "0".equals(text(drawer, R.id.luce_filter_completed_badge)));
        assertEquals("Nessuna missione conclusa.", text(drawer, R.id.tv_noitem));
        assertEquals(View.GONE, drawer.findViewById(R.id.luce_retry_missions).getVisibility());
    }

    @Test
    public void availabilityIsKept() {
        DrawerActivity drawer = openHome();
        // One click writes "online" to the session, and a drawer opened afterwards shows the
        // switch checked.
        drawer.findViewById(R.id.reswitch).performClick();
        assertEquals("online", session.getOnlineStatus());
        assertTrue(((android.widget.Checkable) openHome().findViewById(R.id.reswitch)).isChecked());
    }

    @Test
    public void pendingNoticeOpensTheMissionToVerify() {
        // The journal entry for 4104 is begun under the signed-in driver's token before the drawer
        // opens, so the notice is already visible on start.
        DriverMutationJournal.Session identity = new DriverMutationJournal.Session(
                "https://api.provider.example/api/providerApi/", "11", token);
        new DriverMutationJournal(new DriverMutationStore(RuntimeEnvironment.getApplication()))
                .begin(identity, "4104", "3", "4", 1, System.currentTimeMillis());
        DrawerActivity drawer = openHome();
        View notice = drawer.findViewById(R.id.luce_pending_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());

        // The notice reveals a verify action. Back hides it without leaving the drawer, and
        // reopening the notice leads to the detail for 4104.
        notice.performClick();
        View verify = drawer.findViewById(R.id.luce_pending_verify);
        assertTrue(verify.isShown());
        drawer.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(verify.isShown());

        notice.performClick();
        verify.performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityTaskDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("4104", detail.getStringExtra(CONST.Params.request_id));
    }

    @Test
    public void updateIsOfferedOrRequiredAgainstTheInstalledVersion() {
        // Installed 6: latest 7 with minimum 5 is offered, and «Più tardi» puts it off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).versionCode = 6;
        // Latest 7, minimum 5, name 1.2.0. The installed 6 is at least 5 but below 7, so the
        // prompt is only offered.
        backend.store().setUpdate(7, 5, "1.2.0");
        // Checks run at most every six hours, counted from any earlier test's check.
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        openHome();
        // The check happens after the drawer opens, so the test waits for a showing dialog instead
        // of reading one at once.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offered = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("È disponibile la versione 1.2.0 dell’app.",
                ((TextView) offered.findViewById(android.R.id.message)).getText().toString());
        // Dismisses the offered prompt so that a later dialog can be told apart from it.
        offered.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Minimum 7 is above the installed version: the prompt cannot be cancelled.
        backend.store().setUpdate(8, 7, "1.3.0");
        // Another seven hours past the previous check lets the next open check again.
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        openHome();
        // Waits for a dialog other than the first, so the earlier prompt cannot satisfy the check.
        until(() -> ShadowDialog.getLatestDialog() != offered && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(android.R.id.message));
        assertEquals("Per continuare a usare l’app installa la versione 1.3.0.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Back on the required prompt leaves it showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    /**
     * Each call opens a new drawer with no extras. It waits until the ongoing list has an adapter
     * and at least one laid-out row, so callers can read rows at once.
     */
    private static DrawerActivity openHome() {
        DrawerActivity drawer = AndroidHost.open(DrawerActivity.class, new Intent());
        RecyclerView list = drawer.findViewById(R.id.rv_ongoingorders);
        until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return drawer;
    }

    /** Each row as the driver reads it first: a header's text, a stop's title or a card's code. */
    private static List<String> rows(RecyclerView list) {
        // Each row is looked up as a section title, then a bulk title, then a card code, and the
        // first match found is used.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.luce_section_title);
            if (title == null) title = row.findViewById(R.id.luce_bulk_title);
            if (title == null) title = row.findViewById(R.id.luce_card_code);
            rows.add(title.getText().toString());
        }
        return rows;
    }
}
