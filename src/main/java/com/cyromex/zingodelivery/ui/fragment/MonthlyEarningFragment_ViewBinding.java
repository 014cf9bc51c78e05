/*
 * Binds the views of a monthly earnings screen to fields of a MonthlyEarningFragment, and later
 * clears them. The constructor looks up each view in the given root by resource id and assigns it
 * to the fragment. unbind sets every one of those fields to null so the fragment no longer holds
 * the views. unbind may be called only once after construction.
 */
package com.cyromex.zingodelivery.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.R;
import com.github.mikephil.charting.charts.BarChart;

public class MonthlyEarningFragment_ViewBinding implements Unbinder {
  /**
   * Set only between construction and unbind; null afterwards marks the bindings as cleared.
   */
  private MonthlyEarningFragment target;

  public MonthlyEarningFragment_ViewBinding(MonthlyEarningFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent from source or the view has another type;
    // the quoted field name appears in that error.
    target.btnChangeDate = Utils.findRequiredViewAsType(source, R.id.btn_change_date, "field 'btnChangeDate'", AppCompatTextView.class);
    target.txtDate = Utils.findRequiredViewAsType(source, R.id.txt_date, "field 'txtDate'", AppCompatTextView.class);
    target.layDate = Utils.findRequiredViewAsType(source, R.id.lay_date, "field 'layDate'", RelativeLayout.class);
    target.txtTotalCollected = Utils.findRequiredViewAsType(source, R.id.txt_total_collected, "field 'txtTotalCollected'", AppCompatTextView.class);
    target.txtTotalCollectDesc = Utils.findRequiredViewAsType(source, R.id.txt_total_collect_desc, "field 'txtTotalCollectDesc'", AppCompatTextView.class);
    target.txtIncentivesDesc = Utils.findRequiredViewAsType(source, R.id.txt_incentives_desc, "field 'txtIncentivesDesc'", AppCompatTextView.class);
    target.txtIncentive = Utils.findRequiredViewAsType(source, R.id.txt_incentive, "field 'txtIncentive'", AppCompatTextView.class);
    target.layChart = Utils.findRequiredViewAsType(source, R.id.lay_chart, "field 'layChart'", LinearLayout.class);
    target.chart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'chart'", BarChart.class);
    target.txtChartEmpty = Utils.findRequiredViewAsType(source, R.id.txt_chart_empty, "field 'txtChartEmpty'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    MonthlyEarningFragment target = this.target;
    // A second call finds target null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so this binder drops its reference to the fragment.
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
    target.txtChartEmpty = null;
  }
}
