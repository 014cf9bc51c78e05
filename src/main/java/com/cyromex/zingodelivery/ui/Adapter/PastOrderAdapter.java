/*
 * Fills one card per past order in a RecyclerView list. onCreateViewHolder inflates the row layout
 * and the Viewholder binds its views through ButterKnife. onBindViewHolder reads the order at the
 * given position and uses safeText to substitute placeholder text for missing names and addresses.
 * It then builds a summary line from the city, the date and the package count, and makes taps on
 * both the row and its link open the detail screen for that order's request id. The helpers keep
 * blank or unparsable values from reaching the UI.
 */
package com.cyromex.zingodelivery.ui.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.LuceText;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Models.ItemList;
import com.cyromex.zingodelivery.Models.PastOrders;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.ActivityTaskDetail;
import com.cyromex.zingodelivery.ui.LuceChips;

import java.util.List;

public class PastOrderAdapter extends RecyclerView.Adapter<PastOrderAdapter.Viewholder> {
    Activity activity;
    List<PastOrders> pastOrders;
    List<ItemList> itemLists;
    private String ordersMenu;

    private SessionManager sessionManager;

    public PastOrderAdapter(Activity activity, List<PastOrders> pastOrders) {
        this.activity = activity;
        this.pastOrders = pastOrders;
        sessionManager = new SessionManager(activity);
    }


    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_history_luce, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(Viewholder holder, int position) {

        PastOrders pastOrders_data = pastOrders.get(position);
        // This field is overwritten on every bind, so it holds only the item list of the row that
        // was bound last, not the row shown at any given position.
        itemLists = pastOrders_data.getItem_list();

        holder.tv_restname.setText(safeText(pastOrders_data.getRestaurant_name(), "Punto di ritiro"));
        holder.tv_order_id.setText(LuceText.shortCode(LuceMissionPresentation.reference(pastOrders_data.getOrder_id())));

        String rawStatus = pastOrders_data.getRawStatus();
        // With no raw status the card shows a generic label, but LuceChips.status is still called
        // below with null, so it gets a chance to style or reset the chip for that case.
        holder.tv_status.setText(rawStatus == null
                ? "Esito nel dettaglio"
                : LuceMissionPresentation.status(rawStatus));
        LuceChips.status(holder.tv_status, rawStatus);

        holder.tv_pickup_address.setText(safeText(pastOrders_data.getRestaurant_address(), "Indirizzo di ritiro non disponibile"));
        holder.tv_customer_name.setText("Destinatario");
        String street = LuceText.street(pastOrders_data.getDelivery_address());
        String city = LuceText.city(pastOrders_data.getDelivery_address());
        holder.tv_delivery_address.setText(safeText(street, "Indirizzo di consegna non disponibile"));

        // The schedule is used only when both of its parts are present; if either is null, the
        // line falls back to "Creata il" plus the creation date passed through formatDate.
        String datePrefix = pastOrders_data.getScheduledAt() == null || pastOrders_data.getScheduledTime() == null
                ? "Creata il " + formatDate(pastOrders_data.getOrdered_on())
                : LuceMissionPresentation.formattedSchedule(pastOrders_data.getScheduledAt(), pastOrders_data.getScheduledTime());
        Integer packages = pastOrders_data.getPackageCount();
        // city must be non-null here. As an example, an empty city and packages of 1 give just
        // the date text, while a city "X" and packages of 3 give "X · <date> · 3 colli".
        holder.tv_orderedat.setText((city.isEmpty() ? "" : city + " · ") + datePrefix
                + (packages != null && packages > 1 ? " · " + packages + " colli" : ""));

        // The view is hidden on every bind, so a recycled row never keeps it visible.
        holder.viewcom.setVisibility(View.GONE);

        // The listener captures this position's order. A null or blank request id makes the tap do
        // nothing instead of opening an empty detail screen.
        View.OnClickListener openDetail = view -> {
            String requestId = pastOrders_data.getRequest_id();
            if (requestId == null || requestId.trim().isEmpty()) return;
            Intent i = new Intent(activity, ActivityTaskDetail.class);
            i.putExtra(CONST.Params.request_id, requestId);
            activity.startActivity(i);
        };
        holder.lv_maincon.setOnClickListener(openDetail);
        holder.tv_viewOrder.setOnClickListener(openDetail);
    }

    @Override
    public int getItemCount() {
        // A null list is counted as zero rows rather than failing.
        return pastOrders == null ? 0 : pastOrders.size();
    }

    /**
     * Its fields are filled by ButterKnife.bind from the matching ids, so a field name or id
     * change must also be made in the binding class.
     */
    public class Viewholder extends RecyclerView.ViewHolder {
        @BindView(R.id.add_linear)
        LinearLayout addLinear;
        @BindView(R.id.tv_restname)
        TextView tv_restname;
        @BindView(R.id.tv_order_id)
        TextView tv_order_id;
        @BindView(R.id.tv_viewOrder)
        TextView tv_viewOrder;
        @BindView(R.id.tv_orderedat)
        TextView tv_orderedat;
        @BindView(R.id.tv_status)
        TextView tv_status;
        @BindView(R.id.tv_pickup_address)
        TextView tv_pickup_address;
        @BindView(R.id.tv_customer_name)
        TextView tv_customer_name;
        @BindView(R.id.tv_delivery_address)
        TextView tv_delivery_address;
        @BindView(R.id.lv_maincon)
        LinearLayout lv_maincon;
        @BindView(R.id.viewcom)
        View viewcom;


        public Viewholder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    private String safeText(String value, String fallback) {
        // A whitespace-only value counts as missing, so "  " yields the fallback. Otherwise the
        // value is returned trimmed.
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private String formatOrderId(String value) {
        String safe = safeText(value, "GIN");
        return safe.startsWith("#") ? safe : "#" + safe;
    }

    private String formatDate(String value) {
        try {
            // The input is parsed as "yyyy-MM-dd HH:mm:ss" and shown as "dd MMM, HH:mm". Any
            // exception falls back to the raw trimmed text, or to the placeholder when the value
            // is null or blank.
            return Global.setDate(value, "yyyy-MM-dd HH:mm:ss", "dd MMM, HH:mm");
        } catch (Exception ignored) {
            return safeText(value, "Data non disponibile");
        }
    }
}
