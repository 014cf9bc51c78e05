/*
 * Looks up the daily earning screen's views in a given root view and assigns them to fields of a
 * DailyEarningFragment, then undoes this on unbind. The date button and the date text both get
 * click listeners that forward to the fragment's single onViewClicked handler. The other views,
 * including the bar chart, are only assigned. The constructor must run once before unbind, and
 * unbind may run only once.
 */
package com.cyromex.zingodelivery.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.R;
import com.github.mikephil.charting.charts.BarChart;

public class DailyEarningFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also marks the bindings as cleared.
   */
  private DailyEarningFragment target;

  /**
   * Kept only so unbind can remove its click listener.
   */
  private View btnChangeDateView;

  private View txtDateView;

  public DailyEarningFragment_ViewBinding(final DailyEarningFragment target, View source) {
    this.target = target;

    View view;
    // Fails with this description if the id is absent from the source view.
    view = Utils.findRequiredView(source, R.id.btn_change_date, "field 'btnChangeDate' and method 'onViewClicked'");
    target.btnChangeDate = Utils.castView(view, R.id.btn_change_date, "field 'btnChangeDate'", AppCompatTextView.class);
    btnChangeDateView = view;
    // Each listener holds the final target parameter, so the fragment stays reachable until unbind
    // removes the listener. Rapid repeat clicks are dropped by the debouncing listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_date, "field 'txtDate' and method 'onViewClicked'");
    target.txtDate = Utils.castView(view, R.id.txt_date, "field 'txtDate'", AppCompatTextView.class);
    txtDateView = view;
    // Shares onViewClicked with the button, so the handler must tell the two views apart by the
    // clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.layDate = Utils.findRequiredViewAsType(source, R.id.lay_date, "field 'layDate'", RelativeLayout.class);
    target.txtTotalCollected = Utils.findRequiredViewAsType(source, R.id.txt_total_collected, "field 'txtTotalCollected'", AppCompatTextView.class);
    target.txtTotalCollectDesc = Utils.findRequiredViewAsType(source, R.id.txt_total_collect_desc, "field 'txtTotalCollectDesc'", AppCompatTextView.class);
    target.txtIncentivesDesc = Utils.findRequiredViewAsType(source, R.id.txt_incentives_desc, "field 'txtIncentivesDesc'", AppCompatTextView.class);
    target.txtIncentive = Utils.findRequiredViewAsType(source, R.id.txt_incentive, "field 'txtIncentive'", AppCompatTextView.class);
    target.layChart = Utils.findRequiredViewAsType(source, R.id.lay_chart, "field 'layChart'", LinearLayout.class);
    target.chart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'chart'", BarChart.class);
  }

  @Override
  public void unbind() {
    DailyEarningFragment target = this.target;
    // A second unbind call fails here instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnChangeDate = null;
    target.txtDate = null;
    target.layDate = null;
    target.txtTotalCollected = null;
    target.txtTotalCollectDesc = null;
    target.txtIncentivesDesc = null;
    target.txtIncentive = null;
    target.layChart = null;
    target.chart = null;

    // Removing the listeners releases their captured reference to the fragment.
    btnChangeDateView.setOnClickListener(null);
    btnChangeDateView = null;
    txtDateView.setOnClickListener(null);
    txtDateView = null;
  }
}
