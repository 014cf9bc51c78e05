/*
 * Lists a mission's items on the read-only order detail screen, one row per item with its
 * quantity, name and price in the session's currency (labelled as FoodListAdapter does). The
 * screen hands it the filled list once the detail has loaded.
 */
package com.cyromex.zingodelivery.ui.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.R;

import java.util.List;

public class FoodListAdapter1 extends RecyclerView.Adapter<FoodListAdapter1.ViewHolder> {
    private final List<RequestDetailPojo.FoodDetail> foodDetails;
    private final String currency;

    public FoodListAdapter1(Context context, List<RequestDetailPojo.FoodDetail> foodDetails) {
        this.foodDetails = foodDetails;
        this.currency = new SessionManager(context).getCurrency();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_past_order_itemlist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RequestDetailPojo.FoodDetail item = foodDetails.get(position);
        holder.itemName.setText(FoodListAdapter.itemLabel(item));
        holder.itemAmount.setText(LuceBackendValues.amount(currency, item.getPrice()));
    }

    @Override
    public int getItemCount() {
        return foodDetails.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView itemName;
        final TextView itemAmount;

        ViewHolder(View view) {
            super(view);
            itemName = view.findViewById(R.id.item_name_txt);
            itemAmount = view.findViewById(R.id.list_cart_item_amt);
        }
    }
}
