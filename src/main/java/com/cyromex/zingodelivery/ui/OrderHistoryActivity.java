/*
 * The order history screen, with two sections. "In programma" lists the driver's open missions
 * (get_order_list), one row each with code and status, pickup and delivery, window and pay; a tap
 * opens the mission. "Concluse" lists completed and cancelled missions (order_history) through
 * PastOrderAdapter. Each list shows its placeholder rows until its reply arrives, and a section
 * with no missions is hidden. A rejected session signs the driver out. The toolbar's arrow goes
 * back.
 */
package com.cyromex.zingodelivery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.CommonFunctions;
import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.HistoryResponse;
import com.cyromex.zingodelivery.Models.PastOrders;
import com.cyromex.zingodelivery.Models.RequestOrderDetailPojo;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.Adapter.PastOrderAdapter;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The two lists load independently: each reply fills only its own section, so they may arrive in
 * either order, and a failure in one leaves the other as it is.
 */
public class OrderHistoryActivity extends AppCompatActivity {
    Toolbar toolbar;
    ShimmerRecyclerView recylerUpcoming, recyclerPast;
    LinearLayout upcomingLay, pastLay;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        ButterKnife.bind(this);
        // The toolbar arrow goes through the back dispatcher, so it behaves like the system back.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        sessionManager = new SessionManager(this);
        // Both lists get a layout manager and their placeholder rows before any request is sent.
        for (ShimmerRecyclerView list : new ShimmerRecyclerView[]{recylerUpcoming, recyclerPast}) {
            list.setLayoutManager(new LinearLayoutManager(this));
            list.showShimmerAdapter();
        }
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        // Open missions come from the same list request as the missions tab. A rejected or
        // bodiless reply, or a missing list, gives an empty list, which hides this section.
        api.getOrderList(sessionManager.getHeader()).enqueue(new Callback<RequestOrderDetailPojo>() {
            @Override
            public void onResponse(@NonNull Call<RequestOrderDetailPojo> call, @NonNull Response<RequestOrderDetailPojo> response) {
                List<RequestOrderDetailPojo.orders> orders = accepted(response) && response.body().getOrders() != null
                        ? response.body().getOrders() : Collections.emptyList();
                fill(upcomingLay, recylerUpcoming, new UpcomingAdapter(orders));
            }

            @Override
            public void onFailure(@NonNull Call<RequestOrderDetailPojo> call, @NonNull Throwable t) {
                failed(upcomingLay, recylerUpcoming);
            }
        });
        api.getOrderHistory(sessionManager.getHeader()).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(@NonNull Call<HistoryResponse> call, @NonNull Response<HistoryResponse> response) {
                // The legacy empty reply ("No Orders Received") carries no list: the section hides.
                List<PastOrders> past = accepted(response) ? response.body().getPast_orders() : null;
                fill(pastLay, recyclerPast, new PastOrderAdapter(OrderHistoryActivity.this, past));
            }

            @Override
            public void onFailure(@NonNull Call<HistoryResponse> call, @NonNull Throwable t) {
                failed(pastLay, recyclerPast);
            }
        });
    }

    /** True for a reply with a body; a rejected session signs out, other errors show a toast. */
    private boolean accepted(Response<?> response) {
        // A 401 toasts the server's message and signs out, yet still returns whether a body
        // exists. Both requests pass through here, so each may sign out on its own.
        if (response.code() == 401) {
            CommonFunctions.shortToast(getApplicationContext(), response.message());
            sessionManager.logoutUser(this);
        } else if (response.body() == null) {
            CommonFunctions.shortToast(getApplicationContext(), response.message());
        }
        return response.body() != null;
    }

    /**
     * Placeholders are hidden only after the real adapter is set; a section with zero rows is
     * hidden entirely.
     */
    private void fill(LinearLayout section, ShimmerRecyclerView list, RecyclerView.Adapter<?> adapter) {
        list.setAdapter(adapter);
        list.hideShimmerAdapter();
        section.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A network failure hides the section and shows a toast, so both lists failing gives two
     * toasts.
     */
    private void failed(LinearLayout section, ShimmerRecyclerView list) {
        list.hideShimmerAdapter();
        section.setVisibility(View.GONE);
        CommonFunctions.shortToast(getApplicationContext(), "Impossibile caricare le missioni");
    }

    /** One open mission a row; a tap opens it in the mission detail. */
    private class UpcomingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<RequestOrderDetailPojo.orders> orders;

        UpcomingAdapter(List<RequestOrderDetailPojo.orders> orders) {
            this.orders = orders;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; views are
            // looked up by id on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_list, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each row reads the shop detail, the first entry of the address list and the request
            // detail, so every order must carry all three.
            RequestOrderDetailPojo.orders order = orders.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.txt_orderno)).setText("Missione "
                    + LuceMissionPresentation.reference(order.getOrderId()) + " · "
                    + LuceMissionPresentation.status(order.getRequest_status()));
            ((TextView) row.findViewById(R.id.txt_items)).setText(order.getRestaurantDetail().getRestaurantName()
                    + " → " + order.getAddressDetail().get(0).getDAddress());
            ((TextView) row.findViewById(R.id.txt_amount)).setText(LuceMissionPresentation.formattedSchedule(
                    order.getScheduledAt(), order.getScheduledTime()) + " · "
                    + LuceBackendValues.amount(sessionManager.getCurrency(), order.getRequestDetail().getCompensation()));
            // The tap passes the request id and the raw request status to the detail screen, as
            // the missions tab does.
            row.setOnClickListener(v -> startActivity(new Intent(OrderHistoryActivity.this, ActivityTaskDetail.class)
                    .putExtra(CONST.Params.request_id, order.getRequestId())
                    .putExtra("STATUS", order.getRequest_status())));
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }
    }
}
