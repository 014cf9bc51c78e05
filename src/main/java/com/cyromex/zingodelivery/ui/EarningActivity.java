/*
 * The earnings page opened from the profile tab: a tab strip over a pager with the pages Oggi
 * (DailyEarningFragment), Settimana (WeeklyEarningFragment) and Mese (MonthlyEarningFragment),
 * built on the child fragment manager since this page is itself a fragment of DrawerActivity.
 * The toolbar's back arrow, like DrawerActivity's back handler, returns to the profile tab.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.fragment.DailyEarningFragment;
import com.cyromex.zingodelivery.ui.fragment.MonthlyEarningFragment;
import com.cyromex.zingodelivery.ui.fragment.WeeklyEarningFragment;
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
        LuceScreen.backToProfile(this, view);
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3};
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new DailyEarningFragment()
                        : position == 1 ? new WeeklyEarningFragment() : new MonthlyEarningFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        titleTabs.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
