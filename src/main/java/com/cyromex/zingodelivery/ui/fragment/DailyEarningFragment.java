/*
 * The earnings page for one day, the first page of EarningActivity: it opens on today, and the
 * date button or the date text open a date picker whose chosen day is loaded through
 * APIInterface.getEarning (today_earnings). Loading, totals, status and chart are LuceEarningPage's.
 */
package com.cyromex.zingodelivery.ui.fragment;

import android.app.DatePickerDialog;
import android.view.View;

import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Models.DailyEarningsResponse;
import com.cyromex.zingodelivery.Models.GraphData;
import com.cyromex.zingodelivery.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class DailyEarningFragment extends LuceEarningPage<DailyEarningsResponse> {

    @Override
    void start() {
        txtTotalCollectDesc.setText("Totale del giorno");
        showDate(Global.getCurrentDate(), "d MMMM yyyy");
    }

    void onViewClicked(View view) {
        Calendar day = Calendar.getInstance();
        day.setTime(shownDate);
        new DatePickerDialog(requireContext(), R.style.DateDialogTheme, (picker, year, month, dayOfMonth) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.set(year, month, dayOfMonth);
            showDate(chosen.getTime(), "d MMMM yyyy");
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    Call<DailyEarningsResponse> request(HashMap<String, String> headers, String date) {
        return apiInterface.getEarning(headers, date);
    }

    @Override
    boolean isStatus(DailyEarningsResponse body) {
        return body.isStatus();
    }

    @Override
    String earnings(DailyEarningsResponse body) {
        return body.getToday_earnings();
    }

    @Override
    String incentives(DailyEarningsResponse body) {
        return body.getToday_incentives();
    }

    @Override
    List<GraphData> graph(DailyEarningsResponse body) {
        return body.getGraph_data();
    }
}
