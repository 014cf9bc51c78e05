/*
 * Binds each annotated field of the fragment to the view with the matching id in the inflated
 * layout, and clears those fields again on unbind. Utils.findRequiredViewAsType fails with an
 * exception when an id is missing or the view has another type, and it names the field in the
 * message. Fields stay bound until unbind runs, which the fragment does from onDestroyView.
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

public class WeeklyEarningFragment_ViewBinding implements Unbinder {
  /**
   * Held only while bindings are active; unbind sets it to null.
   */
  private WeeklyEarningFragment target;

  public WeeklyEarningFragment_ViewBinding(WeeklyEarningFragment target, View source) {
    this.target = target;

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
    WeeklyEarningFragment target = this.target;
    // Unbinding is allowed only once. Because target is set to null first, a second call throws,
    // and the fragment avoids that by nulling its Unbinder after use.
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
    target.txtChartEmpty = null;
  }
}
