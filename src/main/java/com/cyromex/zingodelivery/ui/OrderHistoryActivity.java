/*
 * The order history screen, with upcoming and past missions in two sections. For now it shows
 * its layout with the views bound; loading both lists is completed by the order-detail work.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.R;

public class OrderHistoryActivity extends AppCompatActivity {
    Toolbar toolbar;
    ShimmerRecyclerView recylerUpcoming, recyclerPast;
    LinearLayout upcomingLay, pastLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        ButterKnife.bind(this);
    }
}
