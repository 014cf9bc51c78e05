/*
 * What the daily and monthly earnings pages share, done as WeeklyEarningFragment does it: one
 * request per shown date (a newer one cancels the older; replies for an old call, a gone view or
 * a changed session are dropped; a 401 goes to invalidateIfCurrent first), the totals through
 * LuceBackendValues, the status line with its retry, and the bars of each day's amount and
 * deliveries, or the chart's empty text when the series is missing or has an unreadable value.
 * Each page names its call and where its reply keeps the totals.
 */
package com.cyromex.zingodelivery.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.GraphData;
import com.cyromex.zingodelivery.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses give the request, the reply's fields and start(). This class owns the view, the
 * single in-flight call, the session checks and the chart.
 */
abstract class LuceEarningPage<T> extends Fragment {
    /**
     * Bound by ButterKnife in onCreateView, except txtChartEmpty, which is looked up by id there.
     */
    AppCompatTextView btnChangeDate, txtDate, txtTotalCollected, txtTotalCollectDesc, txtIncentivesDesc,
            txtIncentive, txtChartEmpty;
    RelativeLayout layDate;
    LinearLayout layChart;
    BarChart chart;

    private Unbinder unbinder;
    /** The page's root; null once the view is destroyed, which every callback checks. */
    private View rootView;
    private Activity activity;
    private SessionManager sessionManager;
    /**
     * Created in onCreateView before start() runs, since subclasses use it in request().
     */
    APIInterface apiInterface;
    /**
     * The latest request; each load() cancels and replaces it. Callbacks ignore themselves unless
     * they are still this call.
     */
    private Call<T> earningsCall;
    /** The date shown and last requested (yyyy-MM-dd for the request); retry repeats it. */
    Date shownDate;
    /**
     * The yyyy-MM-dd date of the last load. Retry reloads it and does nothing while it is null.
     */
    private String selectedServiceDate;

    abstract Call<T> request(HashMap<String, String> headers, String date);

    abstract boolean isStatus(T body);

    abstract String earnings(T body);

    abstract String incentives(T body);

    abstract List<GraphData> graph(T body);

