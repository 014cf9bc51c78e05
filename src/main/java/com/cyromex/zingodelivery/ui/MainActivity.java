/*
 * The missions tab that DrawerActivity shows on the home item. It loads the driver's open missions
 * (get_order_list) into OrderListAdapter, split into the Today and Scheduled tabs of
 * LuceMissionFeed with their counts, and rebuilds them at the next midnight; its accept listener
 * opens ActivityTaskDetail on the first id with the bulk queue, so a mission or a whole stop is
 * accepted through the detail screen's own workflow. The open/completed filter switches to the
 * history (order_history, in PastOrderAdapter). The availability switch keeps the driver's
 * "online"/"offline" status in SessionManager. A notice lists the status changes whose outcome
 * DriverMutationJournal does not know, in a sheet that opens each mission to verify it. The bottom
 * sheet shows the current mission (get_order_status) with calls and navigation to its stops.
 * closePendingSheet and closeHistory let the drawer's back press close those views first.
 */
package com.cyromex.zingodelivery.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.DriverMutationJournal;
import com.cyromex.zingodelivery.Common.DriverMutationStore;
import com.cyromex.zingodelivery.Common.LuceMissionFeed;
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.LuceRoutePlan;
import com.cyromex.zingodelivery.Common.LuceText;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.HistoryResponse;
import com.cyromex.zingodelivery.Models.PastOrders;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.Models.RequestOrderDetailPojo;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.Adapter.OrderListAdapter;
import com.cyromex.zingodelivery.ui.Adapter.PastOrderAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every list, tab and sheet here is driven by a few fields: the loaded data, the failure flags and
 * the in-flight calls. Each callback first checks that its call is still the stored one, so a
 * superseded or cancelled reply changes nothing.
 */
public class MainActivity extends Fragment {
    /**
     * These widgets have no findViewById below; the code touches them only after onCreateView has
     * run ButterKnife.bind, which fills them.
     */
    TextView tv_noitem, tv_acceptstring, tv_ridercnt, tv_ridername;
    LinearLayout lv_noitem, btmAcceptRejectBtnLinear, bottomSheet, lv_gps, workOnProcessLinear, lv_orders;
    SwitchCompat reswitch;
    Toolbar toolbar;
    ImageView btmStatusImg, btmPickupCallImg, btmPickupGpsImg, btmPickupHotelImg,
            btmDeliveryCallImg, btmDeliveryGpsImg, btmDeliveryHotelImg;
    AppCompatTextView btmStatusTxt, btmOrderIdTxt, btmOrderTimeTxt, btmPickupHotelTxt,
            btmPickupLocationTxt, btmDeliveryHotelTxt, btmDeliveryLocationTxt, btmStatusUpdateTxt;
    RelativeLayout btmStatusRelative, orderIdRelative, pickupRelative, dropRelative;
    CardView btmCompleteCard;
    DrawerLayout drawerLayout;
    MapView mapView;
    AppBarLayout appBar;
    RecyclerView rv_ongoingorders, rv_completedorders;
    /**
     * Position 1 is the completed filter (history) and any other position is the open list;
     * render, retry, onResume and closeHistory all branch on that value.
     */
    LuceMissionFilters segmentedButtonGroup;
    AppCompatButton btmRejectTxt, btmAcceptTxt;

    /** The journal's fixed identity base, the same ActivityTaskDetail records operations under. */
    private static final String JOURNAL_BASE = "https://api.provider.example/api/providerApi/";

