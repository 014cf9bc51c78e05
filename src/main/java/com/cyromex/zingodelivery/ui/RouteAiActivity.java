/*
 * The route tab that DrawerActivity shows on the search item. For now it only inflates its
 * layout; loading and reordering the planned route are completed by the route work.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyromex.zingodelivery.R;

public class RouteAiActivity extends Fragment {

    public static RouteAiActivity newInstance() {
        return new RouteAiActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_route_ai, container, false);
    }
}