    /** Sets the page's own labels and shows its first date. */
    abstract void start();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_earning, container, false);
        // Binding happens before start(), which writes to bound views.
        unbinder = ButterKnife.bind(this, rootView);
        txtChartEmpty = rootView.findViewById(R.id.txt_chart_empty);
        rootView.findViewById(R.id.luce_earning_retry).setOnClickListener(v -> {
            if (selectedServiceDate != null) load(selectedServiceDate);
        });
        activity = getActivity();
        apiInterface = APIClient.getClient().create(APIInterface.class);
        sessionManager = new SessionManager(activity);
        layDate.setVisibility(View.VISIBLE);
        txtIncentivesDesc.setText("Incentivi");
        // Runs last because start() usually calls showDate, which needs the API, the session and
        // the bound views.
        start();
        return rootView;
    }

    /** Shows the date in the given pattern (Italian month names) and loads its period. */
    void showDate(Date date, String pattern) {
        shownDate = date;
        txtDate.setText(new SimpleDateFormat(pattern, Locale.ITALY).format(date));
        // The display pattern is only for the label; the request always gets yyyy-MM-dd.
        load(Global.setDateFormat(date, "yyyy-MM-dd"));
    }

    private void load(String date) {
        if (rootView == null) return;
        selectedServiceDate = date;
        // Cancelling the older call means only the latest date's reply can fill the page.
        if (earningsCall != null) earningsCall.cancel();
        // Kept so replies can be matched to the session that sent them.
        HashMap<String, String> headers = sessionManager.getHeader();
        // The old period's totals and chart are cleared at once, so they never show under the new
        // date.
        txtTotalCollected.setText("—");
        txtIncentive.setText("—");
        status("Caricamento del periodo…");
        layChart.setVisibility(View.GONE);
        earningsCall = request(headers, date);
        earningsCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Checked before the staleness test, so even a superseded call's 401 reaches
                // invalidateIfCurrent. That method decides from these headers whether the session
                // still matches.
                if (response.code() == 401) sessionManager.invalidateIfCurrent(activity, headers);
                // Dropped when superseded, after the view is gone, when the fragment is detached,
                // or when the session's headers changed since sending.
                if (call != earningsCall || rootView == null || !isAdded()
                        || !headers.equals(sessionManager.getHeader())) return;
                earningsCall = null;
                T body = response.body();
                // Any code other than exactly 200, an empty body or a false status counts as
                // failed; the retry button can repeat it.
                if (response.code() != 200 || body == null || !isStatus(body)) {
                    status("Dati non disponibili. Tocca Riprova.");
                    return;
                }
                String currency = sessionManager.getCurrency();
                txtIncentive.setText(LuceBackendValues.amount(currency, incentives(body)));
                txtTotalCollected.setText(LuceBackendValues.amount(currency, earnings(body)));
                // When the earnings text is unreadable, the amount field shows whatever
                // LuceBackendValues.amount makes of it, and the status says the total is not
                // available yet instead of an update time.
                status(LuceBackendValues.decimal(earnings(body)) == null ? "Totale non ancora disponibile"
                        : getString(R.string.luce_updated_at, new SimpleDateFormat("HH:mm", Locale.ITALY).format(new Date())));
                List<GraphData> points = graph(body);
                if (points == null || points.isEmpty()) {
                    // A missing series with a zero total reads as no earnings. With any other
                    // total it reads as missing details.
                    showChartEmpty(LuceBackendValues.zero(earnings(body)) ? "Nessun compenso registrato nel periodo"
                            : "Dettagli del periodo non disponibili");
                    return;
                }
                // All or nothing, so bars and day labels stay aligned.
                ArrayList<BarEntry> amounts = new ArrayList<>(), orders = new ArrayList<>();
                ArrayList<String> days = new ArrayList<>();
                // Each kept point gets x = days.size() before its label is added, so bars and
                // labels run 0, 1, 2 in the same order.
                for (GraphData point : points) {
                    Float amount = point == null ? null : value(point.getTotal_amount());
                    Float count = point == null ? null : value(point.getTotal_orders());
                    if (amount == null || count == null) {
                        showChartEmpty("Serie del periodo non disponibile");
                        return;
                    }
                    amounts.add(new BarEntry(days.size(), amount));
                    orders.add(new BarEntry(days.size(), count));
                    days.add(point.getDay());
                }
                showChart(amounts, orders, days);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (call != earningsCall || rootView == null || !isAdded()
                        || !headers.equals(sessionManager.getHeader())) return;
                earningsCall = null;
                status("Connessione non disponibile. Nessun totale aggiornato.");
            }
        });
    }

    /** A readable, finite value, or null. */
    private static Float value(String text) {
        BigDecimal number = LuceBackendValues.decimal(text);
        // Values too large for a float become infinite and are rejected. For example, "1e40" gives
        // Infinity, so null, and the whole series is shown as unavailable.
        return number == null || Float.isInfinite(number.floatValue()) ? null : number.floatValue();
    }

    /** Amounts ("Compensi") and deliveries ("Consegne") side by side, one x step per day. */
    private void showChart(ArrayList<BarEntry> amounts, ArrayList<BarEntry> orders, ArrayList<String> days) {
        int secondary = ContextCompat.getColor(activity, R.color.luce_secondary);
        int border = ContextCompat.getColor(activity, R.color.luce_border);
        layChart.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.luce_earning_empty_icon).setVisibility(View.GONE);
        // A fixed 280 dp chart height, e.g. 840 px at density 3; showChartEmpty puts it back to
        // wrap content.
        layChart.getLayoutParams().height = Math.round(280 * getResources().getDisplayMetrics().density);
        layChart.requestLayout();
        txtChartEmpty.setVisibility(View.GONE);
        chart.setVisibility(View.VISIBLE);
        chart.getDescription().setEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        chart.setMaxVisibleValueCount(6);
        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        legend.setTextSize(8f);
        legend.setTextColor(secondary);
        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // One label per day, matched to the one-step granularity so each bar gets its own day.
        xAxis.setLabelCount(days.size());
        xAxis.setLabelRotationAngle(290);
        xAxis.setTextColor(secondary);
        xAxis.setAxisLineColor(border);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The chart can ask for labels at positions with no day; those get an empty label
                // instead of an index error.
                int index = Math.round(value);
                return index >= 0 && index < days.size() ? days.get(index) : "";
            }
        });
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(35f);
        // The amount axis starts at zero even when every value is small.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(secondary);
        leftAxis.setAxisLineColor(border);
        chart.getAxisRight().setEnabled(false);
        chart.animateXY(2000, 2000);
        BarDataSet set1 = new BarDataSet(amounts, "Compensi");
        set1.setColor(ContextCompat.getColor(activity, R.color.luce_action));
        BarDataSet set2 = new BarDataSet(orders, "Consegne");
        set2.setColor(secondary);
        BarData data = new BarData(set1, set2);
        data.setValueFormatter(new LargeValueFormatter());
        data.setBarWidth(0.5f);
        chart.setData(data);
        chart.invalidate();
    }

    private void showChartEmpty(String message) {
        // Removes the old period's data so it cannot show again when the chart is made visible
        // later.
        chart.clear();
        layChart.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layChart.requestLayout();
        chart.setVisibility(View.GONE);
        txtChartEmpty.setText(message);
        txtChartEmpty.setVisibility(View.VISIBLE);
        layChart.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.luce_earning_empty_icon).setVisibility(View.VISIBLE);
    }

    private void status(String text) {
        ((TextView) rootView.findViewById(R.id.luce_earning_status)).setText(text);
    }

    @Override
    public void onDestroyView() {
        // Cleared before cancelling, so the cancelled call's onFailure, and any late reply,
        // returns early.
        rootView = null;
        if (earningsCall != null) {
            earningsCall.cancel();
            earningsCall = null;
        }
        super.onDestroyView();
        // Unbound after super.onDestroyView(); a second call finds unbinder null and skips it.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