    private Unbinder unbinder;
    private SessionManager sessionManager;
    private APIInterface apiInterface;
    private SwipeRefreshLayout missionsRefresh;
    private ProgressBar missionsProgress;
    private TextView tabToday, tabScheduled, scheduledNotice, pendingMission, pendingText, availabilityHint;
    private View retry, historyHeader, pendingNotice, pendingSheet;
    /**
     * The Handler runs on the main thread, so rebuild can touch views directly; onPause removes it
     * and scheduleMidnight arms it again.
     */
    private final Handler midnight = new Handler(Looper.getMainLooper());
    /**
     * After re-rendering, rebuild re-arms itself, so while the fragment stays resumed the
     * Today/Scheduled split moves forward at each midnight.
     */
    private final Runnable rebuild = () -> { renderMissions(); scheduleMidnight(); };
    private LuceMissionFeed.Tab tab = LuceMissionFeed.Tab.TODAY;
    /** Null until the first reply; an error text is shown only while nothing was ever loaded. */
    private List<RequestOrderDetailPojo.orders> orders;
    /**
     * Null until a history reply is accepted; later failures keep the last list.
     */
    private List<PastOrders> history;
    /**
     * mapShown is set once in onCreateView, and every MapView lifecycle call is guarded by it,
     * because mapView.onCreate only runs when it is true.
     */
    private boolean ordersFailed, historyFailed, mapShown;
    /**
     * A non-null call means a request is in flight; render reads these to choose between the
     * spinner, the progress bar and the error state.
     */
    private Call<RequestOrderDetailPojo> listCall;
    private Call<HistoryResponse> historyCall;
    private Call<RequestDetailPojo> bookingCall;
    /**
     * Null hides the bottom sheet; it is only replaced by a successful get-current reply.
     */
    private RequestDetailPojo current;
    private List<DriverMutationJournal.Pending> pending = new ArrayList<>();
    /**
     * Index into pending, kept in range by showPending.
     */
    private int pendingIndex;

    public static MainActivity newInstance() {
        return new MainActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main, container, false);
        unbinder = ButterKnife.bind(this, view);
        sessionManager = new SessionManager(requireContext());
        apiInterface = APIClient.getClient().create(APIInterface.class);
        missionsRefresh = view.findViewById(R.id.luce_missions_refresh);
        missionsProgress = view.findViewById(R.id.luce_missions_progress);
        tabToday = view.findViewById(R.id.luce_tab_today);
        tabScheduled = view.findViewById(R.id.luce_tab_scheduled);
        scheduledNotice = view.findViewById(R.id.luce_scheduled_notice);
        retry = view.findViewById(R.id.luce_retry_missions);
        historyHeader = view.findViewById(R.id.luce_history_link);
        historyHeader.setOnClickListener(v -> startActivity(new Intent(requireContext(), OrderHistoryActivity.class)));
        pendingNotice = view.findViewById(R.id.luce_pending_notice);
        pendingSheet = view.findViewWithTag("pending_sheet");
        pendingMission = view.findViewWithTag("pending_mission");
        pendingText = view.findViewById(R.id.luce_pending_text);
        availabilityHint = view.findViewById(R.id.luce_availability_hint);
        LuceScreen.header(this, view);
        tv_ridername.setText(sessionManager.getUserDetails().get("user_name"));

        rv_ongoingorders.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv_completedorders.setLayoutManager(new LinearLayoutManager(requireContext()));
        missionsRefresh.setOnRefreshListener(this::loadMissions);
        // Retry reloads whichever list the filter currently shows.
        retry.setOnClickListener(v -> { if (segmentedButtonGroup.getPosition() == 1) loadHistory(); else loadMissions(); });
        tabToday.setOnClickListener(v -> selectTab(LuceMissionFeed.Tab.TODAY));
        tabScheduled.setOnClickListener(v -> selectTab(LuceMissionFeed.Tab.SCHEDULED));
        scheduledNotice.setOnClickListener(v -> selectTab(LuceMissionFeed.Tab.SCHEDULED));
        // History loads lazily, the first time the completed filter is picked, unless it is
        // already loaded or a request is in flight.
        segmentedButtonGroup.setOnPositionChangedListener(position -> {
            if (position == 1 && history == null && historyCall == null) loadHistory();
            render();
        });
        view.findViewById(R.id.luce_history_back).setOnClickListener(v -> closeHistory());

