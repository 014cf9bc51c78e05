/*
 * The read-only order screens against the backend replacement: the order detail, the completed
 * receipt and the order history each show the seeded missions of driver 11, and each leaves by
 * its toolbar's back arrow; a history with no completed missions hides its section. The app reaches
 * them from the mission detail's "view order" and the home tab's history link.
 */
package com.cyromex.zingodelivery;

import static com.cyromex.zingodelivery.TestScreens.until;
import static com.cyromex.zingodelivery.TestScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.ui.ActivityTaskDetail;
import com.cyromex.zingodelivery.ui.ActivityViewOrderDetail;
import com.cyromex.zingodelivery.ui.CompletedOrderActivity;
import com.cyromex.zingodelivery.ui.OrderHistoryActivity;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Each test first signs in against a fresh local backend and then opens one screen through
 * AndroidHost.open, usually with an intent built by mission(id, status). The screens fill
 * themselves from replies, so the tests wait with awaitText or awaitRows before asserting; both
 * advance the host clock in 100 ms steps, at most 50 times. Texts are read with allText, which
 * walks a view tree depth-first and joins the text of every TextView in it, and rowText applies
 * allText to one child of a list. The navigation test never creates the target screens: it reads
 * the intents that Robolectric's shadow application recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    @Test
    public void orderDetailShowsMissionAndGoesBack() {
        signIn();
        Activity screen = AndroidHost.open(ActivityViewOrderDetail.class, mission("4104", "3"));
        // Waiting on the pickup name alone is enough; once it has arrived, the other fields are
        // read without further waiting.
        awaitText(screen, R.id.btm_pickup_hotel_txt, "Ottica Brera");
        assertEquals("Elena Moretti", text(screen, R.id.btm_delivery_hotel_txt));
        assertEquals("Via Savona 45, 20144 Milano MI", text(screen, R.id.btm_delivery_location_txt));
        assertEquals("€143.40", text(screen, R.id.total_to_pay_amount_txt1));
        assertEquals("Missione #AVX-4104", text(screen, R.id.action_bar_title));
        assertEquals("1 elementi", text(screen, R.id.action_bar_item_txt));
        // Only the first laid-out child of the list is read, so this is a visible row, not an
        // adapter position.
        assertTrue(rowText(screen, R.id.task_food_list_rv1, 0).contains("Occhiali da vista"));
        // This screen's arrow is clicked by its id, while the other two screens go back through
        // backByToolbar, which looks for the toolbar's ImageButton.
        screen.findViewById(R.id.back_arrow_toolbar).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void completedOrderShowsReceiptAndGoesBack() {
        signIn();
        Activity screen = AndroidHost.open(CompletedOrderActivity.class, mission("4108", "7"));
        awaitText(screen, R.id.hotel_name_txt, "Farmacia Centrale");
        assertEquals("Via Torino 10, 20123 Milano MI", text(screen, R.id.hotel_place_txt));
        assertEquals("Roberto Greco", text(screen, R.id.hotel_delivery_txt));
        assertEquals("Via Paolo Sarpi 22, 20154 Milano MI", text(screen, R.id.address_txt));
        // The receipt writes amounts as "22,00 €", with a decimal comma and a trailing symbol,
        // unlike the detail's "€143.40".
        assertEquals("22,00 €", text(screen, R.id.item_total_amount_txt));
        assertEquals("31,20 €", text(screen, R.id.total_to_pay_amount_txt));
        assertEquals("2 × Sciroppo per la tosse 11,00 €", rowText(screen, R.id.recycler_item_list, 0));
        backByToolbar(screen);
    }

    @Test
    public void historyShowsOpenAndPastMissionsAndGoesBack() {
        signIn();
        Activity screen = AndroidHost.open(OrderHistoryActivity.class, new Intent());
        // Until its reply, a list shows three placeholder rows with no text.
        until(() -> allText(screen.findViewById(R.id.recycler_past)).contains("4110"));
        // Waiting for "4110" comes first: the placeholders already make three rows, so
        // awaitRows(…, 3) alone would pass before the reply arrives.
        awaitRows(screen, R.id.recycler_past, 3);
        awaitRows(screen, R.id.recyler_upcoming, 8);
        assertTrue(allText(screen.findViewById(R.id.recyler_upcoming)).contains(
                "Missione #AVX-4104 · Verso il ritiro Ottica Brera → Via Savona 45, 20144 Milano MI"));
        String past = allText(screen.findViewById(R.id.recycler_past));
        // Passing the joined text as the message puts the actual list contents in the failure
        // output.
        assertTrue(past, past.contains("Tech Store Duomo") && past.contains("4110"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.past_lay).getVisibility());
        backByToolbar(screen);
    }

    @Test
    public void historyWithoutPastMissionsHidesThatSection() {
        LocalBackend backend = signIn();
        // The three missions that the past list otherwise holds get status "5", after which
        // upcoming grows from 8 to 11 rows (8 + 3) and past drops to none.
        for (String id : new String[]{"4108", "4109", "4110"}) backend.store().setStatus(id, "5");
        Activity screen = AndroidHost.open(OrderHistoryActivity.class, new Intent());
        awaitRows(screen, R.id.recyler_upcoming, 11);
        // A count of 0 could already hold before any reply, so this check only means something
        // because upcoming was awaited first.
        awaitRows(screen, R.id.recycler_past, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.past_lay).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.upcoming_lay).getVisibility());
    }

    @Test
    public void appOpensEachScreenWhereTheCodePoints() {
        signIn();
        // Both detail screens are opened with status "2", so their different targets (receipt for
        // 4108, order detail for 4104) come from the missions themselves.
        Activity detail = AndroidHost.open(ActivityTaskDetail.class, mission("4108", "2"));
        awaitText(detail, R.id.btm_pickup_hotel_txt, "Farmacia Centrale");
        detail.findViewById(R.id.tv_viewOrder).performClick();
        // getNextStartedActivity takes the oldest recorded start off the queue, so each call
        // returns the start after the one read before it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CompletedOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4108", next.getStringExtra(CONST.Params.request_id));

        detail = AndroidHost.open(ActivityTaskDetail.class,
                mission("4104", "2").putExtra("ResLat", 45.46).putExtra("UserLong", 9.16));
        awaitText(detail, R.id.btm_pickup_hotel_txt, "Ottica Brera");
        detail.findViewById(R.id.tv_viewOrder).performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityViewOrderDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("4104", next.getStringExtra(CONST.Params.request_id));
        assertEquals("3", next.getStringExtra("STATUS"));
        // The test checks the sum, 45.46 + 9.16 = 54.62 within 1e-9, rather than each value on its
        // own.
        assertEquals(45.46 + 9.16, next.getDoubleExtra("ResLat", 0) + next.getDoubleExtra("UserLong", 0), 1e-9);
        // RestLong and UserLat were never set on the start intent, so only their presence is
        // checked.
        assertTrue(next.hasExtra("RestLong") && next.hasExtra("UserLat"));

        Activity home = AndroidHost.open(DrawerActivity.class, new Intent());
        home.findViewById(R.id.luce_filter_completed).performClick();
        View link = home.findViewById(R.id.luce_history_link);
        // The history link is clicked only once it is shown, which follows from choosing the
        // completed filter; isShown also requires every ancestor to be visible.
        until(link::isShown);
        link.performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderHistoryActivity.class.getName(), next.getComponent().getClassName());
    }

    private static LocalBackend signIn() {
        LocalBackend backend = TestBackend.fresh();
        AndroidHost.run(Duration.ofMillis(50));
        TestScreens.signIn(backend);
        return backend;
    }

    private static Intent mission(String id, String status) {
        return new Intent().putExtra(CONST.Params.request_id, id).putExtra("STATUS", status);
    }

    private static void awaitText(Activity screen, int id, String expected) {
        // The bound is 50 rounds of 100 ms, 5 s of host time; the final assertEquals then reports
        // the last text when the expected one never came.
        for (int i = 0; i < 50 && !expected.equals(text(screen, id)); i++) AndroidHost.run(Duration.ofMillis(100));
        assertEquals(expected, text(screen, id));
    }

    private static void awaitRows(Activity screen, int id, int rows) {
        RecyclerView list = screen.findViewById(id);
        // getChildCount counts laid-out rows, placeholders included, so the count alone does not
        // prove that a reply has arrived.
        for (int i = 0; i < 50 && list.getChildCount() != rows; i++) AndroidHost.run(Duration.ofMillis(100));
        assertEquals(rows, list.getChildCount());
    }

    private static String rowText(Activity screen, int list, int position) {
        // getChildAt returns null past the last child, and allText(null) gives "", so a missing
        // row reads as an empty string.
        return allText(((RecyclerView) screen.findViewById(list)).getChildAt(position));
    }

    /** The texts under a view, joined by spaces. */
    private static String allText(View view) {
        StringBuilder all = new StringBuilder();
        collect(view, all);
        // trim drops the space that collect appends after the last text; a tree without TextViews
        // gives "".
        return all.toString().trim();
    }

    private static void collect(View view, StringBuilder all) {
        // A parent TextView's text comes before its children's, and children follow in index
        // order, each followed by one space.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    private static void backByToolbar(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Every ImageButton in the toolbar is clicked, which takes in the navigation button; if
        // there is none, nothing is clicked and the check below fails.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());
    }
}
