/*
 * The missions tab that DrawerActivity shows on the home item. For now it inflates its layout and
 * binds its views; the mission list, history, availability and pending-operations sheet are
 * completed by the home screen's work. The back handler asks closePendingSheet and closeHistory,
 * which report false while neither view exists.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.R;
import com.google.android.gms.maps.MapView;
import com.google.android.material.appbar.AppBarLayout;

public class MainActivity extends Fragment {
    TextView tv_noitem, tv_acceptstring, tv_ridercnt, tv_ridername;
    LinearLayout lv_noitem, btmAcceptRejectBtnLinear, bottomSheet, lv_gps, workOnProcessLinear, lv_orders;
    SwitchCompat reswitch;
    Toolbar toolbar;
    ImageView btmStatusImg, btmPickupCallImg, btmPickupGpsImg, btmPickupHotelImg,
            btmDeliveryCallImg, btmDeliveryGpsImg, btmDeliveryHotelImg;
    AppCompatTextView btmStatusTxt, btmOrderIdTxt, btmOrderTimeTxt, btmPickupHotelTxt,
            btmPickupLocationTxt, btmDeliveryHotelTxt, btmDeliveryLocationTxt, btmStatusUpdateTxt;
    RelativeLayout btmStatusRelative, orderIdRelative, pickupRelative, dropRelative;
    CardView btmCompleteCard;
    DrawerLayout drawerLayout;
    MapView mapView;
    AppBarLayout appBar;
    RecyclerView rv_ongoingorders, rv_completedorders;
    LuceMissionFilters segmentedButtonGroup;
    AppCompatButton btmRejectTxt, btmAcceptTxt;

    private Unbinder unbinder;

    public static MainActivity newInstance() {
        return new MainActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main, container, false);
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

    /** True only when a pending-operations sheet was open and is now closed. */
    public boolean closePendingSheet() {
        return false;
    }

    /** True only when the history view was showing and the list is back. */
    public boolean closeHistory() {
        return false;
    }
}
