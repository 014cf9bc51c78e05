/*
 * The route tab that DrawerActivity shows on the search item. It loads the driver's planned route
 * from route-plan and lists it as visits (LuceRouteVisits), each drop graded in window, at risk or
 * late and each stop still to accept marked, under the totals (stops, km, end time). Pull to
 * refresh and the refresh button ask route-plan/refresh. In edit mode the driver moves single
 * stops up and down (never a mission's drop above its own pickup) and saves the order to
 * route-plan/order, resets it to the loaded plan or cancels. One call runs at a time; a 401 ends
 * the session if it is still the one that sent the call. The tab draws no map: a fixed text says
 * so, and the stops open in a navigation app instead.
 */
package com.cyromex.zingodelivery.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyromex.zingodelivery.Common.DriverRoutePlan;
import com.cyromex.zingodelivery.Common.LuceRouteVisits;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.DriverTrackingApi;
import com.cyromex.zingodelivery.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each instance owns at most one network call at a time. It keeps the loaded plan apart from an
 * optional edit draft. Entering edit mode copies the plan's stops into the draft. Only a
 * successful save or load replaces the plan.
 */
public class RouteAiActivity extends Fragment {
    /**
     * Request kinds used by request(). They pick the endpoint and how the reply is handled: only
     * SAVE needs a draft and treats 422 specially.
     */
    private static final int LOAD = 0, REFRESH = 1, SAVE = 2;

    /**
     * Created on the first request() and reused for every later call.
     */
    private DriverTrackingApi api;
    /**
     * The call in flight, or null when idle. Callbacks compare themselves to it to tell whether
     * they are still current.
     */
    private Call<JsonObject> call;
    /**
     * The last plan parsed from a successful reply; null until the first one arrives. render()
     * reads it directly, so it is only called once plan is set.
     */
    private DriverRoutePlan plan;
    /** The order being edited; null outside edit mode. */
    private List<DriverRoutePlan.Stop> draft;
    /**
     * The inflated view; null after onDestroyView. request() and render() look up views through
     * it.
     */
    private View root;

    public static RouteAiActivity newInstance() {
        return new RouteAiActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_route_ai, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view;
        ((SwipeRefreshLayout) view.findViewById(R.id.route_swipe)).setOnRefreshListener(() -> request(REFRESH));
        view.findViewById(R.id.route_refresh).setOnClickListener(v -> request(REFRESH));
        view.findViewById(R.id.route_open_maps).setOnClickListener(v -> openMaps());
        // The toggle does nothing before a plan exists. Leaving edit mode this way drops the draft
        // order without sending it; only the save button sends it.
        view.findViewById(R.id.route_edit_toggle).setOnClickListener(v -> {
            if (plan == null) return;
            draft = draft == null ? new ArrayList<>(plan.stops) : null;
            render();
        });
        view.findViewById(R.id.route_save_order).setOnClickListener(v -> request(SAVE));
        view.findViewById(R.id.route_reset_order).setOnClickListener(v -> {
            // A fresh copy of the loaded plan, so later moves never touch plan.stops.
            draft = new ArrayList<>(plan.stops);
            render();
        });
        view.findViewById(R.id.route_cancel_order).setOnClickListener(v -> {
            draft = null;
            render();
        });
        // The first load shows a loading text instead of the swipe spinner, since plan is still
        // null.
        request(LOAD);
    }

    @Override
    public void onDestroyView() {
        // Clearing call first makes the cancelled call's callback return without touching views.
        Call<JsonObject> running = call;
        call = null;
        // A cancelled Retrofit call still reports to onFailure. Because call is no longer equal to
        // it there, the callback returns early.
        if (running != null) running.cancel();
        root = null;
        super.onDestroyView();
    }

