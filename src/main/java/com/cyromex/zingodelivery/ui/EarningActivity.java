/*
 * The earnings page opened from the profile tab, with a tab strip over a pager. For now it
 * inflates its layout and binds the two views; the daily, weekly and monthly pages are added by
 * the earnings work. DrawerActivity's back handler returns from here to the profile tab.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.R;
import com.google.android.material.tabs.TabLayout;

public class EarningActivity extends Fragment {
    TabLayout titleTabs;
    ViewPager viewPager;

    private Unbinder unbinder;

    public static EarningActivity newInstance() {
        return new EarningActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_earning, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }
}
