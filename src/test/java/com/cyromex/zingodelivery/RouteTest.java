/*
 * The route tab: the signed-in driver's plan with each drop's risk, a reorder saved and read back
 * on refresh, and the server refusing an order whose stops changed or whose drop precedes its
 * pickup.
 */
package com.cyromex.zingodelivery;

import static com.cyromex.zingodelivery.TestScreens.until;
import static com.cyromex.zingodelivery.TestScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyromex.zingodelivery.Common.DriverRoutePlan;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.DriverTrackingApi;
import com.google.gson.JsonObject;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the route tab of DrawerActivity against the local backend. openRouteTab writes a session
 * for driver 11, opens the drawer, clicks action_search and waits for rows. rows flattens every
 * row into one string, so assertions can test how it starts and ends, and moveButton reaches the
 * controls that edit mode adds to a row. Each test calls TestBackend.fresh(), so the asserted
 * counts rest on the reset seed. Changes made through backend.store() bypass the app, which sees
 * them only on its next fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    @Test
    public void planShowsSeededStopsWithRisk() {
        LocalBackend backend = TestBackend.fresh();
        DrawerActivity drawer = openRouteTab(backend);
        List<String> rows = rows(drawer);
        // The seeded plan holds 13 stops, and the header's total must match the rows drawn.
        assertEquals(13, rows.size());
        assertEquals("Tappe: 13", text(drawer, R.id.route_total_stops));
        assertTrue(rows.get(0), rows.get(0).startsWith("Consegna · Silvia Romano")
                && rows.get(0).contains("Nei tempi · margine"));
        assertEquals(6, rows.stream().filter(r -> r.endsWith("Da accettare")).count());
        // Driver 46 km away: the first drops can no longer make their windows.
        JsonObject far = new JsonObject();
        far.addProperty("available", true);
        far.addProperty("recorded_at", "2024-05-01T10:00:00.000Z");
        far.addProperty("latitude", 45.9);
        far.addProperty("longitude", 9.19);
        // The location goes straight into the store, so the app learns of it only through the
        // refresh clicked next.
        backend.store().location("11", far, false);
        drawer.findViewById(R.id.route_refresh).performClick();
        // The refresh answers asynchronously, so the test polls the first row's last line until
        // the recomputed risk shows.
        until(() -> rows(drawer).get(0).endsWith("In ritardo"));
        assertTrue(text(drawer, R.id.route_warning).startsWith("In ritardo: 5"));
    }

    @Test
    public void reorderIsSavedAndSurvivesRefresh() {
        DrawerActivity drawer = openRouteTab(TestBackend.fresh());
        drawer.findViewById(R.id.route_edit_toggle).performClick();
        // Row 2 is the drop of row 1's mission: it cannot move above its pickup.
        assertFalse(moveButton(drawer, 2, 0).isEnabled());
        // Moving row 3 up swaps it with row 2: the pickup then sits at index 2 and the displaced
        // drop at index 3, which is what the reload must show.
        moveButton(drawer, 3, 0).performClick();
        drawer.findViewById(R.id.route_save_order).performClick();
        // String.valueOf turns the toast's CharSequence into a String, since String.equals is
        // false for any other CharSequence type.
        until(() -> "Ordine delle tappe salvato".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, drawer.findViewById(R.id.route_edit_bar).getVisibility());
        drawer.findViewById(R.id.route_refresh).performClick();
        // Waiting for the swipe indicator to stop makes the rows read below come from the reloaded
        // server order rather than from the local edit.
        until(() -> !((SwipeRefreshLayout) drawer.findViewById(R.id.route_swipe)).isRefreshing());
        List<String> rows = rows(drawer);
        assertTrue(rows.get(2), rows.get(2).startsWith("Ritiro · Ottica Brera"));
        assertTrue(rows.get(3), rows.get(3).startsWith("Consegna · Giorgio Galli"));
    }

    @Test
    public void changedOrInvertedOrderIsRefused() throws Exception {
        LocalBackend backend = TestBackend.fresh();
        DrawerActivity drawer = openRouteTab(backend);
        drawer.findViewById(R.id.route_edit_toggle).performClick();
        // Changing mission 4106's status in the store, behind the app's back, makes the app's
        // stops differ from the server's; the plan then has 12 stops.
        backend.store().setStatus("4106", "6");
        // Saving without moving anything still sends the app's current, now stale, list of stops.
        drawer.findViewById(R.id.route_save_order).performClick();
        // After the refusal the app reloads the plan on its own, so the row count drops without a
        // refresh click.
        until(() -> rows(drawer).size() == 12);
        assertEquals("Le tappe sono cambiate: percorso ricaricato, riprova.", ShadowToast.getTextOfLatestToast());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The direct API call sends an order built from the server's current plan, so the stops
        // match and only their order differs.
        List<DriverRoutePlan.Stop> order = new ArrayList<>(
                DriverRoutePlan.parse(backend.store().routePlan("11").body).stops);
        Collections.swap(order, 0, 1);
        assertEquals(422, DriverTrackingApi.create().saveRouteOrder(session.getHeader(),
                DriverRoutePlan.orderBody(order)).execute().code());
    }

    private static DrawerActivity openRouteTab(LocalBackend backend) {
        TestScreens.signIn(backend);
        DrawerActivity drawer = AndroidHost.open(DrawerActivity.class, new Intent());
        drawer.findViewById(R.id.action_search).performClick();
        until(() -> {
            LinearLayout list = drawer.findViewById(R.id.route_list);
            return list != null && list.getChildCount() > 0;
        });
        return drawer;
    }

    /** Edit row index's up (0) or down (1) button. */
    private static View moveButton(DrawerActivity drawer, int index, int button) {
        ViewGroup row = (ViewGroup) ((ViewGroup) drawer.findViewById(R.id.route_list)).getChildAt(index);
        return ((ViewGroup) row.getChildAt(1)).getChildAt(button);
    }

    /** Each row's lines joined with " | ". */
    private static List<String> rows(DrawerActivity drawer) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = drawer.findViewById(R.id.route_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                View line = row.getChildAt(j);
                // Only TextView children count, so the button group is skipped. The separator
                // depends on the child index, so a row whose child 0 is not a TextView starts with
                // " | ".
                if (line instanceof TextView) text.append(j == 0 ? "" : " | ").append(((TextView) line).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
