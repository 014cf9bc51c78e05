/*
 * Shows one delivery order in read-only form. onCreate reads the request id, status and
 * coordinates from the launching intent, then jsonRequestDetail fetches the order and fills the
 * pickup, drop-off, bill, item list and custom toolbar views from the response. Coordinates from
 * the intent, the session and the response all pass through latLngOrNull, so pairs that are out of
 * range or near zero become null. locationrequest, getCurrentlocation, buildGoogleApiClient and
 * the connection callbacks form a separate chain: a settings check runs on a first Play services
 * client, and on success a second client is built with this activity as its listener, whose
 * onConnected creates a location request.
 */
package com.cyromex.zingodelivery.ui;

import android.Manifest;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.CommonFunctions;
import com.cyromex.zingodelivery.Common.DriverImageLoader;
import com.cyromex.zingodelivery.Common.GPSService;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.ui.Adapter.FoodListAdapter1;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the Play services connection callbacks so that buildGoogleApiClient can register this
 * activity on the client it builds.
 */
public class ActivityViewOrderDetail extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    @BindView(R.id.map_view)
    MapView mapView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.appbar_lay)
    AppBarLayout appbarLay;
    @BindView(R.id.task_accept_txt)
    AppCompatButton taskAcceptTxt;
    @BindView(R.id.task_reject_txt)
    AppCompatButton taskRejectTxt;
    @BindView(R.id.btm_accept_reject_btn_linear)
    LinearLayout btmAcceptRejectBtnLinear;
    @BindView(R.id.btm_complete_card)
    CardView btmCompleteCard;
    @BindView(R.id.btm_order_id_txt)
    AppCompatTextView btmOrderIdTxt;
    @BindView(R.id.btm_order_time_txt)
    AppCompatTextView btmOrderTimeTxt;
    @BindView(R.id.btm_pickup_gps_img)
    ImageView btmPickupGpsImg;
    @BindView(R.id.btm_pickup_hotel_img)
    ImageView btmPickupHotelImg;
    @BindView(R.id.btm_pickup_hotel_txt)
    AppCompatTextView btmPickupHotelTxt;
    @BindView(R.id.btm_pickup_location_txt)
    AppCompatTextView btmPickupLocationTxt;
    @BindView(R.id.btm_pickup_call_img)
    ImageView btmPickupCallImg;
    @BindView(R.id.pickup_relative)
    RelativeLayout pickupRelative;
    @BindView(R.id.btm_delivery_gps_img)
    ImageView btmDeliveryGpsImg;
    @BindView(R.id.btm_delivery_hotel_img)
    ImageView btmDeliveryHotelImg;
    @BindView(R.id.btm_delivery_hotel_txt)
    AppCompatTextView btmDeliveryHotelTxt;
    @BindView(R.id.btm_delivery_location_txt)
    AppCompatTextView btmDeliveryLocationTxt;
    @BindView(R.id.btm_delivery_call_img)
    ImageView btmDeliveryCallImg;
    @BindView(R.id.drop_relative)
    RelativeLayout dropRelative;
    @BindView(R.id.track_wallet_img)
    ImageView trackWalletImg;
    @BindView(R.id.track_hotel_img)
    ImageView trackHotelImg;
    @BindView(R.id.track_cooking_img)
    ImageView trackCookingImg;
    @BindView(R.id.track_packing_img)
    ImageView trackPackingImg;
    @BindView(R.id.track_scootor_img)
    ImageView trackScootorImg;
    @BindView(R.id.order_id_relative)
    RelativeLayout orderIdRelative;
    @BindView(R.id.task_food_list_rv1)
    ShimmerRecyclerView taskFoodListRv;
    @BindView(R.id.item_total_amount_txt1)
    TextView itemTotalAmountTxt;
    @BindView(R.id.packaging_charge_amount_txt1)
    TextView packagingChargeAmountTxt;
    @BindView(R.id.delivery_charge_amount_txt1)
    TextView deliveryChargeAmountTxt;
    @BindView(R.id.offer_discount_amount_txt1)
    TextView offerDiscountAmountTxt; 
    @BindView(R.id.gst_amount_txt1)
    TextView gstAmountTxt;
    @BindView(R.id.total_to_pay_amount_txt1)
    TextView totalToPayAmountTxt;
    @BindView(R.id.btm_status_update_txt)
    AppCompatTextView btmStatusUpdateTxt;
    ArrayList<Integer> durationList = new ArrayList<>();
    ArrayList<LatLng> routelist = new ArrayList<>();
    ArrayList<LatLng> decodelist = new ArrayList<>();
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    private LocationRequest mLocationRequest;
    private GPSService gpsLocationClass;
    private static final int MY_REQUEST_CODE = 106;
    private static final int REQUEST_CHECK_SETTINGS = 108;
    Marker marker,markerDirection;
    public Marker pickupMarker;
    public Marker dropMarker;
    public Marker bikeMarker;
    MarkerOptions markerOptions;
    /**
     * Two decimal places are always printed, but the integer digits are optional, so 0.5 formats
     * as ".50" and 12.345 as "12.35".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.00");
    Polyline polyline = null;
    RequestDetailPojo.UserDetail userPojo;
    RequestDetailPojo.RestaurantDetail restaurantDetailPojo;
    APIInterface apiService;
    private static final String TAG = "ActivityTaskDetail";
    private GoogleMap mGoogleMap;
    Global global;
    SessionManager sessionManager;
    HashMap<String, String> userDetails;
    private String userId;
    private LatLng fromLatLng,toLatLng;
    private int requestedUserId   ;
    /**
     * These defaults never survive onCreate, because bundle.getDouble returns 0.0 for an absent
     * key and all four are reassigned there.
     */
    private double fromLat=11.005566134831653,fromLng=76.95446994155645,toLat=10.98856,toLng=76.961738;
    /**
     * Replaced in onCreate by the STATUS extra, which must then parse as an integer.
     */
    private String status = "0";
    private LatLng deliverBoyLatLng;
    List<RequestDetailPojo.FoodDetail> foodDetailList = new ArrayList<>();
    private TextView action_bar_title,action_bar_time_txt,action_bar_item_txt,action_bar_amt_txt,action_bar_date_txt;
    APIInterface apiInterface;
    private String requestId;
    String request_id="0";
    private FoodListAdapter1 foodListAdapter;
    Boolean gpsListener=false;
    private LinearLayoutManager MyLayoutManager;
    boolean isFirst = true;
    private LocationRequest locationRequest;
    int count=20;
    boolean isStatusTwoFirst = false;
    @BindView(R.id.btm_reject_txt)
    AppCompatButton btm_reject_txt;
    /**
     * Sets up views and toolbar, reads the intent extras and session, then starts the detail
     * request. The screen's text is filled only when that request answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order_detail);
        ButterKnife.bind(this);
        // Must run before jsonRequestDetail, because the response callback writes into the toolbar
        // TextViews that actionBar looks up.
        actionBar();
        this.global = new Global();
        this.apiInterface = APIClient.getClient().create(APIInterface.class);
        this.sessionManager = new SessionManager(this);
        this.userDetails = this.sessionManager.getUserDetails();
        this.userId = this.userDetails.get("user_id");
        // The intent must carry extras; getExtras returns null otherwise and the next line would
        // throw.
        Bundle bundle = getIntent().getExtras();
        this.request_id = (String) bundle.get(CONST.Params.request_id);
        this.status = (String) bundle.get("STATUS");
        // A missing key reads as 0.0, and a 0.0 pair is turned into null by latLngOrNull below.
        this.fromLat = bundle.getDouble("ResLat");
        this.fromLng = bundle.getDouble("RestLong");
        this.toLat = bundle.getDouble("UserLat");
        this.toLng = bundle.getDouble("UserLong");
        this.requestedUserId = bundle.getInt("requestedUserId");
        this.fromLatLng = latLngOrNull(this.fromLat, this.fromLng);
        this.toLatLng = latLngOrNull(this.toLat, this.toLng);
        // A missing or unparsable session coordinate becomes 0.0 through parseCoordinate. If both
        // become 0.0, deliverBoyLatLng is null.
        this.deliverBoyLatLng = latLngOrNull(parseCoordinate(this.sessionManager.getLat()),
                parseCoordinate(this.sessionManager.getLng()));
        // Precondition: STATUS must be a numeric string; Integer.valueOf throws
        // NumberFormatException for null or non-numeric text.
        int statusNumber = Integer.parseInt(this.status);
        this.btmStatusUpdateTxt.setVisibility(View.GONE);
        if (statusNumber <= 3) {
            this.btm_reject_txt.setVisibility(View.GONE);
        } else {
            this.btm_reject_txt.setVisibility(View.GONE);
        }
        this.btm_reject_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        // Reads the same extra key again, so request_id keeps the value taken from the bundle
        // above.
        this.request_id = getIntent().getStringExtra(CONST.Params.request_id);
        HashMap<String, String> params = new HashMap<>();
        params.put(CONST.Params.request_id, this.request_id);
        // The map holds only the request id and is sent as the request parameters; the header
        // comes from the session.
        jsonRequestDetail(params, "1");
        this.sessionManager.getUserDetails();

    }
    /**
     * Installs the toolbar with a custom layout and keeps references to its text fields for
     * jsonRequestDetail to fill. The back arrow goes through the back-press dispatcher, so any
     * registered back callbacks still run.
     */
    public void actionBar() {
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_task_detail_toolbarmod);
        View customView = getSupportActionBar().getCustomView();
        ImageView back_arrow_toolbar = customView.findViewById(R.id.back_arrow_toolbar);
        this.action_bar_title = customView.findViewById(R.id.action_bar_title);
        this.action_bar_time_txt = customView.findViewById(R.id.action_bar_time_txt);
        this.action_bar_item_txt = customView.findViewById(R.id.action_bar_item_txt);
        this.action_bar_amt_txt = customView.findViewById(R.id.action_bar_amt_txt);
        this.action_bar_date_txt = customView.findViewById(R.id.action_bar_date_txt);
        back_arrow_toolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivityViewOrderDetail.this.getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }
    /**
     * Enqueues an asynchronous detail request and fills the views in the callback. The status
     * argument does not affect the request or the handling.
     */
    public void jsonRequestDetail(HashMap<String, String> params, final String status) {
        Call<RequestDetailPojo> call=apiInterface.getRequestDetail(sessionManager.getHeader(),params);
        call.enqueue(new Callback<RequestDetailPojo>() {
            @Override
            public void onResponse(Call<RequestDetailPojo> call, Response<RequestDetailPojo> response) {
                if (response.code()==200){
                    // A 200 reply can still report failure in its body flag, which falls through
                    // to the toast below.
                    if (response.body().getStatus()){
                        userPojo=response.body().getUserDetail();
                        restaurantDetailPojo=response.body().getRestaurantDetail();
                        // Takes the first address and bill entries. An empty list throws
                        // IndexOutOfBoundsException inside the callback, and no view after that
                        // point is filled.
                        RequestDetailPojo.AddressDetail addressDetail=response.body().getAddressDetail().get(0);
                        RequestDetailPojo.BillDetail billDetail=response.body().getBillDetail().get(0);
                        DriverImageLoader.load(btmPickupHotelImg,response.body().getRestaurantDetail().getImage());
                        // The drop-off image is always the local user icon, whatever the response
                        // holds.
                        Picasso.get()
                                .load(R.drawable.ic_user)
                                .placeholder(R.drawable.ic_user)
                                .into(btmDeliveryHotelImg);
                        btmOrderIdTxt.setText("Missione #" + response.body().getOrderId());
                        btmOrderTimeTxt.setText(Global.setDate(response.body().getOrderedTime(), "yyyy-MM-dd HH:mm:ss", "dd MMM , hh:mm a"));
                        btmPickupHotelTxt.setText(restaurantDetailPojo.getRestaurantName());
                        btmPickupLocationTxt.setText(restaurantDetailPojo.getAddress());
                        btmDeliveryHotelTxt.setText(userPojo.getName());
                        btmDeliveryLocationTxt.setText(addressDetail.getDAddress());
                        // The session currency string is prepended with no separator or rounding.
                        // The toolbar amount set later puts a space between them.
                        gstAmountTxt.setText(sessionManager.getCurrency() + billDetail.getTax());
                        itemTotalAmountTxt.setText(sessionManager.getCurrency() + billDetail.getItemTotal());
                        offerDiscountAmountTxt.setText(sessionManager.getCurrency() + billDetail.getOfferDiscount());
                        packagingChargeAmountTxt.setText(sessionManager.getCurrency() + billDetail.getPackagingCharge());
                        deliveryChargeAmountTxt.setText(sessionManager.getCurrency() + billDetail.getDeliveryCharge());
                        totalToPayAmountTxt.setText(sessionManager.getCurrency() + billDetail.getBillAmount());
                        orderIdRelative.setVisibility(View.GONE);
                        // Clearing before addAll keeps a repeated response from duplicating items
                        // in the list the adapter shows.
                        foodDetailList.clear();
                        foodDetailList.addAll(response.body().getFoodDetail());
                        MyLayoutManager = new LinearLayoutManager(ActivityViewOrderDetail.this);
                        MyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        taskFoodListRv.setLayoutManager(MyLayoutManager);
                        taskFoodListRv.setNestedScrollingEnabled(false);
                        foodListAdapter = new FoodListAdapter1(ActivityViewOrderDetail.this,foodDetailList);
                        taskFoodListRv.setAdapter(foodListAdapter);
                        // Swaps the shimmer placeholder for the real adapter once the items are in
                        // place.
                        taskFoodListRv.hideShimmerAdapter();
                        // Server coordinates replace the ones taken from the intent. A near-zero
                        // or out-of-range pair leaves the field null.
                        fromLatLng = latLngOrNull(addressDetail.getSLat(), addressDetail.getSLng());
                        toLatLng = latLngOrNull(addressDetail.getDLat(), addressDetail.getDLng());

                        final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        final DateFormat dayMonthFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        // Parses the server's numeric timestamp. The two display formats above use
                        // the default locale, so month names follow the device language.
                        DateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
                        Date date = null;

                        try {
                            // On success, the order time shows only day and month and overwrites
                            // the text set from Global.setDate. On ParseException, the earlier
                            // text stays and the toolbar fields stay unset.
                            date = serverFormat.parse(response.body().getOrderedTime());
                            btmOrderIdTxt.setText("Missione #" + response.body().getOrderId());
                            btmOrderTimeTxt.setText(dayMonthFormat.format(date));
                            action_bar_date_txt.setText(dayMonthFormat.format(date));
                            action_bar_time_txt.setText(timeFormat.format(date));
                            action_bar_title.setText("Missione #" + response.body().getOrderId());
                            // The item count is the number of food entries, not the sum of their
                            // quantities.
                            action_bar_item_txt.setText(response.body().getFoodDetail().size() + " elementi");
                            action_bar_amt_txt.setText(sessionManager.getCurrency() + " " + response.body().getBillDetail().get(0).getBillAmount());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Shows the body's toString, so the toast text depends on how
                        // RequestDetailPojo renders itself.
                        CommonFunctions.shortToast(getApplicationContext(), response.body().toString());
                    }
                }
                else if (response.code()==401){
                    CommonFunctions.shortToast(getApplicationContext(), response.message());
                    sessionManager.logoutUser(ActivityViewOrderDetail.this);
                } else {
                    CommonFunctions.shortToast(getApplicationContext(), response.message());
                }
            }

            @Override
            public void onFailure(Call<RequestDetailPojo> call, Throwable t) {
                CommonFunctions.shortToast(getApplicationContext(), "Connessione non disponibile. Riprova tra poco.");
            }
        });
    }
    /**
     * Runs only while mGoogleApiClient is null. It connects a client with no callbacks and checks
     * the device location settings against a request asking for updates every 30 seconds and no
     * faster than every 5 seconds.
     */
    public void locationrequest() {
        if (this.mGoogleApiClient == null) {
            this.mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
            this.mGoogleApiClient.connect();
            this.locationRequest = LocationRequest.create();
            this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            this.locationRequest.setInterval(30000);
            this.locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.locationRequest);
            // Asks for the settings dialog to be shown without a "never" option and includes the
            // BLE requirement in the check.
            builder.setAlwaysShow(true);
            builder.setNeedBle(true);
            LocationServices.SettingsApi.checkLocationSettings(this.mGoogleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();
                    int statusCode = status.getStatusCode();
                    // SUCCESS continues to getCurrentlocation, RESOLUTION_REQUIRED opens the system
                    // resolution dialog, SETTINGS_CHANGE_UNAVAILABLE shows a toast, and any other
                    // code returns silently.
                    if (statusCode != LocationSettingsStatusCodes.SUCCESS) {
                        if (statusCode != LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                                Toast.makeText(ActivityViewOrderDetail.this.getApplicationContext(), "Please Enable Location", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            return;
                        }
                        try {
                            // The result of the dialog comes back to this activity tagged with
                            // REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult(ActivityViewOrderDetail.this, ActivityViewOrderDetail.REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else {
                       ActivityViewOrderDetail.this.getCurrentlocation();
                    }
                }
            });
        }
    }
    /**
     * On API 23 and up, the client is built only when fine location is granted. Otherwise
     * nothing happens here, since no permission is requested. Below 23, runtime permission checks
     * do not apply and the client is always built.
     */
    public void getCurrentlocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }
    }
    /**
     * Builds a client with this activity as both connection and failure listener, and replaces
     * mGoogleApiClient. The client created in locationrequest is no longer referenced after this.
     */
    protected synchronized void buildGoogleApiClient() {
        this.mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        this.mGoogleApiClient.connect();
    }
    /**
     * Called once the client from buildGoogleApiClient connects. It only stores a new request in
     * mLocationRequest and does not pass it to the client.
     */
    public void onConnected(Bundle bundle) {
        this.mLocationRequest = new LocationRequest();
        // The requested interval is 1 second while the fastest interval is 5 seconds, so updates
        // arrive at most every 5 seconds.
        this.mLocationRequest.setInterval(1000);
        this.mLocationRequest.setFastestInterval(5000);
        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }
    public void onConnectionSuspended(int i) {
    }
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    /**
     * Rejects pairs outside valid degree ranges and pairs where both values are near zero, which
     * is what a missing value reads as. For example, (91, 10) and (0.00005, -0.00002) give null,
     * while (45.0, 9.1) gives a LatLng.
     */
    private LatLng latLngOrNull(double lat, double lng) {
        if (Math.abs(lat) > 90.0 || Math.abs(lng) > 180.0) {
            return null;
        }
        // Both parts must be tiny to be rejected; (0.00005, 12.0) still gives a point.
        if (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001) {
            return null;
        }
        return new LatLng(lat, lng);
    }
    /**
     * Any parse failure yields 0.0, including a null string (NullPointerException) and text such
     * as "abc" (NumberFormatException). latLngOrNull then rejects the pair if the other part is
     * also near zero.
     */
    private double parseCoordinate(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0.0d;
        }
    }
}
