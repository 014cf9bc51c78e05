/*
 * The earnings page for the current month, the third page of EarningActivity: like
 * WeeklyEarningFragment it keeps its date fixed (no change-date button) and loads the month of
 * today through APIInterface.getMonthlyEarning, whose reply is a WeeklyEarningsResponse. Loading,
 * totals, status and chart are LuceEarningPage's.
 */
package com.cyromex.zingodelivery.ui.fragment;

import android.view.View;

import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Models.GraphData;
import com.cyromex.zingodelivery.Models.WeeklyEarningsResponse;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class MonthlyEarningFragment extends LuceEarningPage<WeeklyEarningsResponse> {

    @Override
    void start() {
        btnChangeDate.setVisibility(View.GONE);
        txtTotalCollectDesc.setText("Totale del mese");
        showDate(Global.getCurrentDate(), "MMMM yyyy");
    }

    @Override
    Call<WeeklyEarningsResponse> request(HashMap<String, String> headers, String date) {
        return apiInterface.getMonthlyEarning(headers, date);
    }

    @Override
    boolean isStatus(WeeklyEarningsResponse body) {
        return body.isStatus();
    }

    @Override
    String earnings(WeeklyEarningsResponse body) {
        return body.getWeekly_earnings();
    }

    @Override
    String incentives(WeeklyEarningsResponse body) {
        return body.getWeekly_incentives();
    }

    @Override
    List<GraphData> graph(WeeklyEarningsResponse body) {
        return body.getGraph_data();
    }
}
