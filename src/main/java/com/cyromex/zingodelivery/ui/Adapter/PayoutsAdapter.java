/*
 * Lists the driver's payout transactions on the payouts page: per row the transaction id, the
 * amount in the session's currency and the payout date. It wraps the page's own list, which the
 * page clears and refills before calling notifyDataSetChanged.
 */
package com.cyromex.zingodelivery.ui.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Models.PayoutsResponse;
import com.cyromex.zingodelivery.R;

import java.util.List;

public class PayoutsAdapter extends RecyclerView.Adapter<PayoutsAdapter.ViewHolder> {
    private final List<PayoutsResponse.PayoutTransactionHistory> payouts;
    private final SessionManager sessionManager;

    public PayoutsAdapter(Activity activity, List<PayoutsResponse.PayoutTransactionHistory> payouts) {
        this.payouts = payouts;
        this.sessionManager = new SessionManager(activity);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payout_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PayoutsResponse.PayoutTransactionHistory payout = payouts.get(position);
        holder.txtTransId.setText(payout.getTransaction_id());
        holder.txtAmount.setText(LuceBackendValues.amount(sessionManager.getCurrency(), payout.getAmount()));
        String date = LuceMissionPresentation.value(payout.getDate(), "");
        // The server sends the day as yyyy-MM-dd; anything else is shown as it came.
        try {
            date = Global.setDate(date, "yyyy-MM-dd", "d MMMM yyyy");
        } catch (RuntimeException unreadable) {
            // keeps the raw text
        }
        holder.txtDate.setText(date);
    }

    @Override
    public int getItemCount() {
        return payouts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtTransId;
        final TextView txtAmount;
        final TextView txtDate;

        ViewHolder(View view) {
            super(view);
            txtTransId = view.findViewById(R.id.txt_trans_id);
            txtAmount = view.findViewById(R.id.txt_amount);
            txtDate = view.findViewById(R.id.txt_date);
        }
    }
}
