/*
 * A Fragment that fetches payouts from the backend and shows the pending payout amount plus a list
 * of payout transactions. onCreateView binds the views, attaches an adapter over payoutsList,
 * shows a shimmer placeholder and starts the first request, and the retry button runs the same
 * request again. Only one request is in flight at a time, held in payoutsCall. A response is
 * applied only if it belongs to that call, the view still exists and the session headers have not
 * changed; a reply to headers that changed shows the error state. onDestroyView cancels the pending
 * call before unbinding, so late callbacks never touch released views.
 */
package com.cyromex.zingodelivery.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.PayoutsResponse;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.Adapter.PayoutsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayoutsActivity extends Fragment {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txt_payout)
    AppCompatTextView txtPayout;
    @BindView(R.id.payouts_rv)
    ShimmerRecyclerView payoutsRv;
    @BindView(R.id.txt_no_transaction)
    AppCompatTextView txtNoTransaction;

    private LinearLayoutManager linearLayoutManager;
    private PayoutsAdapter payoutsRvAdapter;
    /**
     * Handed to the adapter once, then cleared and refilled in place rather than reassigned, with
     * notifyDataSetChanged after each change.
     */
    private List<PayoutsResponse.PayoutTransactionHistory> payoutsList = new ArrayList<>();
    private Activity activity;

    private APIInterface apiInterface;
    private SessionManager sessionManager;

    View view;
    Unbinder unbinder;

    public static PayoutsActivity newInstance() {
        return new PayoutsActivity();
    }

    /**
     * True from onCreateView until onDestroyView. Requests and callbacks check it so they never
     * touch views after unbinding.
     */
    private boolean viewAlive;
    /**
     * The pending request, or null when idle. It blocks overlapping requests and identifies which
     * callback is still current.
     */
    private Call<PayoutsResponse> payoutsCall;

    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_payouts, container, false);
        // Binding must happen before any use of toolbar, txtPayout, payoutsRv or txtNoTransaction
        // below.
        unbinder = ButterKnife.bind(this, view);
        viewAlive = true;
        LuceScreen.backToProfile(this, view);
        view.findViewById(R.id.luce_help).setOnClickListener(v -> LuceScreen.help(this));
        view.findViewById(R.id.luce_payout_retry).setOnClickListener(v -> getPayoutsList());
        apiInterface = APIClient.getClient().create(APIInterface.class);
        sessionManager = new SessionManager(getContext());

        toolbar.setTitle("Pagamenti");

        activity = getActivity();
        apiInterface = APIClient.getClient().create(APIInterface.class);
        sessionManager = new SessionManager(activity);
        linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        payoutsRv.setLayoutManager(linearLayoutManager);
        payoutsRvAdapter = new PayoutsAdapter(activity, payoutsList);
        payoutsRv.setAdapter(payoutsRvAdapter);
        // The placeholder stays until a callback for the current call hides it.
        payoutsRv.showShimmerAdapter();

        getPayoutsList();

        return view;
    }

    private void getPayoutsList() {
        // Ignores retry taps while a request is pending or after the view is gone, so repeated
        // taps never start duplicate calls.
        if (!viewAlive || payoutsCall != null) return;
        // Captured once so the callbacks can compare them with the session's current headers and
        // detect a change during the request.
        HashMap<String, String> headers = sessionManager.getHeader();
        txtPayout.setText("—");
        txtNoTransaction.setText("Caricamento transazioni…");
        txtNoTransaction.setVisibility(View.VISIBLE);
        view.findViewById(R.id.luce_payout_empty_icon).setVisibility(View.GONE);
        payoutsCall = apiInterface.getPayouts(headers);
        payoutsCall.enqueue(new Callback<PayoutsResponse>() {
            @Override
            public void onResponse(Call<PayoutsResponse> call, Response<PayoutsResponse> response) {
                // A 401 is passed to invalidateIfCurrent with the headers this request used. This
                // runs before the staleness check, so it happens even when the response itself is
                // then discarded.
                if (response.code() == 401) sessionManager.invalidateIfCurrent(getActivity(), headers);
                // Drops the response if a newer call replaced this one, the view was destroyed
                // or the fragment was detached.
                if (call != payoutsCall || !viewAlive || !isAdded()) return;
                // Clearing the call first lets a later retry start a new request.
                payoutsCall = null;
                payoutsRv.hideShimmerAdapter();

                // Success needs the stored headers still equal to those sent, HTTP 2xx, a body, a
                // true status flag and a non-null history. Anything else, including a 401, shows
                // the error state.
                if (headers.equals(sessionManager.getHeader()) && response.isSuccessful() && response.body() != null && response.body().isStatus() && response.body().getPayout_history() != null) {
                    txtPayout.setText(LuceBackendValues.amount(sessionManager.getCurrency(), response.body().getPending_payout()));
                    payoutsList.clear();
                    // Null entries are skipped. An empty history leaves the list empty, which
                    // shows the empty message and icon below.
                    for (PayoutsResponse.PayoutTransactionHistory p : response.body().getPayout_history()) if (p != null) payoutsList.add(p);
                    payoutsRvAdapter.notifyDataSetChanged();
                    txtNoTransaction.setText("Nessuna transazione.\nLo storico dei pagamenti comparirà qui.");
                    txtNoTransaction.setVisibility(payoutsList.isEmpty() ? View.VISIBLE : View.GONE);
                    view.findViewById(R.id.luce_payout_empty_icon).setVisibility(payoutsList.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    showPayoutError();
                }
            }

            @Override
            public void onFailure(Call<PayoutsResponse> call, Throwable t) {
                // Applies the same staleness checks as onResponse. A call cancelled in
                // onDestroyView also ends here and is ignored because payoutsCall is already null.
                if (call != payoutsCall || !viewAlive || !isAdded()) return;
                payoutsCall = null;
                payoutsRv.hideShimmerAdapter();
                showPayoutError();
            }
        });
    }

    /**
     * Also empties the list, so rows from an earlier successful load never remain under the error
     * message.
     */
    private void showPayoutError() {
        txtPayout.setText("Non disponibile");
        txtNoTransaction.setText("Pagamenti non disponibili. Tocca Riprova.");
        txtNoTransaction.setVisibility(View.VISIBLE);
        view.findViewById(R.id.luce_payout_empty_icon).setVisibility(View.GONE);
        payoutsList.clear();
        payoutsRvAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the whole host activity, not just this fragment.
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        viewAlive = false;
        // Cancels before unbinding so no queued callback reaches the views that unbind releases.
        if (payoutsCall != null) { payoutsCall.cancel(); payoutsCall = null; }
        super.onDestroyView();
        // Guarded because the unbinder is null if the view was never bound or was already unbound.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