        // The switch is set from the session before its listener is attached, so this initial
        // setChecked does not write the status back.
        reswitch.setChecked("online".equals(sessionManager.getOnlineStatus()));
        reswitch.setOnCheckedChangeListener((button, online) -> {
            sessionManager.setOnlineStatus(online ? "online" : "offline");
            renderAvailability();
        });
        renderAvailability();

        pendingNotice.setOnClickListener(v -> showPending(0));
        // Previous and next may pass an index one past either end; showPending clamps it.
        view.findViewWithTag("pending_previous").setOnClickListener(v -> showPending(pendingIndex - 1));
        view.findViewWithTag("pending_next").setOnClickListener(v -> showPending(pendingIndex + 1));
        view.findViewWithTag("pending_close").setOnClickListener(v -> closePendingSheet());
        // The request id is read before the sheet closes, and the mission opens in the detail
        // screen by that id alone.
        view.findViewById(R.id.luce_pending_verify).setOnClickListener(v -> {
            String request = pending.get(pendingIndex).request;
            closePendingSheet();
            startActivity(new Intent(requireContext(), ActivityTaskDetail.class)
                    .putExtra(CONST.Params.request_id, request));
        });

        // As in ActivityTaskDetail, the map needs a Maps key; without one it stays hidden.
        mapShown = !getString(R.string.google_maps_key).trim().isEmpty();
        // A key that is blank or only whitespace leaves the map hidden, and none of the MapView
        // lifecycle calls run.
        if (mapShown) {
            mapView.setVisibility(View.VISIBLE);
            mapView.onCreate(savedInstanceState);
        }
        render();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapShown) mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapShown) mapView.onResume();
        // Back from a mission the lists may have changed, so every resume reads them again.
        loadMissions();
        loadCurrent();
        if (segmentedButtonGroup.getPosition() == 1) loadHistory();
        refreshPending();
        scheduleMidnight();
    }

    @Override
    public void onPause() {
        midnight.removeCallbacks(rebuild);
        if (mapShown) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapShown) mapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapShown && mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        if (mapShown) mapView.onDestroy();
        // Replies that arrive later find no views and are dropped.
        if (listCall != null) listCall.cancel();
        if (historyCall != null) historyCall.cancel();
        if (bookingCall != null) bookingCall.cancel();
        listCall = null;
        historyCall = null;
        bookingCall = null;
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Removing before posting keeps at most one rebuild queued, however often this runs.
     */
    private void scheduleMidnight() {
        midnight.removeCallbacks(rebuild);
        midnight.postDelayed(rebuild, LuceMissionFeed.millisToMidnight(System.currentTimeMillis()));
    }

    private void selectTab(LuceMissionFeed.Tab selected) {
        tab = selected;
        renderMissions();
    }

    /**
     * The labels follow the switch's checked state, not the session value, so they match what the
     * driver sees.
     */
    private void renderAvailability() {
        boolean online = reswitch.isChecked();
        reswitch.setText(online ? R.string.luce_available_title : R.string.luce_unavailable_title);
        tv_acceptstring.setText(online ? R.string.luce_available_short : R.string.luce_unavailable_short);
        availabilityHint.setText(online ? R.string.luce_available_body : R.string.luce_unavailable_body);
    }

    private void loadMissions() {
        // The headers are captured once, so a 401 reply passes invalidateIfCurrent the exact
        // headers this request was sent with.
        HashMap<String, String> headers = sessionManager.getHeader();
        // A new load cancels the previous one; only the newest call can update orders.
        if (listCall != null) listCall.cancel();
        Call<RequestOrderDetailPojo> call = apiInterface.getOrderList(headers);
        listCall = call;
        // render runs before enqueue so, when nothing has loaded yet, the progress bar shows
        // because listCall is now set.
        render();
        call.enqueue(new Callback<RequestOrderDetailPojo>() {
            @Override
            public void onResponse(Call<RequestOrderDetailPojo> c, Response<RequestOrderDetailPojo> response) {
                // The 401 check comes before the identity check, so even a superseded reply passes
                // its headers to invalidateIfCurrent.
                if (response.code() == 401) sessionManager.invalidateIfCurrent(getActivity(), headers);
                if (c != listCall) return;
                listCall = null;
                RequestOrderDetailPojo body = response.body();
                // Success needs an HTTP 2xx, a body and a true status. A missing list becomes an
                // empty one, which shows the empty placeholder rather than the error.
                if (response.isSuccessful() && body != null && body.getStatus()) {
                    orders = body.getOrders() == null ? new ArrayList<>() : body.getOrders();
                    ordersFailed = false;
                    renderMissions();
                } else {
                    missionsFailed();
                }
                render();
            }

            @Override
            public void onFailure(Call<RequestOrderDetailPojo> c, Throwable t) {
                if (c != listCall) return;
                listCall = null;
                missionsFailed();
                render();
            }
        });
    }

    /**
     * For example, a failed first load sets ordersFailed and render shows retry and the error
     * text, while a failed pull-to-refresh leaves the list and only shows a toast.
     */
    private void missionsFailed() {
        // With missions already on screen they stay, and only a toast says the refresh failed.
        if (orders == null) ordersFailed = true;
        else Toast.makeText(requireContext(), "Aggiornamento non riuscito. Riprova.", Toast.LENGTH_SHORT).show();
    }

    private void loadHistory() {
        // Works like loadMissions: captured headers, the previous call cancelled, render first and
        // an identity check in each callback.
        HashMap<String, String> headers = sessionManager.getHeader();
        if (historyCall != null) historyCall.cancel();
        Call<HistoryResponse> call = apiInterface.getOrderHistory(headers);
        historyCall = call;
        render();
        call.enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> c, Response<HistoryResponse> response) {
                if (response.code() == 401) sessionManager.invalidateIfCurrent(getActivity(), headers);
                if (c != historyCall) return;
                historyCall = null;
                HistoryResponse body = response.body();
                // The legacy empty reply is checked first and becomes an empty list. Any other
                // reply is accepted only with status "true"; anything else leaves history as it
                // was.
                if (response.isSuccessful() && body != null
                        && LuceMissionPresentation.isLegacyEmptyHistory(body.getStatus(), body.getMessage())) {
                    history = new ArrayList<>();
                } else if (response.isSuccessful() && body != null && "true".equalsIgnoreCase(body.getStatus())) {
                    history = body.getPast_orders() == null ? new ArrayList<>() : body.getPast_orders();
                }
                // A failure only counts while nothing was ever loaded. For example, a rejected
                // refresh after a good load keeps history non-null, so historyFailed stays false
                // and the old rows remain.
                historyFailed = history == null;
                // The adapter is rebuilt on each accepted reply, and the existing one stays in
                // place otherwise.
                if (history != null) rv_completedorders.setAdapter(new PastOrderAdapter(requireActivity(), history));
                render();
            }

            @Override
            public void onFailure(Call<HistoryResponse> c, Throwable t) {
                if (c != historyCall) return;
                historyCall = null;
                historyFailed = history == null;
                render();
            }
        });
    }

    /** Rebuilds the open missions for the selected tab and the current day, with the tab counts. */
    private void renderMissions() {
        // Returns when the views are unbound or no mission list has arrived yet; tab counts need a
        // list.
        if (rv_ongoingorders == null || orders == null) return;
        // One timestamp feeds both the summary and the adapter, so counts and rows split the day
        // at the same instant.
        long now = System.currentTimeMillis();
        String today = LuceMissionFeed.today(now);
        LuceMissionFeed.Summary summary = LuceMissionFeed.summary(OrderListAdapter.missions(orders), today);
        tabToday.setText(getResources().getQuantityString(R.plurals.luce_tab_count, summary.today,
                getString(R.string.luce_tab_today), summary.today));
        // With scheduled missions still to accept, the label uses the waiting string with both the
        // scheduled and the to-accept counts; otherwise it is a plain plural count.
        tabScheduled.setText(summary.scheduledToAccept > 0
                ? getString(R.string.luce_tab_scheduled_waiting, summary.scheduled, summary.scheduledToAccept)
                : getResources().getQuantityString(R.plurals.luce_tab_count, summary.scheduled,
                getString(R.string.luce_tab_scheduled), summary.scheduled));
        // The rider count mirrors the Today tab label exactly.
        tv_ridercnt.setText(tabToday.getText());
        // The notice names the first day that has a mission to accept if there is one, else the
        // first scheduled day.
        String from = getString(R.string.luce_scheduled_from, LuceMissionFeed.dayInText(
                summary.scheduledToAccept > 0 ? summary.firstToAcceptDay : summary.firstScheduledDay, today));
        scheduledNotice.setText((summary.scheduledToAccept > 0
                ? getResources().getQuantityString(R.plurals.luce_scheduled_to_accept,
                summary.scheduledToAccept, summary.scheduledToAccept, from)
                : getResources().getQuantityString(R.plurals.luce_scheduled_only,
                summary.scheduled, summary.scheduled, from)) + " " + getString(R.string.luce_scheduled_see));
        // The notice shows only on the Today tab and only when at least one mission is scheduled;
        // tapping it switches tabs.
        scheduledNotice.setVisibility(tab == LuceMissionFeed.Tab.TODAY && summary.scheduled > 0
                ? View.VISIBLE : View.GONE);
        // A fresh adapter per render gets the tab and timestamp, and the accept listener must be
        // set on each new one.
        OrderListAdapter adapter = new OrderListAdapter(requireContext(), orders, tab, now);
        adapter.setAcceptGroupListener(this::acceptGroup);
        rv_ongoingorders.setAdapter(adapter);
        // render runs after the adapter is set so the empty check sees the new item count.
        render();
    }

    /** Shows the open missions or the history, whichever the filter selects, with its states. */
    private void render() {
        // Skips work once the views are unbound, since callbacks and the filter listener may still
        // call in.
        if (rv_ongoingorders == null) return;
        boolean showHistory = segmentedButtonGroup.getPosition() == 1;
        lv_orders.setVisibility(showHistory ? View.GONE : View.VISIBLE);
        missionsRefresh.setVisibility(showHistory ? View.GONE : View.VISIBLE);
        historyHeader.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        rv_completedorders.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        // The pull-to-refresh spinner is only kept, never started, and only while a list call runs
        // and missions exist. A first load shows the progress bar instead.
        missionsRefresh.setRefreshing(listCall != null && orders != null && missionsRefresh.isRefreshing());
        segmentedButtonGroup.renderLabel(R.id.luce_filter_open, "Aperte", orders == null ? null : orders.size());
        segmentedButtonGroup.renderLabel(R.id.luce_filter_completed, "Concluse", history == null ? null : history.size());
        tabToday.setSelected(tab == LuceMissionFeed.Tab.TODAY);
        tabScheduled.setSelected(tab == LuceMissionFeed.Tab.SCHEDULED);

        // Loading and failure apply only while the shown list has never loaded. For example,
        // orders null, listCall null and ordersFailed true give failed, so retry and the
        // connection message show.
        boolean loading = showHistory ? history == null && historyCall != null : orders == null && listCall != null;
        boolean failed = showHistory ? historyFailed && historyCall == null : ordersFailed && listCall == null;
        // Open-list emptiness uses the adapter count, so it reflects the selected tab: Today can
        // be empty while Scheduled has missions.
        boolean empty = showHistory ? history != null && history.isEmpty()
                : orders != null && rv_ongoingorders.getAdapter() != null && rv_ongoingorders.getAdapter().getItemCount() == 0;
        missionsProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) {
            tv_noitem.setText(showHistory ? "Impossibile caricare le missioni concluse."
                    : "Impossibile caricare le missioni. Controlla la connessione.");
        } else if (showHistory) {
            tv_noitem.setText("Nessuna missione conclusa.");
        } else {
            tv_noitem.setText(tab == LuceMissionFeed.Tab.TODAY ? R.string.luce_no_today : R.string.luce_no_scheduled);
        }
        // The placeholder never shows while loading, even over an earlier failure.
        lv_noitem.setVisibility((failed || empty) && !loading ? View.VISIBLE : View.GONE);
    }

    /** One mission or a whole stop: the detail screen accepts the queue's head and chains the rest. */
    private void acceptGroup(ArrayList<String> ids) {
        // For example, ids [a, b, c] open mission a with the queue [a, b, c], total 3 and done 0.
        // The queue is a copy that includes the head, and an empty or null list opens nothing.
        if (ids == null || ids.isEmpty()) return;
        startActivity(new Intent(requireContext(), ActivityTaskDetail.class)
                .putExtra(CONST.Params.request_id, ids.get(0))
                .putStringArrayListExtra(ActivityTaskDetail.EXTRA_BULK_QUEUE, new ArrayList<>(ids))
                .putExtra(ActivityTaskDetail.EXTRA_BULK_TOTAL, ids.size())
                .putExtra(ActivityTaskDetail.EXTRA_BULK_DONE, 0));
    }

    /** The driver's operations with an unknown outcome; an unreadable journal shows none. */
    private void refreshPending() {
        // The journal session pairs the fixed base with the authId and authToken header values, so
        // only this driver's operations are listed.
        HashMap<String, String> headers = sessionManager.getHeader();
        try {
            // Any runtime failure while reading the journal counts as no pending operations, which
            // hides the notice.
            pending = new DriverMutationJournal(new DriverMutationStore(requireContext())).pendingOperations(
                    new DriverMutationJournal.Session(JOURNAL_BASE, headers.get("authId"), headers.get("authToken")));
        } catch (RuntimeException unavailable) {
            pending = new ArrayList<>();
        }
        pendingText.setText(getString(R.string.driver_pending_notice, pending.size()));
        pendingNotice.setVisibility(pending.isEmpty() ? View.GONE : View.VISIBLE);
        // An empty list closes the sheet. An open sheet is redrawn at its index, which showPending
        // clamps if the list shrank: index 2 with two entries becomes 1.
        if (pending.isEmpty()) closePendingSheet();
        else if (pendingSheet.getVisibility() == View.VISIBLE) showPending(pendingIndex);
    }

    private void showPending(int index) {
        if (pending.isEmpty()) return;
        // Clamped into 0 .. size-1: for example, -1 gives 0 and 5 with three entries gives 2.
        pendingIndex = Math.max(0, Math.min(index, pending.size() - 1));
        DriverMutationJournal.Pending op = pending.get(pendingIndex);
        // Shows the mission's request id with a one-based position, such as 2 of 3.
        pendingMission.setText(getString(R.string.driver_pending_mission,
                op.request, pendingIndex + 1, pending.size()));
        // The arrows are disabled at the ends, even though showPending clamps as well.
        pendingSheet.findViewWithTag("pending_previous").setEnabled(pendingIndex > 0);
        pendingSheet.findViewWithTag("pending_next").setEnabled(pendingIndex < pending.size() - 1);
        pendingSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the lists, this neither renders first nor shows errors. A failed or non-2xx reply
     * leaves the previous current mission on screen.
     */
    private void loadCurrent() {
        HashMap<String, String> headers = sessionManager.getHeader();
        if (bookingCall != null) bookingCall.cancel();
        Call<RequestDetailPojo> call = apiInterface.getCurrentBooking(headers);
        bookingCall = call;
        call.enqueue(new Callback<RequestDetailPojo>() {
            @Override
            public void onResponse(Call<RequestDetailPojo> c, Response<RequestDetailPojo> response) {
                if (response.code() == 401) sessionManager.invalidateIfCurrent(getActivity(), headers);
                if (c != bookingCall) return;
                bookingCall = null;
                if (response.isSuccessful() && response.body() != null) {
                    // A reply with a false status clears the current mission, which hides the
                    // bottom sheet.
                    current = response.body().getStatus() ? response.body() : null;
                    renderCurrent();
                }
            }

            @Override
            public void onFailure(Call<RequestDetailPojo> c, Throwable t) {
                if (c == bookingCall) bookingCall = null;
            }
        });
    }

    private void renderCurrent() {
        // Every other field below assumes a current mission, so the method returns right after
        // hiding the sheet.
        bottomSheet.setVisibility(current == null ? View.GONE : View.VISIBLE);
        if (current == null) return;
        String status = LuceMissionPresentation.value(current.getRequest_status(), "");
        RequestDetailPojo.AddressDetail address = firstAddress();
        RequestDetailPojo.RestaurantDetail shop = current.getRestaurantDetail();
        btmOrderIdTxt.setText("Missione " + LuceText.shortCode(LuceMissionPresentation.reference(current.getOrderId())));
        btmOrderTimeTxt.setText(LuceMissionPresentation.formattedSchedule(current.getScheduledAt(), current.getScheduledTime()));
        btmStatusTxt.setText(LuceMissionPresentation.status(status));
        LuceChips.status(btmStatusTxt, status);
        btmPickupHotelTxt.setText(LuceMissionPresentation.value(shop == null ? null : shop.getRestaurantName(), "Punto di ritiro"));
        btmPickupLocationTxt.setText(LuceMissionPresentation.value(address == null ? null : address.getSAddress(), ""));
        btmDeliveryHotelTxt.setText(LuceText.person(current.getUserDetail() == null ? null : current.getUserDetail().getName()));
        btmDeliveryLocationTxt.setText(LuceMissionPresentation.value(address == null ? null : address.getDAddress(), ""));
        // The pickup call and GPS icons show only while the status still needs a pickup, and each
        // call icon needs a usable phone. Delivery GPS shows whenever the route has any stop left.
        boolean pickup = LuceRoutePlan.needsPickup(status);
        boolean route = !stops().isEmpty();
        show(btmPickupCallImg, pickup && phone(shop == null ? null : shop.getPhone()) != null);
        show(btmPickupGpsImg, pickup && route);
        show(btmDeliveryGpsImg, route);
        show(btmDeliveryCallImg, phone(current.getUserDetail() == null ? null : current.getUserDetail().getPhone()) != null);
        // Status "2" shows the accept/reject row in place of the complete card; every other status
        // shows the card.
        btmAcceptRejectBtnLinear.setVisibility("2".equals(status) ? View.VISIBLE : View.GONE);
        btmCompleteCard.setVisibility("2".equals(status) ? View.GONE : View.VISIBLE);
        // Both markers come from the first address's coordinates; the map is cleared first and
        // centred on the pickup at zoom 12.
        if (mapShown && address != null) {
            mapView.getMapAsync(map -> {
                map.clear();
                LatLng from = new LatLng(address.getSLat(), address.getSLng());
                map.addMarker(new MarkerOptions().position(from).icon(LuceMapMarkers.pickup(requireContext())));
                map.addMarker(new MarkerOptions().position(new LatLng(address.getDLat(), address.getDLng()))
                        .icon(LuceMapMarkers.delivery(requireContext())));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(from, 12));
            });
        }
    }

    /** Each call and GPS icon sits in a box with its word, which shows and hides with it. */
    private static void show(View icon, boolean visible) {
        ((View) icon.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The addresses still to reach, in order, as LuceRoutePlan gives them for the status. */
    private List<String> stops() {
        // Both addresses come from the first address entry; LuceRoutePlan decides from the status
        // which are still ahead.
        RequestDetailPojo.AddressDetail address = firstAddress();
        return LuceRoutePlan.stops(LuceMissionPresentation.value(current.getRequest_status(), ""),
                address == null ? null : address.getSAddress(), address == null ? null : address.getDAddress());
    }

    /**
     * Only the first entry of the address list is ever used; a null or empty list gives null.
     */
    private RequestDetailPojo.AddressDetail firstAddress() {
        return current.getAddressDetail() == null || current.getAddressDetail().isEmpty()
                ? null : current.getAddressDetail().get(0);
    }

    /**
     * Trims the value; blank or the literal text "null" (any case) give null. For example, " 0123
     * " becomes "0123".
     */
    private static String phone(String value) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim()) ? null : value.trim();
    }

    void onViewClicked(View view) {
        int id = view.getId();
        // The arrow toggle works even with no current mission; every other click needs one.
        if (id == R.id.iv_down) {
            // The sheet starts collapsed to its heading; the arrow opens and collapses the rest.
            boolean open = workOnProcessLinear.getVisibility() == View.VISIBLE;
            workOnProcessLinear.setVisibility(open ? View.GONE : View.VISIBLE);
            // Collapsing turns the arrow 180 degrees and opening resets it to 0.
            view.setRotation(open ? 180 : 0);
            return;
        }
        if (current == null) return;
        String status = LuceMissionPresentation.value(current.getRequest_status(), "");
        if (id == R.id.btm_pickup_call_img || id == R.id.btm_delivery_call_img) {
            String number = phone(id == R.id.btm_pickup_call_img
                    ? current.getRestaurantDetail() == null ? null : current.getRestaurantDetail().getPhone()
                    : current.getUserDetail() == null ? null : current.getUserDetail().getPhone());
            // ACTION_DIAL only opens the dialer with the number filled in; the driver places the
            // call.
            if (number != null) launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), "Nessuna app per le chiamate");
        } else if (id == R.id.btm_pickup_gps_img || id == R.id.btm_delivery_gps_img) {
            List<String> stops = stops();
            if (stops.isEmpty()) return;
            // The pickup icon leads to the pickup; the delivery icon to the drop, through the
            // pickup first while it is still to be collected.
            boolean toPickup = id == R.id.btm_pickup_gps_img;
            // For example, stops [P, D]: the pickup icon targets P, and the delivery icon targets
            // D with P as a waypoint. With stops [D] only, the delivery icon targets D with no
            // waypoint.
            String url = "https://www.google.com/maps/dir/?api=1&travelmode=driving&destination="
                    + Uri.encode(toPickup ? stops.get(0) : stops.get(stops.size() - 1))
                    + (!toPickup && stops.size() > 1 ? "&waypoints=" + Uri.encode(stops.get(0)) : "");
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Nessuna app di navigazione");
        } else {
            // Accept, reject and status changes belong to the mission's own workflow.
            startActivity(new Intent(requireContext(), ActivityTaskDetail.class)
                    .putExtra(CONST.Params.request_id, current.getRequestId())
                    .putExtra("STATUS", status));
        }
    }

    private void launch(Intent intent, String missing) {
        // Without an app for the intent, startActivity throws ActivityNotFoundException, and a
        // toast names what is missing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), missing, Toast.LENGTH_SHORT).show();
        }
    }

    /** True only when a pending-operations sheet was open and is now closed. */
    public boolean closePendingSheet() {
        // False when the view was never created or the sheet is already hidden, so the caller can
        // go on handling back.
        if (pendingSheet == null || pendingSheet.getVisibility() != View.VISIBLE) return false;
        pendingSheet.setVisibility(View.GONE);
        return true;
    }

    /** True only when the history view was showing and the list is back. */
    public boolean closeHistory() {
        if (segmentedButtonGroup == null || segmentedButtonGroup.getPosition() != 1) return false;
        // Clicking the open filter, rather than setting fields, runs the position listener, which
        // calls render.
        segmentedButtonGroup.findViewById(R.id.luce_filter_open).performClick();
        return true;
    }
}
