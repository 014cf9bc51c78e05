/*
 * Lists a mission's items on the mission detail screen: one row per item with its quantity and
 * name, and its price in the session's currency. It wraps the screen's own list, which the screen
 * refills in place and then announces with notifyDataChanged.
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
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.R;

import java.util.List;

public class FoodListAdapter extends RecyclerView.Adapter<FoodListAdapter.ViewHolder> {
    private final List<RequestDetailPojo.FoodDetail> foodDetails;
    private final String currency;

    public FoodListAdapter(Context context, List<RequestDetailPojo.FoodDetail> foodDetails) {
        this.foodDetails = foodDetails;
        this.currency = new SessionManager(context).getCurrency();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_food, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RequestDetailPojo.FoodDetail item = foodDetails.get(position);
        holder.itemName.setText(itemLabel(item));
        holder.itemAmount.setText(LuceBackendValues.amount(currency, item.getPrice()));
    }

    @Override
    public int getItemCount() {
        return foodDetails.size();
    }

    /** "2 × Nome" for a quantity above one, otherwise the name alone. */
    static String itemLabel(RequestDetailPojo.FoodDetail item) {
        String name = LuceMissionPresentation.value(item.getName(), "");
        String quantity = LuceMissionPresentation.value(item.getQuantity(), "");
        return quantity.isEmpty() || quantity.equals("1") ? name : quantity + " × " + name;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView itemName;
        final TextView itemAmount;

        ViewHolder(View view) {
            super(view);
            itemName = view.findViewById(R.id.item_name);
            itemAmount = view.findViewById(R.id.item_amt);
        }
    }
}
