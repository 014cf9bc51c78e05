/*
 * The earnings page for one chosen day, shown inside EarningActivity. For now it inflates the
 * shared earnings layout and binds its views; the date picker and the day's totals are completed
 * by the earnings work.
 */
package com.cyromex.zingodelivery.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.R;
import com.github.mikephil.charting.charts.BarChart;

public class DailyEarningFragment extends Fragment {
    AppCompatTextView btnChangeDate, txtDate, txtTotalCollected, txtTotalCollectDesc, txtIncentivesDesc, txtIncentive;
    RelativeLayout layDate;
    LinearLayout layChart;
    BarChart chart;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_earning, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    void onViewClicked(View view) {
    }
}
