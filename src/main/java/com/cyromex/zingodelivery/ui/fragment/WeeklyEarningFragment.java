/*
 * Shows the weekly earnings for the current date. On view creation it formats today's date for
 * display, requests the week's totals with the date as yyyy-MM-dd, and fills the collected and
 * incentive totals, a status line, and a bar chart of daily amounts and order counts. Only one
 * request may update the screen: earningsCall and selectedServiceDate are shared state that lets
 * the retry button repeat the last date and lets callbacks drop results that no longer apply.
 * Views must be bound before setDefaultText starts the first request. onDestroyView clears
 * viewAlive and cancels the call before unbinding, so no callback writes to released views.
 */
package com.cyromex.zingodelivery.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.GraphData;
import com.cyromex.zingodelivery.Models.WeeklyEarningsResponse;
import com.cyromex.zingodelivery.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeeklyEarningFragment extends Fragment {

    /**
     * Returned by ButterKnife.bind. It is released in onDestroyView and then set to null, so
     * unbind never runs twice.
     */
    Unbinder unbinder;
    private View rootView;

    @BindView(R.id.btn_change_date)
    AppCompatTextView btnChangeDate;
    @BindView(R.id.txt_date)
    AppCompatTextView txtDate;
    @BindView(R.id.lay_date)
    RelativeLayout layDate;
    @BindView(R.id.txt_total_collected)
    AppCompatTextView txtTotalCollected;
    @BindView(R.id.txt_total_collect_desc)
    AppCompatTextView txtTotalCollectDesc;
    @BindView(R.id.txt_incentives_desc)
    AppCompatTextView txtIncentivesDesc;
    @BindView(R.id.txt_incentive)
    AppCompatTextView txtIncentive;
    @BindView(R.id.lay_chart)
    LinearLayout layChart;
    @BindView(R.id.chart)
    BarChart chart;
    @BindView(R.id.txt_chart_empty)
    AppCompatTextView txtChartEmpty;

    private Activity activity;
    private APIInterface apiInterface;
    private SessionManager sessionManager;
    private String currencyStr;
    /**
     * True only between onCreateView and onDestroyView. getEarningDetails and both callbacks check
     * it, so nothing is sent or applied once the view is gone.
     */
    private boolean viewAlive;
    /**
     * The one request whose result may be shown. A newer request cancels it, and each callback
     * compares its own call against it to drop superseded results.
     */
    private Call<WeeklyEarningsResponse> earningsCall;
    /**
     * Last requested date in yyyy-MM-dd form. The retry button does nothing until a date has been
     * stored here.
     */
    private String selectedServiceDate;

    /**
     * Parallel lists filled from graph_data in the same order, so index i holds one day's order
     * count, amount and label. The chart uses that index as its x value.
     */
    private ArrayList<Float> totalOrderList = new ArrayList<>();
    private ArrayList<Float> totalAmountList = new ArrayList<>();
    private ArrayList<String> dayList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_earning, container, false);
        unbinder = ButterKnife.bind(this, view);
        rootView = view;
        viewAlive = true;
        // Retry repeats the last requested date rather than today, so a failed load reloads the
        // same week.
        view.findViewById(R.id.luce_earning_retry).setOnClickListener(v -> {
            if (selectedServiceDate != null) getEarningDetails(selectedServiceDate);
        });

        // The date row is shown but the change-date control is hidden, so the period is always the
        // one around the current date.
        layDate.setVisibility(View.VISIBLE);
        btnChangeDate.setVisibility(View.GONE);

        // These must be set before setDefaultText, because it immediately starts a request that
        // uses sessionManager and apiInterface.
        activity = getActivity();
        apiInterface = APIClient.getClient().create(APIInterface.class);
        sessionManager = new SessionManager(activity);
        currencyStr = sessionManager.getCurrency();

        setDefaultText();

        return view;
    }

    private void setDefaultText() {
        txtIncentivesDesc.setText("Incentivi");
        txtTotalCollectDesc.setText("Totale della settimana");

        setDate(Global.getCurrentDate());
    }

    private void setDate(Date setDate) {
        // Displays the day without a leading zero, the full Italian month name and a four-digit
        // year. The request below uses a separate machine format.
        String dateStr = new SimpleDateFormat("d MMMM yyyy", Locale.ITALY).format(setDate);
        txtDate.setText(dateStr

        );

        Log.e(

                "dateString",

                "onDateComplete: "

                        + dateStr
        );

        getEarningDetails(Global.setDateFormat(setDate,

                "yyyy-MM-dd"));
    }

    /**
     * Starts the load for one date. It records the date for retry, shows placeholders and a
     * loading status, and hides the chart until the response decides between bars and an empty
     * message.
     */
    private void getEarningDetails(String date) {
        if (!viewAlive) return;
        selectedServiceDate = date;
        // Cancels the earlier request so that a slow older reply cannot overwrite this one.
        if (earningsCall != null) earningsCall.cancel();
        // The headers are captured once, so callbacks can detect a session that changed while the
        // call was in flight.
        HashMap<String, String> headerHashMap = sessionManager.getHeader();
        txtTotalCollected.setText("—");
        txtIncentive.setText("—");
        setEarningStatus("Caricamento del periodo…");
        layChart.setVisibility(View.GONE);
        earningsCall = apiInterface.getWeeklyEarning(headerHashMap, date);
        earningsCall.enqueue(new Callback<WeeklyEarningsResponse>() {
            @Override
            public void onResponse(Call<WeeklyEarningsResponse> call, Response<WeeklyEarningsResponse> response) {
                // Runs before the staleness check, so an unauthorized reply is reported to the
                // session together with the headers it was sent with, even when its data is then
                // discarded.
                if (response.code() == 401) sessionManager.invalidateIfCurrent(activity, headerHashMap);
                // Ignore stale responses: superseded call, destroyed view or changed session
                if (call != earningsCall || !viewAlive || !isAdded()
                        || !headerHashMap.equals(sessionManager.getHeader())) return;
                // Cleared so that later requests and onDestroyView no longer try to cancel a
                // finished call.
                earningsCall = null;
                if (response.code() == 200) {
                    if (response.body() != null && response.body().isStatus()) {
                        // Totals are shown before the series is validated, so they stay visible
                        // even if the chart falls back to a message.
                        setDetails(response.body());
                        if (response.body().getGraph_data() != null && response.body().getGraph_data().size() > 0) {
                            // Emptied before refilling so no entries from a previous load remain.
                            totalOrderList.clear();
                            totalAmountList.clear();
                            dayList.clear();

                            for (GraphData point : response.body().getGraph_data()) {
                                // All or nothing: one missing entry, an unparsable or infinite
                                // value makes the whole series rejected, which keeps bars and
                                // labels aligned. The return also skips the status check below,
                                // which leaves setDetails' status line in place.
                                if (point == null
                                        || LuceBackendValues.decimal(point.getTotal_orders()) == null
                                        || LuceBackendValues.decimal(point.getTotal_amount()) == null
                                        || Float.isInfinite(LuceBackendValues.decimal(point.getTotal_orders())
                                        .floatValue())
                                        || Float.isInfinite(LuceBackendValues.decimal(point.getTotal_amount())
                                        .floatValue())) {
                                    totalOrderList.clear();
                                    totalAmountList.clear();
                                    dayList.clear();
                                    showChartEmpty("Serie del periodo non disponibile");
                                    return;
                                }
                                totalOrderList.add(LuceBackendValues.decimal(point.getTotal_orders())
                                        .floatValue());
                                totalAmountList.add(LuceBackendValues.decimal(point.getTotal_amount())
                                        .floatValue());
                                dayList.add(point.getDay());
                            }
                            setMultiBarGraph();
                        } else {
                            // Without graph data, the message depends on whether weekly earnings
                            // count as zero according to LuceBackendValues.zero. Zero earnings
                            // mean there was nothing to chart; otherwise the details are reported
                            // as unavailable.
                            showChartEmpty(LuceBackendValues.zero(response.body().getWeekly_earnings())
                                    ? "Nessun compenso registrato nel periodo"
                                    : "Dettagli del periodo non disponibili");
                        }
                    }
                }
                // Covers any non-2xx code, an empty body or a false status flag, and replaces the
                // loading text with the retry hint.
                if (!response.isSuccessful() || response.body() == null
                        || !response.body().isStatus()) {
                    setEarningStatus("Dati non disponibili. Tocca Riprova.");
                }
            }

            @Override
            public void onFailure(Call<WeeklyEarningsResponse> call, Throwable t) {
                // A cancelled call also ends up here. It is ignored because a newer call has
                // replaced it or the view is gone.
                if (call != earningsCall || !viewAlive || !isAdded()
                        || !headerHashMap.equals(sessionManager.getHeader())) return;
                earningsCall = null;
                setEarningStatus("Connessione non disponibile. Nessun totale aggiornato.");
            }
        });

    }

    /**
     * Draws two bar series over the same x positions: amounts ("Compensi") and order counts
     * ("Consegne"). It reads the three lists, which must have been filled in matching order.
     */
    private void setMultiBarGraph() {
        layChart.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.luce_earning_empty_icon).setVisibility(View.GONE);
        // Gives the chart a fixed height; showChartEmpty sets it back to wrap_content.
        setChartContainerHeight(280);
        txtChartEmpty.setVisibility(View.GONE);
        chart.setVisibility(View.VISIBLE);
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(true);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        // The library stops drawing value labels when more than six entries are visible.
        chart.setMaxVisibleValueCount(6);

        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        legend.setYOffset(0f);
        legend.setXOffset(10f);
        legend.setYEntrySpace(0f);
        legend.setTextSize(8f);
        legend.setTextColor(ContextCompat.getColor(activity, R.color.luce_secondary));

        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Asks for one label per day, matching one x step per list index.
        xAxis.setLabelCount(dayList.size());
        xAxis.setLabelRotationAngle(290);
        xAxis.setTextColor(ContextCompat.getColor(activity, R.color.luce_secondary));
        xAxis.setAxisLineColor(ContextCompat.getColor(activity, R.color.luce_border));
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Rounding maps the axis position back to a list index, for example 2.0 to
                // dayList.get(2). Positions outside the list get no label.
                int index = Math.round(value);
                if (index >= 0 && index < dayList.size()) {
                    return dayList.get(index);
                }
                return "";
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(35f);
        // Keeps bars anchored at zero even when every value is large.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(ContextCompat.getColor(activity, R.color.luce_secondary));
        leftAxis.setAxisLineColor(ContextCompat.getColor(activity, R.color.luce_border));

        chart.getAxisRight().setEnabled(false);
        chart.animateXY(2000, 2000);

        ArrayList<BarEntry> earningList = new ArrayList<>();
        ArrayList<BarEntry> deliveryList = new ArrayList<>();

        for (int i = 0; i < totalAmountList.size(); i++) {
            earningList.add(new BarEntry(i, totalAmountList.get(i)));
        }

        for (int i = 0; i < totalOrderList.size(); i++) {
            deliveryList.add(new BarEntry(i, totalOrderList.get(i)));
        }

        BarDataSet set1, set2;

        // Existing data sets are reused only when the chart still holds data, which always has the
        // two sets built in the else branch. After showChartEmpty clears the chart, new sets are
        // created.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
            set2 = (BarDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(earningList);
            set2.setValues(deliveryList);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            set1 = new BarDataSet(earningList, "Compensi");
            set1.setColor(ContextCompat.getColor(activity, R.color.luce_action));
            set2 = new BarDataSet(deliveryList, "Consegne");
            set2.setColor(ContextCompat.getColor(activity, R.color.luce_secondary));
            set1.setDrawValues(true);
            set2.setDrawValues(true);

            BarData data = new BarData(set1, set2);
            data.setValueFormatter(new LargeValueFormatter());
            chart.setData(data);
        }
        chart.getBarData().setBarWidth(0.5f);
        chart.getAxisLeft().setAxisMinimum(0);
        chart.invalidate();
    }

    private void showChartEmpty(String message) {
        // Guards calls made after the views have been unbound.
        if (chart == null || txtChartEmpty == null) return;
        // Removes the chart data, so the next setMultiBarGraph builds fresh data sets.
        chart.clear();
        // Undoes the fixed chart height so the container shrinks to fit the message.
        layChart.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layChart.requestLayout();
        chart.setVisibility(View.GONE);
        txtChartEmpty.setText(message);
        layChart.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.luce_earning_empty_icon).setVisibility(View.VISIBLE);
        txtChartEmpty.setTextColor(ContextCompat.getColor(activity, R.color.luce_secondary));
        txtChartEmpty.setAlpha(1f);
        txtChartEmpty.setVisibility(View.VISIBLE);
        // Raises the message above its siblings in the container's drawing order.
        txtChartEmpty.bringToFront();
    }

    /**
     * Converts dp to pixels using the screen density. For example, 280 dp at density 2.0 becomes
     * 560 px.
     */
    private void setChartContainerHeight(int dp) {
        if (layChart == null) return;
        layChart.getLayoutParams().height = Math.round(dp * getResources()
                .getDisplayMetrics().density);
        layChart.requestLayout();
    }

    /**
     * Fills both totals with the session's currency. When the weekly earnings are not a readable
     * decimal, the status says the total is not yet available; otherwise it shows the current time
     * as the update time.
     */
    private void setDetails(WeeklyEarningsResponse responseModel) {
        txtIncentive.setText(LuceBackendValues.amount(currencyStr, responseModel.getWeekly_incentives()));
        txtTotalCollected.setText(LuceBackendValues.amount(currencyStr, responseModel.getWeekly_earnings()));
        setEarningStatus(LuceBackendValues.decimal(responseModel.getWeekly_earnings()) == null
                ? "Totale non ancora disponibile"
                : getString(R.string.luce_updated_at, new SimpleDateFormat("HH:mm", Locale.ITALY).format(new Date())));
    }

    @Override
    public void onDestroyView() {
        // Set first, so that a callback arriving during teardown returns early.
        viewAlive = false;
        if (earningsCall != null) {
            earningsCall.cancel();
            earningsCall = null;
        }
        // Nulled so setEarningStatus becomes a no-op once the view is destroyed.
        rootView = null;
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * Looks the status view up on every call because it is not a bound field.
     */
    private void setEarningStatus(String status) {
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.luce_earning_status)).setText(status);
        }
    }

    public class MyValueFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }
}
