/*
 * The read-only receipt of a completed mission. It asks the server for the mission named by the
 * request_id extra (get_address_detail) and shows the pickup name, place and picture, the
 * recipient and delivery address, the items and the six bill amounts in the session's currency.
 * A rejected session signs the driver out; any other failure shows the server's message. The
 * toolbar's arrow goes back.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.CommonFunctions;
import com.cyromex.zingodelivery.Common.DriverImageLoader;
import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.Adapter.FoodListAdapter1;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompletedOrderActivity extends AppCompatActivity {
    RecyclerView recyclerItemList;
    TextView itemTotalAmountTxt, offerDiscountAmountTxt, packagingChargeAmountTxt, gstAmountTxt,
            deliveryChargeAmountTxt, totalToPayAmountTxt;
    ImageView hotelImg;
    TextView hotelNameTxt, hotelPlaceTxt, hotelDeliveryTxt, addressTxt;
    Toolbar toolbar;
    /**
     * Kept for two reads: the auth header on the request and the currency when the reply is shown.
     */
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_order);
        ButterKnife.bind(this);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        recyclerItemList.setLayoutManager(new LinearLayoutManager(this));
        sessionManager = new SessionManager(this);
        HashMap<String, String> form = new HashMap<>();
        // The form carries only the mission id taken from the launch intent's request_id extra.
        form.put(CONST.Params.request_id, getIntent().getStringExtra(CONST.Params.request_id));
        // The call is asynchronous; Retrofit on Android delivers the callback on the main thread,
        // so the views can be set directly from it.
        APIClient.getClient().create(APIInterface.class)
                .getRequestDetail(sessionManager.getHeader(), form).enqueue(new Callback<RequestDetailPojo>() {
            @Override
            public void onResponse(@NonNull Call<RequestDetailPojo> call, @NonNull Response<RequestDetailPojo> response) {
                RequestDetailPojo body = response.body();
                // Tested before the body, because an error reply such as 401 has no parsed body;
                // the HTTP reason phrase is shown and the driver is signed out instead of seeing
                // the generic refusal toast.
                if (response.code() == 401) {
                    CommonFunctions.shortToast(getApplicationContext(), response.message());
                    sessionManager.logoutUser(CompletedOrderActivity.this);
                } else if (body == null || !body.getStatus()) {
                    CommonFunctions.shortToast(getApplicationContext(), body == null ? response.message() : body.getMessage());
                } else {
                    show(body);
                }
            }

            @Override
            public void onFailure(@NonNull Call<RequestDetailPojo> call, @NonNull Throwable t) {
                // Transport failures all get this fixed text; unlike sign-in, network faults are
                // not told apart from other errors.
                CommonFunctions.shortToast(getApplicationContext(), "Impossibile caricare la missione");
            }
        });
    }

    /**
     * Expects the pickup detail, the recipient detail, at least one stop pair and at least one
     * bill entry; an empty stop or bill list makes get(0) throw.
     */
    private void show(RequestDetailPojo body) {
        RequestDetailPojo.RestaurantDetail pickup = body.getRestaurantDetail();
        DriverImageLoader.load(hotelImg, pickup.getImage());
        hotelNameTxt.setText(pickup.getRestaurantName());
        hotelPlaceTxt.setText(pickup.getAddress());
        hotelDeliveryTxt.setText(body.getUserDetail().getName());
        // The delivery address is the d_ side of the first stop pair; later pairs are not shown.
        addressTxt.setText(body.getAddressDetail().get(0).getDAddress());
        // A new adapter wraps the reply's own item list, so each row is labelled the way
        // FoodListAdapter.itemLabel does it.
        recyclerItemList.setAdapter(new FoodListAdapter1(this, body.getFoodDetail()));
        // Only the first bill entry fills the six amounts.
        RequestDetailPojo.BillDetail bill = body.getBillDetail().get(0);
        String currency = sessionManager.getCurrency();
        itemTotalAmountTxt.setText(LuceBackendValues.amount(currency, bill.getItemTotal()));
        offerDiscountAmountTxt.setText(LuceBackendValues.amount(currency, bill.getOfferDiscount()));
        packagingChargeAmountTxt.setText(LuceBackendValues.amount(currency, bill.getPackagingCharge()));
        // The bill's tax value fills the view laid out for GST.
        gstAmountTxt.setText(LuceBackendValues.amount(currency, bill.getTax()));
        deliveryChargeAmountTxt.setText(LuceBackendValues.amount(currency, bill.getDeliveryCharge()));
        totalToPayAmountTxt.setText(LuceBackendValues.amount(currency, bill.getBillAmount()));
    }
}