    private void request(int kind) {
        SwipeRefreshLayout swipe = root.findViewById(R.id.route_swipe);
        // Only one call at a time: a refresh during a running call is dropped and the spinner
        // stays on. A save with no draft is dropped too, and the spinner (which the swipe gesture
        // may have started) is turned off.
        if (call != null || (kind == SAVE && draft == null)) {
            swipe.setRefreshing(call != null);
            return;
        }
        SessionManager session = new SessionManager(requireContext());
        // These headers are kept so a 401 later ends the session only if it is still the one that
        // sent this call.
        Map<String, String> headers = session.getHeader();
        if (api == null) api = DriverTrackingApi.create();
        // LOAD reads the plan, REFRESH posts an empty JSON object, and SAVE posts the draft order
        // built by DriverRoutePlan.orderBody.
        Call<JsonObject> next = kind == LOAD ? api.routePlan(headers)
                : kind == REFRESH ? api.refreshRoutePlan(headers, new JsonObject())
                : api.saveRouteOrder(headers, DriverRoutePlan.orderBody(draft));
        call = next;
        // The spinner only runs over an existing plan; with no plan the status text says it is
        // loading.
        swipe.setRefreshing(plan != null);
        if (plan == null) status(getString(R.string.luce_route_loading));
        next.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                // A reply for a call that was cancelled or replaced is ignored, including after
                // the view is gone.
                if (call != c) return;
                call = null;
                swipe.setRefreshing(false);
                if (response.code() == 401) {
                    session.invalidateIfCurrent(getActivity(), headers);
                    return;
                }
                if (kind == SAVE && response.code() == 422) {
                    // The stops changed on the server since the plan was read: start from its plan.
                    toast(getString(R.string.luce_activity_route_ai_copy_39));
                    draft = null;
                    // call is already null here, so this reload is not blocked by the one-call
                    // rule.
                    request(LOAD);
                    return;
                }
                // Any non-2xx code or a body DriverRoutePlan.parse cannot read gives null.
                DriverRoutePlan loaded = response.isSuccessful() ? DriverRoutePlan.parse(response.body()) : null;
                if (loaded == null) {
                    failed(kind == SAVE ? "Ordine non salvato, riprova"
                            : getString(R.string.luce_activity_route_ai_copy_36));
                    return;
                }
                // A successful reply to any of the three kinds is parsed as a plan and replaces
                // the shown one. After a save, the draft is dropped so the list shows the server's
                // order.
                plan = loaded;
                if (kind == SAVE) {
                    draft = null;
                    toast(getString(R.string.luce_activity_route_ai_copy_38));
                }
                render();
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if (call != c) return;
                call = null;
                swipe.setRefreshing(false);
                failed(getString(R.string.luce_activity_route_ai_copy_37));
            }
        });
    }

    /** Without a plan the message takes the screen; with one, the plan stays and a toast says it. */
    private void failed(String message) {
        if (plan == null) status(message);
        else toast(message);
    }

    private void status(String message) {
        TextView status = root.findViewById(R.id.route_status);
        status.setText(message);
        status.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private void toast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void render() {
        boolean editing = draft != null;
        // The stop list and its count follow the draft while editing. Distance, end time, risk
        // counts and button states always come from the loaded plan.
        List<DriverRoutePlan.Stop> stops = editing ? draft : plan.stops;
        status(stops.isEmpty() ? getString(R.string.luce_activity_route_ai_copy_35) : null);
        root.findViewById(R.id.route_totals).setVisibility(stops.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) root.findViewById(R.id.route_total_stops)).setText(getString(R.string.luce_route_stops, stops.size()));
        ((TextView) root.findViewById(R.id.route_total_km)).setText(getString(R.string.luce_route_km,
                String.format(Locale.ITALY, "%.1f", plan.distanceMeters / 1000.0)));
        ((TextView) root.findViewById(R.id.route_total_end)).setText(getString(R.string.luce_route_end, plan.endEta));
        int late = 0, atRisk = 0;
        // Risk is counted per stop, not per visit, so a visit of three late drops adds 3 to late.
        for (DriverRoutePlan.Stop stop : plan.stops) {
            LuceRouteVisits.Risk risk = LuceRouteVisits.risk(stop);
            if (risk == LuceRouteVisits.Risk.LATE) late++;
            if (risk == LuceRouteVisits.Risk.AT_RISK) atRisk++;
        }
        TextView warning = root.findViewById(R.id.route_warning);
        warning.setText(getString(R.string.luce_route_late) + ": " + late + " · "
                + getString(R.string.luce_route_at_risk) + ": " + atRisk);
        warning.setVisibility(late + atRisk > 0 ? View.VISIBLE : View.GONE);
        ((Button) root.findViewById(R.id.route_edit_toggle)).setText(editing ? R.string.luce_route_edit_done : R.string.luce_route_edit);
        // With an empty plan there is nothing to reorder or navigate to.
        root.findViewById(R.id.route_edit_toggle).setEnabled(!plan.stops.isEmpty());
        root.findViewById(R.id.route_open_maps).setEnabled(!plan.stops.isEmpty());
        root.findViewById(R.id.route_edit_bar).setVisibility(editing ? View.VISIBLE : View.GONE);
        LinearLayout list = root.findViewById(R.id.route_list);
        list.removeAllViews();
        // Edit mode shows one row per stop so each can move alone; view mode groups stops into
        // visits.
        if (editing) {
            for (int i = 0; i < draft.size(); i++) list.addView(editRow(i));
        } else {
            for (LuceRouteVisits.Visit visit : LuceRouteVisits.visits(stops)) list.addView(visitRow(visit));
        }
    }

    private LinearLayout visitRow(LuceRouteVisits.Visit visit) {
        LinearLayout row = row();
        // The visit's first stop stands for the whole visit: its name, address, arrival and risk
        // are shown.
        DriverRoutePlan.Stop first = visit.first();
        line(row, (visit.pickup() ? "Ritiro" : "Consegna") + " · " + first.name
                + (visit.size() > 1 ? " · " + visit.size() + " missioni" : ""), R.color.luce_primary);
        line(row, first.address, R.color.luce_secondary);
        line(row, "Arrivo " + first.etaLabel + (first.window.isEmpty() ? "" : " · finestra " + first.window),
                R.color.luce_secondary);
        // Risk values other than the three listed add no line.
        switch (LuceRouteVisits.risk(first)) {
            case IN_WINDOW:
                line(row, getString(R.string.luce_route_in_window) + " · "
                        + getString(R.string.luce_route_within, LuceRouteVisits.marginMinutes(first)), R.color.luce_primary);
                break;
            case AT_RISK:
                line(row, getString(R.string.luce_route_at_risk) + " · "
                        + getString(R.string.luce_route_within, LuceRouteVisits.marginMinutes(first)), R.color.luce_action);
                break;
            case LATE:
                line(row, getString(R.string.luce_route_late), R.color.luce_error);
                break;
            default:
                break;
        }
        if (visit.toAccept()) line(row, getString(R.string.luce_route_to_accept), R.color.luce_action);
        return row;
    }

    private LinearLayout editRow(int index) {
        LinearLayout row = row();
        DriverRoutePlan.Stop stop = draft.get(index);
        // Numbered from 1 in draft order, so the driver sees the position the stop will be saved
        // in.
        line(row, (index + 1) + ". " + (stop.pickup() ? "Ritiro" : "Consegna") + " · " + stop.name,
                R.color.luce_primary);
        LinearLayout buttons = new LinearLayout(requireContext());
        // The up button swaps with the previous stop (upper = index - 1); the down button swaps
        // with the next (upper = index).
        buttons.addView(moveButton(R.string.luce_route_move_up, index - 1));
        buttons.addView(moveButton(R.string.luce_route_move_down, index));
        row.addView(buttons);
        return row;
    }

    /** Swaps the stops at upper and upper + 1; two stops of one mission never swap. */
    private Button moveButton(int text, int upper) {
        Button button = new Button(requireContext());
        button.setText(text);
        // Disabled at the ends of the list. For index 0, up gives upper -1; for the last index,
        // down gives upper + 1 == size. Also disabled between two stops with the same requestId,
        // so pickup and drop of one mission keep their order.
        button.setEnabled(upper >= 0 && upper + 1 < draft.size()
                && !draft.get(upper).requestId.equals(draft.get(upper + 1).requestId));
        button.setOnClickListener(v -> {
            // render() rebuilds every row, so each button's enabled state is worked out again for
            // the new order.
            Collections.swap(draft, upper, upper + 1);
            render();
        });
        return button;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        // 8 dp in pixels, e.g. 24 px at density 3.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    private void line(LinearLayout row, String text, int color) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(requireContext(), color));
        row.addView(view);
    }

    /** One point per visit: the last as destination, the others as waypoints in plan order. */
    private void openMaps() {
        if (plan == null || plan.stops.isEmpty()) return;
        List<String> points = new ArrayList<>();
        // One point per visit, from its first stop's coordinates, in plan order (not draft order).
        for (LuceRouteVisits.Visit visit : LuceRouteVisits.visits(plan.stops)) {
            points.add(visit.first().latitude + "," + visit.first().longitude);
        }
        // The last point becomes the destination and the rest become waypoints. With three visits
        // A, B, C: destination C, waypoints "A|B", both URI-encoded.
        String destination = points.remove(points.size() - 1);
        Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(destination)
                + (points.isEmpty() ? "" : "&waypoints=" + Uri.encode(String.join("|", points)))
                + "&travelmode=driving");
        // The Google Maps app is tried first.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException noMaps) {
            try {
                // Without that app, the same link goes to any app that handles it. If none does, a
                // toast says the map is unavailable.
                startActivity(intent.setPackage(null));
            } catch (ActivityNotFoundException none) {
                toast(getString(R.string.luce_map_unavailable));
            }
        }
    }
}
