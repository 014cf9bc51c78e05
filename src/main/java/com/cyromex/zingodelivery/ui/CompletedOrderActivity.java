/*
 * The read-only receipt of a completed mission: pickup, delivery address, items and the bill.
 * For now it shows its layout with the views bound; loading the mission is completed by the
 * order-detail work.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.cyromex.zingodelivery.R;

public class CompletedOrderActivity extends AppCompatActivity {
    RecyclerView recyclerItemList;
    TextView itemTotalAmountTxt, offerDiscountAmountTxt, packagingChargeAmountTxt, gstAmountTxt,
            deliveryChargeAmountTxt, totalToPayAmountTxt;
    ImageView hotelImg;
    TextView hotelNameTxt, hotelPlaceTxt, hotelDeliveryTxt, addressTxt;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_order);
        ButterKnife.bind(this);
    }
}
