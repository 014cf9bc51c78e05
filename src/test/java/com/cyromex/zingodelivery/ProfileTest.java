/*
 * The profile tab of a signed-in driver: the profile from the server, FAQ, the three earnings
 * pages with the server's totals for their periods, payouts from the ledger, retry after a reply
 * to a session that changed meanwhile, and the chart's empty text when a day's amount cannot be
 * read.
 */
package com.cyromex.zingodelivery;

import static com.cyromex.zingodelivery.TestScreens.until;
import static com.cyromex.zingodelivery.TestScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.ui.EarningActivity;
import com.cyromex.zingodelivery.ui.FAQActivity;
import com.cyromex.zingodelivery.ui.ProfileActivity;
import com.cyromex.zingodelivery.ui.fragment.DailyEarningFragment;
import com.cyromex.zingodelivery.ui.fragment.MonthlyEarningFragment;
import com.cyromex.zingodelivery.ui.fragment.WeeklyEarningFragment;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

/**
 * Most tests start from openProfile, which fills the backend and drawer fields: a fresh backend, a
 * sign-in, the drawer with its profile tab, and a wait until the username has arrived. The
 * earnings pages are reached through page(), which requires the drawer's current fragment to be an
 * EarningActivity and looks among its child fragments for the requested page. Expected totals come
 * from serverTotal, which reads the backend store's earnings for driver 11 and formats them with
 * the app's own LuceBackendValues.amount. One test points the driver.api.base property at a local
 * HttpServer for as long as it runs and restores it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * JUnit makes a new instance for each test, so these fields never carry over from one test to
     * the next.
     */
    private LocalBackend backend;
    private DrawerActivity drawer;

    @Test
    public void profileShowsSeededDriver() {
        openProfile();
        assertEquals("Marco Rossi", text(drawer, R.id.txt_username));
        assertEquals("MR", text(drawer, R.id.luce_profile_initials));
        assertEquals("Codice AVX-011", text(drawer, R.id.luce_profile_code));
        assertEquals("Milano Centro", text(drawer, R.id.txt_serv_zone));
        assertEquals("IT60X0542811101000000123456", text(drawer, R.id.txt_acc_no));
        // The expected join date is computed, 410 days before the current day, so it holds
        // whatever day the test runs on.
        assertEquals(LocalDate.now().minusDays(410).toString(), text(drawer, R.id.txt_join_date));
    }

    @Test
    public void faqOpensAndCloses() {
        openProfile();
        drawer.findViewById(R.id.ic_faq).performClick();
        // The FAQ click only records a start; the test opens the recorded intent itself to get a
        // FAQActivity it can close.
        Intent next = shadowOf(drawer).getNextStartedActivity();
        FAQActivity faq = AndroidHost.open(FAQActivity.class, next);
        ViewGroup toolbar = faq.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(faq.isFinishing());
    }

    @Test
    public void earningsPagesShowServerTotalsForTheirPeriods() {
        openProfile();
        drawer.findViewById(R.id.card_profile_earnings).performClick();
        View daily = page(DailyEarningFragment.class);
        // Today 4109 (4.80); yesterday, picked in the date dialog, 4108 (6.50) and a 10.00 incentive.
        assertEquals("4,80 €", text(daily, R.id.txt_total_collected));
        daily.findViewById(R.id.btn_change_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // DatePicker months count from zero, so getMonthValue() - 1 is passed; March, 3, becomes
        // 2.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 6.50 + 10.00 = 16.50, shown as "16,50 €".
        until(() -> "16,50 €".equals(text(daily, R.id.txt_total_collected)));
        assertEquals("10,00 €", text(daily, R.id.txt_incentive));

        View weekly = page(WeeklyEarningFragment.class);
        // serverTotal reads the store's weekly_earnings field for the monthly kind too.
        assertEquals(serverTotal("weekly"), text(weekly, R.id.txt_total_collected));
        // The weekly chart holds 14 entries and the monthly one twice the days of the current
        // month, e.g. 62 in a 31-day month.
        assertEquals(14, ((BarChart) weekly.findViewById(R.id.chart)).getData().getEntryCount());
        ((TabLayout) drawer.findViewById(R.id.titleTabs)).getTabAt(2).select();
        View monthly = page(MonthlyEarningFragment.class);
        assertEquals(serverTotal("monthly"), text(monthly, R.id.txt_total_collected));
        assertEquals(2 * LocalDate.now().lengthOfMonth(),
                ((BarChart) monthly.findViewById(R.id.chart)).getData().getEntryCount());

        // Back from the earnings page must return to a ProfileActivity fragment in the drawer's
        // frame.
        drawer.getOnBackPressedDispatcher().onBackPressed();
        until(() -> current() instanceof ProfileActivity);
    }

    @Test
    public void payoutsListTheLedger() {
        openProfile();
        drawer.findViewById(R.id.card_profile_payouts).performClick();
        // Pending: 4108 (6.50) and 4109 (4.80) completed, and the 10.00 incentive, after the last payout.
        until(() -> "21,30 €".equals(text(drawer, R.id.txt_payout)));
        RecyclerView list = drawer.findViewById(R.id.payouts_rv);
        // The list is given another 200 ms of host time after the total appears, before its item
        // count is read.
        AndroidHost.run(Duration.ofMillis(200));
        assertEquals(2, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // line needs the first row on screen.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("PAY-11-0019", text(first, R.id.txt_trans_id));
        assertEquals("86,40 €", text(first, R.id.txt_amount));
    }

    @Test
    public void replyToARenewedSessionLeavesRetryWorking() {
        backend = TestBackend.fresh();
        TestScreens.signIn(backend);
        // The first profile request loses its reply, which puts the connection message and the
        // retry button on screen.
        backend.loseNextReply("GET get_profile", false);
        drawer = AndroidHost.open(DrawerActivity.class, new Intent());
        drawer.findViewById(R.id.action_profile).performClick();
        until(() -> text(drawer, R.id.luce_profile_status).startsWith("Connessione non disponibile"));
        View retry = drawer.findViewById(R.id.luce_profile_retry);
        // The driver signs in again while the retried request is out: its reply no longer counts.
        retry.performClick();
        // The session changes while the retried request is out, so the screen shows "not
        // available" instead of the profile; the second retry, made under the new session,
        // succeeds.
        TestScreens.signIn(backend);
        until(() -> "Profilo non disponibile. Tocca Riprova.".equals(text(drawer, R.id.luce_profile_status)));
        retry.performClick();
        until(() -> text(drawer, R.id.luce_profile_status).isEmpty() && retry.getVisibility() == View.GONE);
        assertEquals("Codice AVX-011", text(drawer, R.id.luce_profile_code));

        drawer.findViewById(R.id.card_profile_payouts).performClick();
        until(() -> "21,30 €".equals(text(drawer, R.id.txt_payout)));
        // Payouts go through the same sequence, with "Non disponibile" in place of the amount
        // while the reply belongs to the old session.
        drawer.findViewById(R.id.luce_payout_retry).performClick();
        TestScreens.signIn(backend);
        until(() -> "Non disponibile".equals(text(drawer, R.id.txt_payout)));
        drawer.findViewById(R.id.luce_payout_retry).performClick();
        until(() -> "21,30 €".equals(text(drawer, R.id.txt_payout)));
    }

    @Test
    public void unreadableAmountLeavesChartEmpty() throws Exception {
        openProfile();
        // The totals parse as 12.00 while the single graph amount, "n/d", does not, so the chart
        // alone falls back to its empty text.
        String reply = "{\"status\":true,\"today_earnings\":\"12.00\",\"weekly_earnings\":\"12.00\","
                + "\"graph_data\":[{\"day\":\"Lun\",\"total_amount\":\"n/d\",\"total_orders\":\"1\"}]}";
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which is what the body holds, not the
            // string's character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        odd.start();
        // The previous base is kept so that the finally block can restore it for the tests that
        // run afterwards.
        String base = System.getProperty("driver.api.base");
        System.setProperty("driver.api.base", "http://127.0.0.1:" + odd.getAddress().getPort() + "/");
        try {
            drawer.findViewById(R.id.card_profile_earnings).performClick();
            // Only the daily and weekly pages are checked against the stub.
            for (Class<? extends Fragment> type : java.util.List.of(DailyEarningFragment.class, WeeklyEarningFragment.class)) {
                View view = page(type);
                until(() -> view.findViewById(R.id.txt_chart_empty).getVisibility() == View.VISIBLE);
                assertEquals("Serie del periodo non disponibile", text(view, R.id.txt_chart_empty));
                assertEquals(View.GONE, view.findViewById(R.id.chart).getVisibility());
                assertEquals("12,00 €", text(view, R.id.txt_total_collected));
            }
        } finally {
            System.setProperty("driver.api.base", base);
            // stop(0) shuts the stub down without waiting for open exchanges.
            odd.stop(0);
        }
    }

    /** Signs driver 11 in with a token the server issued, opens the drawer and its profile tab. */
    private void openProfile() {
        backend = TestBackend.fresh();
        TestScreens.signIn(backend);
        drawer = AndroidHost.open(DrawerActivity.class, new Intent());
        drawer.findViewById(R.id.action_profile).performClick();
        until(() -> "Marco Rossi".equals(text(drawer, R.id.txt_username)));
    }

    /** The root view of an earnings page once its first reply is shown. */
    private View page(Class<? extends Fragment> type) {
        // A one-element array lets the lambda store its result, since a captured local must be
        // effectively final.
        View[] found = new View[1];
        until(() -> {
            if (!(current() instanceof EarningActivity)) return false;
            for (Fragment f : current().getChildFragmentManager().getFragments()) {
                // A later matching fragment overwrites an earlier one, and a view found in one
                // poll is kept for the next.
                if (type.isInstance(f) && f.getView() != null) found[0] = f.getView();
            }
            String status = found[0] == null ? "" : text(found[0], R.id.luce_earning_status);
            // An empty status means nothing is shown yet, and one ending in "…" is read as still
            // loading; any other status ends the wait.
            return !status.isEmpty() && !status.endsWith("…");
        });
        return found[0];
    }

    private String serverTotal(String kind) {
        String total = backend.store().earnings("11", kind, LocalDate.now().toString())
                .body.get("weekly_earnings").getAsString();
        return LuceBackendValues.amount("€", total);
    }

    private Fragment current() {
        // The current tab is whatever fragment sits in the drawer's frame_layout, or null if there
        // is none.
        return drawer.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }
}
