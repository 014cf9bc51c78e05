/*
 * Shows one delivery mission to a driver and carries out its status changes on the server. A
 * detail load, fenced by a generation guard, fills the views, the map and the action buttons.
 * Every status change or assignment release is first written to a mutation journal as a ticket
 * with an idempotency key, and after any reply the screen reloads the detail instead of trusting
 * that reply. When a journaled operation is left unresolved, reconciliation reads the detail, the
 * current booking, the history or the release receipt to settle it. Bulk acceptance chains new
 * instances of this screen over a queue of request ids.
 */
package com.cyromex.zingodelivery.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.CommonFunctions;
import com.cyromex.zingodelivery.Common.CurrencyFormatter;
import com.cyromex.zingodelivery.Common.DriverAssignmentReleaseReceipt;
import com.cyromex.zingodelivery.Common.DriverMissionActionState;
import com.cyromex.zingodelivery.Common.DriverMutationEvidence;
import com.cyromex.zingodelivery.Common.DriverMutationJournal;
import com.cyromex.zingodelivery.Common.DriverMutationStore;
import com.cyromex.zingodelivery.Common.DriverReleaseConfirmation;
import com.cyromex.zingodelivery.Common.DriverRoutePreview;
import com.cyromex.zingodelivery.Common.DriverRuntimeCapabilities;
import com.cyromex.zingodelivery.Common.DriverShipmentVersion;
import com.cyromex.zingodelivery.Common.DriverTrackingRuntime;
import com.cyromex.zingodelivery.Common.GPSService;
import com.cyromex.zingodelivery.Common.LuceBackendValues;
import com.cyromex.zingodelivery.Common.LuceBulkAccept;
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.LuceNotes;
import com.cyromex.zingodelivery.Common.LuceText;
import com.cyromex.zingodelivery.Common.MissionDetailLoadGuard;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.global.Global;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Common.webService.DriverTrackingApi;
import com.cyromex.zingodelivery.DrawerActivity;
import com.cyromex.zingodelivery.Models.HistoryResponse;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.Models.UpdateRequestPojo;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.Adapter.FoodListAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps one Retrofit call of each kind (detail, mutation, reconciliation) in a field. Each
 * callback compares itself with that field by identity, so a reply to a replaced or cancelled call
 * is dropped. Geocoding and attachment writes run on a single background executor and hand their
 * results back through runOnUiThread.
 */
public class ActivityTaskDetail extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Intent extra keys for bulk acceptance: the remaining request ids (the current one first),
     * the size of the original batch and how many were accepted so far. openNextBulk writes all
     * three when it starts the next screen.
     */
    public static final String EXTRA_BULK_QUEUE = "LUCE_BULK_QUEUE";
    public static final String EXTRA_BULK_TOTAL = "LUCE_BULK_TOTAL";
    public static final String EXTRA_BULK_DONE = "LUCE_BULK_DONE";
    private static final String TAG = "ActivityTaskDetail";
    /**
     * Request code given to startResolutionForResult when the location settings check needs the
     * system dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 108;
    private static final int MY_REQUEST_CODE = 106;
    // Request Id
    String request_id = "0";
    public Marker bikeMarker, dropMarker, pickupMarker;
    RequestDetailPojo.UserDetail userPojo;
    RequestDetailPojo.RestaurantDetail restaurantDetailPojo;
    RequestDetailPojo.RequestDetail requestDetail;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    private LocationRequest mLocationRequest;
    Marker marker;
    Marker markerDirection;
    APIInterface apiInterface, apiService;
    MarkerOptions markerOptions;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.appbar_lay)
    AppBarLayout appbarLay;
    @BindView(R.id.map_view)
    MapView mapView;
    @BindView(R.id.btm_order_id_txt)
    AppCompatTextView btmOrderIdTxt;
    @BindView(R.id.btm_order_time_txt)
    AppCompatTextView btmOrderTimeTxt;
    @BindView(R.id.btm_pickup_hotel_img)
    ImageView btmPickupHotelImg;
    @BindView(R.id.btm_pickup_hotel_txt)
    AppCompatTextView btmPickupHotelTxt;
    @BindView(R.id.btm_pickup_location_txt)
    AppCompatTextView btmPickupLocationTxt;
    @BindView(R.id.btm_pickup_gps_img)
    ImageView btmPickupGpsImg;
    @BindView(R.id.btm_pickup_call_img)
    ImageView btmPickupCallImg;
    @BindView(R.id.btm_delivery_hotel_img)
    ImageView btmDeliveryHotelImg;
    @BindView(R.id.btm_delivery_hotel_txt)
    AppCompatTextView btmDeliveryHotelTxt;
    @BindView(R.id.btm_delivery_location_txt)
    AppCompatTextView btmDeliveryLocationTxt;
    @BindView(R.id.btm_delivery_gps_img)
    ImageView btmDeliveryGpsImg;
    @BindView(R.id.btm_delivery_call_img)
    ImageView btmDeliveryCallImg;
    @BindView(R.id.btm_accept_reject_btn_linear1)
    LinearLayout btmAcceptRejectBtnLinear;
    @BindView(R.id.btm_status_update_txt)
    AppCompatButton btmStatusUpdateTxt;
    @BindView(R.id.btm_complete_card)
    CardView btmCompleteCard;
    @BindView(R.id.bottom_sheet)
    LinearLayout layoutBottomSheet;
    @BindView(R.id.iv_down)
    ImageView iv_down;
    @BindView(R.id.tv_viewOrder)
    AppCompatTextView tv_vieworder;
    @BindView(R.id.item_total_amount_txt)
    TextView itemTotalAmountTxt;
    @BindView(R.id.offer_discount_amount_txt)
    TextView offerDiscountAmountTxt;
    @BindView(R.id.gst_amount_txt)
    TextView gstAmountTxt;
    @BindView(R.id.packaging_charge_amount_txt)
    TextView packagingChargeAmountTxt;
    @BindView(R.id.delivery_charge_amount_txt)
    TextView deliveryChargeAmountTxt;
    @BindView(R.id.total_to_pay_amount_txt)
    TextView totalToPayAmountTxt;
    @BindView(R.id.task_food_list_rv)
    ShimmerRecyclerView taskFoodListRv;
    @BindView(R.id.task_accept_txt)
    AppCompatButton taskAcceptTxt;
    @BindView(R.id.task_reject_txt)
    AppCompatButton taskRejectTxt;
    @BindView(R.id.order_id_relative)
    RelativeLayout orderIdRelative;
    @BindView(R.id.pickup_relative)
    RelativeLayout pickupRelative;
    @BindView(R.id.drop_relative)
    RelativeLayout dropRelative;
    @BindView(R.id.pBar)
    ProgressBar pBar;
    @BindView(R.id.btm_reject_txt)
    AppCompatButton btm_reject_txt;
    @BindView(R.id.lv_pickdrop)
    LinearLayout lv_pickdrop;
    @BindView(R.id.lv_attach)
    LinearLayout lv_attach;
    @BindView(R.id.lv_instruction)
    LinearLayout lvInstruction;
    @BindView(R.id.tv_instruction)
    TextView tvInstruction;

    @BindView(R.id.tv_schedule)
    TextView tvSchedule;

    @BindView(R.id.tv_compensation)
    TextView tvCompensation;
    @BindView(R.id.tv_navigate)
    AppCompatTextView tv_navigate;
    @BindView(R.id.tv_paymode)
    TextView tv_paymode;
    @BindView(R.id.tv_attach)
    TextView tv_attach;
    @BindView(R.id.tv_attachtext)
    TextView tv_attachtext;
    @BindView(R.id.tv_pack)
    TextView tv_pack;
    @BindView(R.id.track_cooking_img)
    ImageView trackCookingImg;
    @BindView(R.id.track_hotel_img)
    ImageView trackHotelImg;
    @BindView(R.id.track_packing_img)
    ImageView trackPackingImg;
    @BindView(R.id.track_scootor_img)
    ImageView trackScootorImg;
    @BindView(R.id.track_wallet_img)
    ImageView trackWalletImg;
    @BindView(R.id.luce_customer_order_reference)
    TextView customerOrderReferenceView;
    DecimalFormat decimalFormat = new DecimalFormat("##.00");
    SessionManager sessionManager;
    Global global;
    HashMap<String, String> userDetails;
    private GoogleMap mGoogleMap;
    Polyline polyline = null;
    /**
     * Last status passed to onLiveMissionStatus. It is -1 until the first valid detail, so the
     * first call is never treated as coming from the early states 0 to 2.
     */
    private int lastLiveStatus = -1;
    private LocationRequest locationRequest;
    private GPSService gpsLocationClass;
    ArrayList<Integer> durationList = new ArrayList<>();
    ArrayList<LatLng> routelist = new ArrayList<>();
    ArrayList<LatLng> decodelist = new ArrayList<>();
    private boolean mapCreated;
    private double fromLat = 0.0, fromLng = 0.0, toLat = 0.0, toLng = 0.0;
    /**
     * Raw status string last rendered. openNavigation and retryMissionDetail read it, while
     * missionActions holds the workflow status that the action decisions use.
     */
    private String userId, status = "0";
    private LatLng fromLatLng;
    private LatLng toLatLng;
    private LatLng deliverBoyLatLng;
    String attachment, attachmentName, instruction, packagetype, billAmount, pickInst, dropInst, extension;
    int isPaid;
    private boolean cashOnDelivery;
    private boolean businessNoCollection;
    private boolean lifecycleB2B;
    private boolean assignmentReleaseAllowed;
    private String requestId;
    List<RequestDetailPojo.FoodDetail> foodDetailList = new ArrayList<>();
    private FoodListAdapter foodListAdapter;
    private String pickupAddress = "";
    private String deliveryAddress = "";
    /**
     * One background thread shared by geocoding and attachment writes, so these jobs run one after
     * another. It is shut down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Tracks which load generation and request id are current and whether the loaded detail may be
     * acted on. canActOn gates every user action and every render of the actions.
     */
    private final MissionDetailLoadGuard missionDetailLoadGuard = new MissionDetailLoadGuard();
    private boolean missionDetailError;
    private final DriverMissionActionState missionActions = new DriverMissionActionState();
    private final DriverReleaseConfirmation releaseConfirmation = new DriverReleaseConfirmation();
    private AlertDialog releaseDialog;
    private Dialog requestDialog;
    private LinearLayoutManager MyLayoutManager;
    // Action bar Elements
    private TextView action_bar_title, action_bar_time_txt, action_bar_item_txt, action_bar_amt_txt, action_bar_date_txt;
    private BottomNavigationView luceNavigation;
    private APIInterface mutationApiInterface;
    private DriverMutationJournal mutationJournal;
    /**
     * Ticket of the mutation currently on the wire. It is cleared when the reply of that same call
     * arrives, and it is handed to the journal's abandon in onDestroy.
     */
    private DriverMutationJournal.Ticket pendingTicket;
    /**
     * Only one call of each kind is kept. Replies are matched against these fields by identity, so
     * a reply to a replaced or cancelled call is ignored.
     */
    private Call<RequestDetailPojo> detailCall;
    private Call<?> mutationCall;
    private Call<?> reconciliationCall;
    /**
     * Result of the last reconciliation. Only a reading in the RETRY state kept here makes
     * buttonClicked offer to resend the same operation. It is nulled on pause, on a new load and
     * when a mutation starts.
     */
    private DriverMutationJournal.Reading pendingReading;
    /**
     * Increased whenever reconciliation is cancelled or restarted. Reconciliation callbacks carry
     * the value they started with and stop when it no longer matches.
     */
    private long reconciliationGeneration;
    /**
     * Session that loaded the current detail, and the elapsed-realtime moment of that load.
     * Release is allowed only for the same session and within 30 seconds of that read.
     */
    private DriverMutationJournal.Session missionDetailIdentity;
    private long missionDetailReadAt;
    /**
     * Uuid of a pending release whose receipt lookup answered 404. It is set just before the
     * detail reload, so that jsonRequestDetail loads the detail instead of reading the receipt
     * again and reconciliation can report an unknown outcome instead of looping.
     */
    private String releaseOwnedProbeUuid;
    /**
     * Version parsed from the detail. It is 0 while loading, and any value below 1 blocks both
     * status changes and release.
     */
    private long missionShipmentVersion;
    /**
     * Set when reconciliation finds the operation superseded, so the next render shows the notice
     * that the office updated the mission. Cleared when a new mutation starts.
     */
    private boolean supersededMutationNotice;
    /**
     * bulkAttempted keeps one screen from accepting twice. bulkLeaving is set once the next bulk
     * screen or home is being opened, so neither continueBulk nor stopBulk acts again.
     */
    private boolean bulkAttempted;
    private boolean bulkLeaving;
    private int bulkTotal;
    private int bulkDone;
    private ArrayList<String> bulkQueue;
    private int requestedUserId;
    private DriverTrackingApi routeApi;
    private Call<JsonObject> routeCall;
    private DriverRoutePreview routePreview;
    /**
     * Request id whose route preview was requested. It blocks repeat requests and is cleared only
     * after a failure, a 429 or a 5xx reply, so a later status can try again.
     */
    private String routePreviewFor;
    Boolean gpsListener = false;
    private int layoutID;
    boolean isFirst = true;
    int count = 20;
    BottomSheetBehavior sheetBehavior;
    boolean isStatusTwoFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        LuceWindow.apply(this, findViewById(R.id.luce_content));
        ButterKnife.bind(this);
        actionBar();
        global = new Global();
        apiInterface = APIClient.getClient().create(APIInterface.class);
        // Mutations use a separate client from reads. Both clients are built once here and reused
        // for every call of this screen.
        mutationApiInterface = APIClient.getMutationClient().create(APIInterface.class);
        sessionManager = new SessionManager(this);
        // The journal keeps operation tickets in the store built from this context. Each later
        // detail load asks it whether an operation on the same request is still pending.
        mutationJournal = new DriverMutationJournal(new DriverMutationStore(this));
        setupLuceMissionNavigation();

        userDetails = sessionManager.getUserDetails();
        userId = userDetails.get("user_id");
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        if (extras != null) {
            // extras.get reads the value whatever its type, so an id sent as a number or as a
            // string both become text. A blank value or "null" falls back to "0".
            request_id = valueOrDefault(extras.get(CONST.Params.request_id), "0");
            status = valueOrDefault(extras.get("STATUS"), "2");
            fromLat = extras.getDouble("ResLat", 0);
            fromLng = extras.getDouble("RestLong", 0);
            toLat = extras.getDouble("UserLat", 0);
            toLng = extras.getDouble("UserLong", 0);
            requestedUserId = extras.getInt("requestedUserId", 0);
            bulkQueue = extras.getStringArrayList(EXTRA_BULK_QUEUE);
            // Without an explicit total, the batch size comes from the queue: a queue of three ids
            // gives bulkTotal 3, and bulkDone starts at 0.
            bulkTotal = extras.getInt(EXTRA_BULK_TOTAL, bulkQueue == null ? 0 : bulkQueue.size());
            bulkDone = extras.getInt(EXTRA_BULK_DONE, 0);
        } else {
            status = "2";
        }
        // The loading state is shown before any listener is attached, so the action views start
        // hidden and disabled.
        showMissionLoading();
        // Coordinates from the extras count only when they pass the mission box, so a missing
        // extra (read as 0.0) leaves the point null.
        fromLatLng = missionLatLngOrNull(fromLat, fromLng);
        toLatLng = missionLatLngOrNull(toLat, toLng);
        // The rider position comes from strings in the session. An unparsable value becomes 0.0,
        // and the pair (0.0, 0.0) is rejected, which leaves the rider point null.
        deliverBoyLatLng = latLngOrNull(
                parseCoordinate(sessionManager.getLat()),
                parseCoordinate(sessionManager.getLng())
        );
        lv_attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click first checks that the current detail is valid and that no mutation
                // is in flight.
                if (!ensureCurrentMissionReady()) return;
                downloadAndOpenAttachment();
            }
        });
        tv_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ensureCurrentMissionReady()) return;
                openNavigation();
            }
        });
        tv_vieworder.setOnClickListener(v -> startActivity(new Intent(this,
                "7".equals(status) ? CompletedOrderActivity.class : ActivityViewOrderDetail.class)
                .putExtra(CONST.Params.request_id, request_id).putExtra("STATUS", status)
                .putExtra("ResLat", fromLat).putExtra("RestLong", fromLng)
                .putExtra("UserLat", toLat).putExtra("UserLong", toLng)));
        btm_reject_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ensureCurrentMissionReady()) return;
                // While delivery is being confirmed, this button backs out of the confirmation
                // step. Otherwise it asks to release the assignment, and only when release is
                // available.
                if (missionActions.confirmingDelivery()) {
                    missionActions.dismissConfirmation();
                    renderLuceMission();
                } else if (assignmentReleaseAvailable()) {
                    requestReleaseConfirmation();
                }
            }
        });
        // A string extra under the request id key overrides the value read from the bundle above.
        // A blank string is ignored.
        String requestFromIntent = getIntent().getStringExtra(CONST.Params.request_id);
        if (requestFromIntent != null && !requestFromIntent.trim().isEmpty()) {
            request_id = requestFromIntent;
        }
        // Without a request id nothing can be loaded, so the screen closes before any call or map
        // setup.
        if ("0".equals(request_id)) {
            Toast.makeText(this, "Missione non disponibile", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        HashMap<String, String> requestData = new HashMap<>();
        requestData.put(CONST.Params.request_id, request_id);

        // The detail load starts before the map exists. renderMissionMap returns early until
        // onMapReady sets mGoogleMap, and onMapReady then renders again.
        jsonRequestDetail(requestData, status);

        // Map View
        mapCreated = !getString(R.string.google_maps_key).trim().isEmpty();
        // The map is set up only when the maps key resource is not blank. Otherwise mGoogleMap
        // stays null, and showRouteSummary writes to the fallback text view instead.
        if (mapCreated) {
            mapView.setVisibility(View.VISIBLE);
            findViewById(R.id.luce_map_fallback).setVisibility(View.GONE);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        }
        sessionManager.getUserDetails();

        // initialize the RecycleView.
        MyLayoutManager = new LinearLayoutManager(this);
        MyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        taskFoodListRv.setLayoutManager(MyLayoutManager);
        // Nested scrolling is off, so the item list scrolls together with its parent.
        taskFoodListRv.setNestedScrollingEnabled(false);

        // initialize the Adapter.
        foodListAdapter = new FoodListAdapter(this, foodDetailList);
        // The adapter wraps foodDetailList itself. The detail callback therefore refills that list
        // and notifies the adapter instead of creating a new one, and the shimmer placeholder
        // started below stays until that callback hides it.
        taskFoodListRv.setAdapter(foodListAdapter);

        // Shimmer animation is started when the Activity initialize.
        taskFoodListRv.showShimmerAdapter();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // positionMap may place the rider marker from the last known location before
        // renderMissionMap clears the map and redraws it. The actions are rendered only when the
        // loaded detail can still be acted on.
        mGoogleMap = googleMap;
        // Enable the Current Location in the MAP
        positionMap();
        renderMissionMap();
        if (missionDetailLoadGuard.canActOn(request_id)) bottomSheetVisibilitychange(status);

    }

    private void downloadAndOpenAttachment() {
        if (!ensureCurrentMissionReady()) return;
        // Only an id made of digits after trimming is sent: "42" passes and "42a" is refused with
        // a toast.
        if (request_id == null || !request_id.trim().matches("\\d+")) {
            CommonFunctions.shortToast(this, "Allegato non disponibile");
            return;
        }
        // The button is disabled during the download, and restoreAttachmentButton enables it again
        // on every outcome: HTTP error, write failure, network failure or success.
        lv_attach.setEnabled(false);
        tv_attach.setText("Download documento...");
        apiInterface.downloadRequestAttachment(sessionManager.getHeader(), request_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    restoreAttachmentButton("Documento non disponibile");
                    return;
                }
                // The body is written on the background executor, and the view updates go back
                // through runOnUiThread. The response body is read there, after onResponse has
                // returned.
                backgroundExecutor.execute(() -> {
                    File attachment;
                    try {
                        File directory = new File(getCacheDir(), "mission_attachments");
                        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Impossibile creare la cache allegati");
                        // The file name is sanitised and given a .pdf ending. A file already
                        // cached under that name is overwritten by the FileOutputStream.
                        attachment = new File(directory, safeAttachmentName(attachmentName, request_id));
                        // try-with-resources closes both streams even when copying fails. The
                        // failure then reaches the IOException branch and the success path is
                        // skipped.
                        try (InputStream in = response.body().byteStream();
                             FileOutputStream out = new FileOutputStream(attachment)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                        }
                    } catch (IOException downloadError) {
                        runOnUiThread(() -> restoreAttachmentButton("Download non riuscito"));
                        return;
                    }
                    runOnUiThread(() -> {
                        restoreAttachmentButton("Apri documento PDF");
                        openPdf(attachment);
                    });
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                restoreAttachmentButton("Connessione non disponibile");
            }
        });
    }

    /**
     * Always puts the open-document label back on the button, so the outcome message is shown only
     * in the toast.
     */
    private void restoreAttachmentButton(String message) {
        lv_attach.setEnabled(true);
        tv_attach.setText("Apri documento PDF");
        CommonFunctions.shortToast(this, message);
    }

    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore.
     * "Bolla consegna.PDF" gives "Bolla_consegna.PDF", kept as is because the ending check ignores
     * case. "doc" gives "doc.pdf", and an empty name gives "missione-42.pdf" for request 42.
     */
    private String safeAttachmentName(String rawName, String requestId) {
        String name = safeText(rawName).replaceAll("[^a-zA-Z0-9._-]", "_");
        if (name.isEmpty()) name = "missione-" + requestId + ".pdf";
        if (!name.toLowerCase(Locale.ITALIAN).endsWith(".pdf")) name += ".pdf";
        return name;
    }

    private void openPdf(File file) {
        // The file is shared through a FileProvider whose authority is the package name plus
        // ".fileprovider". The viewer gets only read permission on that URI, through the intent
        // flag.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException noViewer) {
            CommonFunctions.shortToast(this, "Installa un lettore PDF per aprire il documento");
        }
    }

    /**
     * Asks the server for the driver's current booking. When the reply is for this same request
     * and the detail can still be acted on, it refreshes names, addresses and coordinates from it.
     * setDeliveryBoyMarker calls it on the first rider fix.
     */
    public void getCurrentBooking() {
        SessionManager sessionManager = new SessionManager(ActivityTaskDetail.this);
        // check current booking availabale state and get Details
        if (sessionManager.isLoggedIn()) {
            apiInterface.getCurrentBooking(sessionManager.getHeader()).enqueue(new Callback<RequestDetailPojo>() {
                        @Override
                        public void onResponse(Call<RequestDetailPojo> call, Response<RequestDetailPojo> response) {
                            // Currnt Booking Response and Check if Already a booking is pending
                            if (response.code() == 200 && response.body() != null) {
                                // A false status means there is no current booking: status and
                                // requestId are cleared and the actions are rendered for "-1".
                                if (!response.body().getStatus()) {
                                    status = null;
                                    requestId = null;
                                    bottomSheetVisibilitychange("-1");
                                } else {
                                    String responseRequestId = valueOrDefault(response.body().getRequestId(), "");
                                    // A booking for another request, one that arrives while
                                    // this detail cannot be acted on, or one without an address,
                                    // is ignored before any field changes.
                                    if (!request_id.equals(responseRequestId) || !missionDetailLoadGuard.canActOn(responseRequestId)
                                            || response.body().getAddressDetail() == null
                                            || response.body().getAddressDetail().isEmpty()) return;
                                    userPojo = response.body().getUserDetail();
                                    restaurantDetailPojo = response.body().getRestaurantDetail();

                                    RequestDetailPojo.AddressDetail addressDetail = response.body().getAddressDetail().get(0);
                                    requestedUserId = response.body().getUserDetail().getId();
                                    requestId = response.body().getRequestId();
                                    status = response.body().getRequest_status();
                                    btmPickupHotelTxt.setText(restaurantDetailPojo.getRestaurantName());
                                    btmPickupLocationTxt.setText(restaurantDetailPojo.getAddress());

                                    btmDeliveryHotelTxt.setText(userPojo.getName());
                                    btmDeliveryLocationTxt.setText(addressDetail.getDAddress());
                                    Glide.with(getApplicationContext()).load(getResources()
                                            .getDrawable(R.drawable.ic_circle_user))
                                            .into(btmPickupHotelImg);
                                    // Unlike the detail load, these coordinates go only through
                                    // latLngOrNull, without the mission bounding box.
                                    fromLatLng = latLngOrNull(addressDetail.getSLat(), addressDetail.getSLng());
                                    toLatLng = latLngOrNull(addressDetail.getDLat(), addressDetail.getDLng());
                                    Global.setDate(response.body().getOrderedTime(), "yyyy-MM-dd HH:mm:ss", "dd MMM , hh:mm a");
                                    bottomSheetVisibilitychange(response.body().getRequest_status());
                                }

                            } else {
                                // A 401 logs the user out. Other HTTP errors and network failures
                                // change nothing on screen.
                                if (response.code() == 401) {
                                    CommonFunctions.shortToast(getApplicationContext(), response.message());
                                    sessionManager.logoutUser(ActivityTaskDetail.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<RequestDetailPojo> call, Throwable t) {
                        }
                    }
            );
        }

    }

    /**
     * Starts a status change from the current workflow status to the given one. The mission must
     * be ready and match, missionActions must accept the update, and the lifecycle, version and
     * transition must be supported. Only then may the journal issue a ticket. Any refusal ends in
     * verification, not in a send.
     */
    public void jsonStatusUpdate(String requestId, String targetStatus) {
        if (!ensureCurrentMissionReady() || !request_id.equals(requestId)) return;
        if (!missionActions.beginUpdate(targetStatus, isPaid == 1, businessNoCollection, cashOnDelivery)) return;
        // lifecycleB2B needs the exact contract payment method together with one exact
        // created-through value. Without it, or with a version below 1, the update is not sent.
        if (!lifecycleB2B || missionShipmentVersion < 1L
                || !DriverMutationJournal.supports(missionActions.status(), targetStatus)) {
            missionActions.requireVerification();
            showMutationVerification(
                    "Ciclo aziendale o versione della missione non disponibili. "
                            + "Aggiorna i dati; nessun invio eseguito.");
            return;
        }
        DriverMutationJournal.Ticket ticket;
        // A journal that throws counts as unavailable, and nothing is sent.
        try {
            ticket = mutationJournal.begin(
                    mutationIdentity(), requestId, missionActions.status(), targetStatus,
                    missionShipmentVersion, System.currentTimeMillis());
        } catch (RuntimeException registryUnavailable) {
            showJournalUnavailable();
            return;
        }
        // A null ticket means the journal would not open a new operation here. The screen reloads
        // the detail to find out why instead of sending.
        if (ticket == null) {
            missionActions.requireVerification();
            retryMissionDetail();
            return;
        }
        sendMissionMutation(requestId, targetStatus, ticket);
    }

    private void sendMissionMutation(String requestId, String targetStatus, DriverMutationJournal.Ticket ticket) {
        // Re-checks that the ticket belongs to this request and target and carries a version of at
        // least 1 before any call is built.
        if (ticket == null || ticket.expectedVersion < 1L
                || !requestId.equals(ticket.request) || !targetStatus.equals(ticket.target)) {
            showJournalUnavailable();
            return;
        }
        HashMap<String, String> headers = sessionManager.getHeader();
        // The Idempotency-Key goes into a copy, so headers keeps the plain session headers that
        // currentMutation later compares with the live session. A resend of the same ticket reuses
        // the same uuid as key.
        HashMap<String, String> headersWithIdempotency = new HashMap<>(headers);
        headersWithIdempotency.put("Idempotency-Key", ticket.uuid);
        HashMap<String, String> body = new HashMap<>();
        body.put(CONST.Params.request_id, requestId);
        body.put(CONST.Params.status, targetStatus);
        // expected_version carries the detail version the ticket was opened with, for example "7",
        // so the change is tied to the version this screen read.
        body.put("expected_version", Long.toString(ticket.expectedVersion));
        final Call<UpdateRequestPojo> call;
        try {
            // Building the call can throw before anything is sent. The ticket is then abandoned
            // and the screen asks for verification.
            call = mutationApiInterface.setUpdateRequest(headersWithIdempotency, body);
        } catch (RuntimeException invalidMutation) {
            mutationJournal.abandon(ticket);
            missionActions.requireVerification();
            showMutationVerification("Invio non avviato. L’operazione resta conservata: verifica lo stato prima di riprovare.");
            return;
        }
        // pendingTicket and mutationCall are set before showMutationBusy and before enqueue.
        // showMutationBusy cancels the detail and reconciliation calls, so their replies no longer
        // match and are dropped.
        pendingTicket = ticket;
        mutationCall = call;
        showMutationBusy();
        call.enqueue(new Callback<UpdateRequestPojo>() {
            @Override
            public void onResponse(Call<UpdateRequestPojo> call, Response<UpdateRequestPojo> response) {
                // The outcome is written to the journal before the staleness check. A reply that
                // arrives after a logout, or for a replaced call, is still recorded.
                recordMutationOutcome(ticket, response.code());
                if (!currentMutation(call, headers)) return;
                mutationCall = null;
                pendingTicket = null;
                // Every current reply, even a success, asks for verification. Success only
                // triggers a detail reload, and the buttons come back from that load. A 422 and
                // other codes show a message instead.
                missionActions.requireVerification();
                if (response.code() == 401) {
                    sessionManager.invalidateIfCurrent(ActivityTaskDetail.this, headers);
                } else if (response.isSuccessful() && response.body() != null && response.body().getStatus()) {
                    retryMissionDetail();
                } else {
                    showMutationVerification(response.code() == 422
                            ? "Azione non disponibile sul server. Aggiorna la missione per verificarne lo stato."
                            : "Aggiornamento non confermato. Verifica l’esito prima di una nuova azione.");
                }
            }

            @Override
            public void onFailure(Call<UpdateRequestPojo> call, Throwable t) {
                // Status 0 records a transport failure. The outcome is unknown, so nothing is
                // retried automatically.
                recordMutationOutcome(ticket, 0);
                if (!currentMutation(call, headers)) return;
                mutationCall = null;
                pendingTicket = null;
                missionActions.requireVerification();
                showMutationVerification("Connessione interrotta: l’esito non è noto. Verifica la missione; nessuna richiesta è stata reinviata.");
            }
        });
    }

    private boolean assignmentReleaseAvailable() {
        // Release needs the runtime capability check, the business lifecycle, a state that allows
        // rejecting, the same session that loaded the detail, an actionable detail and no pending
        // journal entry. If any one fails, the reject button is hidden.
        if (!DriverRuntimeCapabilities.canRelease(
                true, assignmentReleaseAllowed,
                missionActions.status(), missionShipmentVersion)
                || !lifecycleB2B || !missionActions.canReject()
                || missionDetailIdentity == null || !missionDetailIdentity.same(mutationIdentity())
                || !missionDetailLoadGuard.canActOn(request_id) || hasPendingMutation()) {
            return false;
        }
        return true;
    }

    private boolean canReleaseAssignment() {
        // Adds a freshness window on the elapsed-realtime clock: a detail read at 100000 ms allows
        // release up to 130000 ms. The first comparison rejects a read time later than now.
        long now = SystemClock.elapsedRealtime();
        return assignmentReleaseAvailable()
                && now >= missionDetailReadAt
                && now - missionDetailReadAt <= 30_000L;
    }

    private void requestReleaseConfirmation() {
        // Only a resumed, non-finishing screen may ask for confirmation. A paused screen leaves
        // the request untouched.
        if (!assignmentReleaseAvailable() || isFinishing() || isDestroyed()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        // Registers a confirmation generation first. If the detail is fresh, the dialog opens now.
        // Otherwise a detail reload runs, and its success path shows the dialog for the generation
        // captured in jsonRequestDetail.
        long generation = releaseConfirmation.request(mutationIdentity(), request_id);
        // 0 means no generation was issued, so no dialog and no reload follow.
        if (generation == 0L) return;
        if (canReleaseAssignment()) {
            showReleaseConfirmation(generation);
        } else {
            retryMissionDetail();
        }
    }

    private void showReleaseConfirmation(long generation) {
        // A confirmation can only open while the screen is resumed. When it is paused or
        // finishing, that generation is cancelled instead.
        if (isFinishing() || isDestroyed()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            releaseConfirmation.cancel(generation);
            return;
        }
        // ready re-checks the generation against the current session, request, status, version,
        // availability and freshness. On a mismatch the dialog is not shown.
        if (!releaseConfirmation.ready(
                generation, mutationIdentity(), request_id, missionActions.status(),
                missionShipmentVersion, assignmentReleaseAvailable(), canReleaseAssignment())) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Rifiutare questa missione?")
                .setMessage("La richiesta sarà inviata al server. L’esito va confermato.")
                .setNegativeButton("Torna alla missione", null)
                .setPositiveButton("Rifiuta", (d, which) -> {
                    // confirm repeats the same checks at the moment of the tap. SEND releases,
                    // REFRESH restarts the confirmation cycle, and any other decision does
                    // nothing.
                    DriverReleaseConfirmation.Decision decision = releaseConfirmation.confirm(
                            generation, mutationIdentity(), request_id, missionActions.status(),
                            missionShipmentVersion, assignmentReleaseAvailable(), canReleaseAssignment());
                    if (decision == DriverReleaseConfirmation.Decision.SEND) {
                        releaseAssignment(request_id);
                    } else if (decision == DriverReleaseConfirmation.Decision.REFRESH) {
                        requestReleaseConfirmation();
                    }
                }).create();
        // The dismiss listener clears releaseDialog only when it still points at this dialog, so
        // dismissing an old dialog cannot forget a newer one.
        releaseDialog = dialog;
        dialog.setOnDismissListener(d -> {
            releaseConfirmation.cancel(generation);
            if (releaseDialog == dialog) releaseDialog = null;
        });
        dialog.show();
    }

    /**
     * Cancels every pending generation and closes an open dialog. It runs on pause, on destroy, on
     * load errors, on a 401 and when a mutation starts.
     */
    private void cancelReleaseConfirmation() {
        releaseConfirmation.cancel();
        if (releaseDialog != null) {
            releaseDialog.dismiss();
            releaseDialog = null;
        }
    }

    private boolean releaseInFlight() {
        // Lets back, the tabs and the avatar keep working while the mutation in flight is a
        // release.
        return pendingTicket != null
                && pendingTicket.kind == DriverMutationJournal.Kind.RELEASE_ASSIGNMENT;
    }

    private DriverMutationJournal.Pending pendingRelease() {
        // Returns the journal's pending operation for this request only when it is a release.
        // Without a session it returns null, and a throwing journal propagates to the caller.
        DriverMutationJournal.Session session = mutationIdentity();
        if (session == null) return null;
        DriverMutationJournal.Pending pending = mutationJournal.pending(session, request_id);
        return pending == null || pending.kind != DriverMutationJournal.Kind.RELEASE_ASSIGNMENT
                ? null : pending;
    }

    private void releaseAssignment(String requestId) {
        // Sends the release only for the current request with a fresh detail. A stale detail gets
        // a toast and then either a new confirmation or a detail reload, never a send.
        if (!request_id.equals(requestId)) return;
        if (!canReleaseAssignment()) {
            Toast.makeText(this, "La missione deve essere verificata di nuovo. Nessuna rinuncia inviata.", Toast.LENGTH_LONG).show();
            if (assignmentReleaseAvailable()) requestReleaseConfirmation();
            else retryMissionDetail();
            return;
        }
        if (!missionActions.beginReject()) return;
        DriverMutationJournal.Ticket ticket;
        try {
            // Failures here work as in jsonStatusUpdate: a throwing journal shows the registry
            // message, and a null ticket leads to verification and a reload.
            ticket = mutationJournal.beginRelease(
                    mutationIdentity(), requestId, missionActions.status(),
                    missionShipmentVersion, System.currentTimeMillis());
        } catch (RuntimeException registryUnavailable) {
            showJournalUnavailable();
            return;
        }
        if (ticket == null) {
            missionActions.requireVerification();
            retryMissionDetail();
            return;
        }
        sendAssignmentRelease(ticket);
    }

    private void sendAssignmentRelease(DriverMutationJournal.Ticket ticket) {
        // Tracking must stop before the release is sent. If DriverTrackingRuntime refuses, or the
        // ticket does not match, the ticket is abandoned and nothing is sent.
        if (ticket == null || ticket.kind != DriverMutationJournal.Kind.RELEASE_ASSIGNMENT
                || !request_id.equals(ticket.request)
                || !DriverTrackingRuntime.stopForAssignmentRelease(this)) {
            mutationJournal.abandon(ticket);
            showJournalUnavailable();
            return;
        }
        // The session is captured now, so the receipt is reconciled against the session that sent
        // the request even if the identity changes later.
        DriverMutationJournal.Session session = mutationIdentity();
        HashMap<String, String> headers = sessionManager.getHeader();
        HashMap<String, String> requestHeaders = new HashMap<>(headers);
        requestHeaders.put("Idempotency-Key", ticket.uuid);
        HashMap<String, String> body = new HashMap<>();
        body.put(CONST.Params.request_id, ticket.request);
        body.put("expected_version", Long.toString(ticket.expectedVersion));
        final Call<DriverAssignmentReleaseReceipt> call;
        try {
            call = mutationApiInterface.releaseAssignment(requestHeaders, body);
        } catch (RuntimeException invalidRequest) {
            mutationJournal.abandon(ticket);
            showJournalUnavailable();
            return;
        }
        pendingTicket = ticket;
        mutationCall = call;
        // Clearing the probe uuid means a later 404 on this release's receipt starts from a clean
        // state.
        releaseOwnedProbeUuid = null;
        showMutationBusy();
        call.enqueue(new Callback<DriverAssignmentReleaseReceipt>() {
            @Override
            public void onResponse(Call<DriverAssignmentReleaseReceipt> call,
                                   Response<DriverAssignmentReleaseReceipt> response) {
                recordMutationOutcome(ticket, response.code());
                if (!currentMutation(call, headers)) return;
                mutationCall = null;
                pendingTicket = null;
                missionActions.requireVerification();
                if (response.code() == 401) {
                    sessionManager.invalidateIfCurrent(ActivityTaskDetail.this, headers);
                } else if (response.code() != 200
                        || !settleReleaseReceipt(session, ticket.uuid, response.body())) {
                    showMutationVerification(
                            "Rinuncia non confermata. Verifica la ricevuta prima di "
                                    + "una nuova azione.");
                }
            }

            @Override
            public void onFailure(Call<DriverAssignmentReleaseReceipt> call, Throwable t) {
                recordMutationOutcome(ticket, 0);
                if (!currentMutation(call, headers)) return;
                mutationCall = null;
                pendingTicket = null;
                missionActions.requireVerification();
                showMutationVerification(
                        "Esito della rinuncia sconosciuto. Nessun reinvio automatico; "
                                + "puoi tornare alle missioni.");
            }
        });
    }

    private boolean settleReleaseReceipt(DriverMutationJournal.Session session, String uuid,
                                         DriverAssignmentReleaseReceipt receipt) {
        // Passes both the sending session and the current one to the journal. Any state other than
        // RELEASED returns false. A throwing journal shows the registry message and also returns
        // false.
        try {
            DriverMutationJournal.Reading reading = mutationJournal.reconcileReleaseReceipt(
                    session, mutationIdentity(), request_id, uuid, receipt,
                    System.currentTimeMillis());
            if (reading.state != DriverMutationJournal.State.RELEASED) return false;
            pendingReading = null;
            releaseOwnedProbeUuid = null;
            Toast.makeText(this, "Assegnazione rilasciata alla regia", Toast.LENGTH_LONG).show();
            openLuceTab(R.id.action_home);
            return true;
        } catch (RuntimeException registryUnavailable) {
            showJournalUnavailable();
            return false;
        }
    }

    private void readReleaseReceipt(DriverMutationJournal.Pending pending) {
        // Looks up the receipt of a release whose outcome is unknown, without resending the
        // release. It does nothing while any mutation or reconciliation call is running.
        if (mutationCall != null || reconciliationCall != null || pending == null) return;
        HashMap<String, String> headers = sessionManager.getHeader();
        DriverMutationJournal.Session session = mutationIdentity();
        // Taking a new generation makes every earlier reconciliation reply stale.
        long generation = ++reconciliationGeneration;
        releaseOwnedProbeUuid = null;
        pendingReading = null;
        missionActions.requireVerification();
        showMutationVerification("Verifica della ricevuta di rinuncia… Nessun reinvio automatico.");
        btmStatusUpdateTxt.setEnabled(false);
        // no-store asks caches not to answer this lookup with a stored response.
        HashMap<String, String> noStoreHeaders = new HashMap<>(headers);
        noStoreHeaders.put("Cache-Control", "no-store");
        reconciliationCall = apiInterface.getAssignmentReleaseReceipt(
                noStoreHeaders, pending.uuid, request_id);
        ((Call<DriverAssignmentReleaseReceipt>) reconciliationCall).enqueue(new Callback<DriverAssignmentReleaseReceipt>() {
            @Override
            public void onResponse(Call<DriverAssignmentReleaseReceipt> call,
                                   Response<DriverAssignmentReleaseReceipt> response) {
                if (!currentReconciliation(call, headers, generation)) return;
                reconciliationCall = null;
                if (response.code() == 401) {
                    sessionManager.invalidateIfCurrent(ActivityTaskDetail.this, headers);
                } else if (response.code() == 200
                        && settleReleaseReceipt(session, pending.uuid, response.body())) {
                    return;
                } else if (response.code() == 404) {
                    releaseOwnedProbeUuid = pending.uuid;
                    retryMissionDetail();
                } else {
                    showMutationVerification(
                            "Ricevuta non disponibile o non coerente. Operazione "
                                    + "conservata; puoi tornare alle missioni.");
                }
            }

            @Override
            public void onFailure(Call<DriverAssignmentReleaseReceipt> call, Throwable t) {
                if (!currentReconciliation(call, headers, generation)) return;
                reconciliationCall = null;
                showMutationVerification(
                        "Esito della rinuncia ancora sconosciuto. Operazione conservata; "
                                + "nessun reinvio.");
            }
        });
    }

    private boolean currentMissionSession(HashMap<String, String> headers) {
        // Compares the header map captured at call time with the current one. A logout, or a
        // switch to another session, makes every reply from the old session stale.
        return !isFinishing() && !isDestroyed() && sessionManager.isLoggedIn()
                && headers.equals(sessionManager.getHeader());
    }

    private boolean currentMutation(Call<?> call, HashMap<String, String> headers) {
        return call == mutationCall && currentMissionSession(headers);
    }

    private DriverMutationJournal.Session mutationIdentity() {
        // Builds the journal session from a fixed API base and the authId and authToken headers.
        // It returns null when logged out or when construction throws, and callers treat null as
        // having no identity.
        if (!sessionManager.isLoggedIn()) return null;
        HashMap<String, String> headers = sessionManager.getHeader();
        try {
            return new DriverMutationJournal.Session("https://api.provider.example/api/providerApi/",
                    headers.get("authId"), headers.get("authToken"));
        } catch (RuntimeException missingIdentity) {
            return null;
        }
    }

    // Without a session or a readable journal, treat the mission as having a pending operation.
    private boolean hasPendingMutation() {
        try {
            return mutationIdentity() == null
                    || mutationJournal.pending(mutationIdentity(), request_id) != null;
        } catch (RuntimeException registryUnavailable) {
            return true;
        }
    }

    private void showJournalUnavailable() {
        // Used for every journal failure: the action is put into verification, and the message
        // says nothing new was sent.
        missionActions.requireVerification();
        showMutationVerification("Registro operazioni non disponibile. Nessuna nuova operazione è stata inviata: verifica lo stato o contatta l’assistenza.");
    }

    private void recordMutationOutcome(DriverMutationJournal.Ticket ticket, int status) {
        // If the journal cannot record the outcome, the ticket is handed to abandon instead.
        try {
            mutationJournal.outcome(ticket, mutationIdentity(), status);
        } catch (RuntimeException registryUnavailable) {
            mutationJournal.abandon(ticket);
        }
    }

    private void retryPendingMutation(DriverMutationJournal.Reading reading) {
        // Resends a journaled operation after the user confirms. The reading must be the same
        // object still stored in pendingReading, so a dialog opened for an older reading does
        // nothing.
        if (mutationCall != null || reconciliationCall != null || isFinishing() || isDestroyed()
                || pendingReading != reading || !missionDetailLoadGuard.canActOn(request_id)) return;
        DriverMutationJournal.Ticket ticket;
        try {
            ticket = mutationJournal.retry(mutationIdentity(), request_id, reading, System.currentTimeMillis(), true);
        } catch (RuntimeException registryUnavailable) {
            showJournalUnavailable();
            return;
        }
        // A null ticket means the journal will not allow the same operation again. The stale
        // reading is dropped and the detail reloaded.
        if (ticket == null) {
            pendingReading = null;
            retryMissionDetail();
        } else if (ticket.kind == DriverMutationJournal.Kind.RELEASE_ASSIGNMENT) {
            // A release is resent only if the latest detail still allows release. Otherwise the
            // ticket is abandoned and nothing goes out.
            if (assignmentReleaseAllowed) {
                sendAssignmentRelease(ticket);
            } else {
                mutationJournal.abandon(ticket);
                showJournalUnavailable();
            }
        } else {
            // A status change is resent with the ticket's own target, and its uuid becomes the
            // same idempotency key as before.
            sendMissionMutation(request_id, ticket.target, ticket);
        }
    }

    private boolean currentReconciliation(Call<?> call, HashMap<String, String> headers, long generation) {
        // A reconciliation reply is current only for the same call and generation, with no
        // mutation on the wire, and in the same session.
        return reconciliationCall == call && generation == reconciliationGeneration
                && mutationCall == null && currentMissionSession(headers);
    }

    private void reconcilePendingMutation(HashMap<String, String> headers,
                                          DriverMutationEvidence.Snapshot detail) {
        // Runs after a detail load. With fresh detail it reconciles at once. Without detail (after
        // a 404) it reads the release receipt for a pending release, and otherwise the current
        // booking and then the history.
        if (!currentMissionSession(headers)) return;
        // Any older RETRY reading is dropped before reconciling, so a retry dialog can only come
        // from this round.
        pendingReading = null;
        DriverMutationJournal.Pending pending;
        try {
            pending = mutationJournal.pending(mutationIdentity(), request_id);
        } catch (RuntimeException registryUnavailable) {
            showJournalUnavailable();
            return;
        }
        if (pending == null) return;

        missionActions.requireVerification();
        if (detail != null) {
            finishReconciliation(detail, true);
            return;
        }
        try {
            DriverMutationJournal.Pending pendingRelease = pendingRelease();
            if (pendingRelease != null) {
                // This release was already probed and its receipt was missing, so asking again
                // would loop. The outcome is reported as unknown instead.
                if (pendingRelease.uuid.equals(releaseOwnedProbeUuid)) {
                    releaseOwnedProbeUuid = null;
                    showMutationVerification(
                            "Ricevuta assente e dettaglio non accessibile: esito "
                                    + "sconosciuto. Puoi tornare alle missioni.");
                } else {
                    readReleaseReceipt(pendingRelease);
                }
                return;
            }
        } catch (RuntimeException registryUnavailable) {
            showJournalUnavailable();
            return;
        }
        showMutationVerification("Verifica dell’operazione in sospeso… Nessun reinvio automatico.");
        btmStatusUpdateTxt.setEnabled(false);
        // A running reconciliation is replaced: it is cancelled here, and the generation bump
        // below makes its late replies stale.
        if (reconciliationCall != null) reconciliationCall.cancel();
        long generation = ++reconciliationGeneration;
        reconciliationCall = apiInterface.getCurrentBooking(headers);
        ((Call<RequestDetailPojo>) reconciliationCall).enqueue(new Callback<RequestDetailPojo>() {
            @Override
            public void onResponse(Call<RequestDetailPojo> call, Response<RequestDetailPojo> response) {
                if (!currentReconciliation(call, headers, generation)) return;
                if (response.code() == 401) {
                    reconciliationCall = null;
                    sessionManager.invalidateIfCurrent(ActivityTaskDetail.this, headers);
                    return;
                }
                // A snapshot is built only from a successful reply that describes this request.
                // Otherwise the history is consulted with the same generation.
                DriverMutationEvidence.Snapshot evidence = response.isSuccessful()
                        ? DriverMutationEvidence.currentSnapshot(response.body(), request_id) : null;
                if (evidence != null) {
                    finishReconciliation(evidence);
                    return;
                }
                readPendingHistory(headers, generation);
            }

            @Override
            public void onFailure(Call<RequestDetailPojo> call, Throwable t) {
                if (currentReconciliation(call, headers, generation)) {
                    finishReconciliation(null);
                }
            }
        });
    }

    private void readPendingHistory(HashMap<String, String> headers, long generation) {
        // Second fallback step: the order history. A non-success reply reconciles with no
        // evidence, and a 401 ends the session instead.
        reconciliationCall = apiInterface.getOrderHistory(headers);
        ((Call<HistoryResponse>) reconciliationCall).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                if (!currentReconciliation(call, headers, generation)) return;
                if (response.code() == 401) {
                    reconciliationCall = null;
                    sessionManager.invalidateIfCurrent(ActivityTaskDetail.this, headers);
                    return;
                }
                finishReconciliation(response.isSuccessful()
                        ? DriverMutationEvidence.historySnapshot(response.body(), request_id)
                        : null);
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                if (currentReconciliation(call, headers, generation)) finishReconciliation(null);
            }
        });
    }

    private void finishReconciliation(DriverMutationEvidence.Snapshot detail) {
        finishReconciliation(detail, false);
    }

    private void finishReconciliation(DriverMutationEvidence.Snapshot detail,
                                      boolean detailBelongsToThisSession) {
        reconciliationCall = null;
        try {
            // For example, after a ticket opened at version 7 in status "3", a detail still at 7
            // and "3" matches. A detail at version 8 goes down the plain reconcile path.
            boolean authenticatedDetailMatchesPending = detailBelongsToThisSession
                    && detail != null
                    && missionDetailLoadGuard.canActOn(request_id)
                    && detail.version == missionShipmentVersion
                    && detail.status.equals(missionActions.status());
            DriverMutationJournal.Pending pendingRelease = pendingRelease();
            if (pendingRelease != null) {
                // A pending release uses its own reconcile call, which is told whether its receipt
                // was already probed. The probe mark is then cleared.
                pendingReading = mutationJournal.reconcileReleaseOwnedDetail(
                        mutationIdentity(), request_id,
                        authenticatedDetailMatchesPending ? request_id : null,
                        authenticatedDetailMatchesPending ? detail.status : null,
                        authenticatedDetailMatchesPending ? detail.version : 0L,
                        System.currentTimeMillis(),
                        pendingRelease.uuid.equals(releaseOwnedProbeUuid));
                releaseOwnedProbeUuid = null;
            } else if (authenticatedDetailMatchesPending) {
                pendingReading = mutationJournal.reconcileOwnedDetail(mutationIdentity(), request_id,
                        request_id, detail.status, detail.version, System.currentTimeMillis());
            } else {
                pendingReading = mutationJournal.reconcile(mutationIdentity(), request_id,
                        detail == null ? null : request_id, detail == null ? null : detail.status,
                        detail == null ? 0L : detail.version, System.currentTimeMillis());
            }
            // SUPERSEDED, OBSERVED and NONE end in a reload. RETRY keeps the reading for the retry
            // dialog only if the detail still matches. Any other state keeps the operation blocked
            // or unknown.
            if (pendingReading.state == DriverMutationJournal.State.SUPERSEDED) {
                supersededMutationNotice = true;
                pendingReading = null;
                retryMissionDetail();
            } else if (pendingReading.state == DriverMutationJournal.State.OBSERVED
                    || pendingReading.state == DriverMutationJournal.State.NONE) {
                pendingReading = null;
                if (missionDetailLoadGuard.canActOn(request_id)) {
                    retryMissionDetail();
                } else {
                    showMutationVerification("Stato verificato nello storico; dettaglio non disponibile. Torna alle missioni o aggiorna i dati.");
                }
            } else if (pendingReading.state == DriverMutationJournal.State.RETRY) {
                if (missionDetailLoadGuard.canActOn(request_id) && detail != null
                        && detail.version == missionShipmentVersion
                        && detail.status.equals(missionActions.status())) {
                    showMutationVerification("Il server mostra ancora la fase precedente. Puoi verificare un nuovo tentativo della stessa operazione.");
                    // The label changes, and since pendingReading stays in RETRY, the next click
                    // opens the retry dialog.
                    btmStatusUpdateTxt.setText("Rivedi e riprova operazione");
                } else {
                    pendingReading = null;
                    showMutationVerification("Dettaglio aggiornato non disponibile. Operazione conservata; nessun reinvio consentito.");
                }
            } else {
                showMutationVerification(pendingReading.state == DriverMutationJournal.State.BLOCKED
                        ? "Operazione sospesa: serve una verifica dello stato o l’assistenza. La chiave originale è conservata."
                        : "Esito ancora sconosciuto. La missione può non comparire nelle liste: questo non dimostra che l’azione sia fallita.");
            }
        } catch (RuntimeException registryUnavailable) {
            showJournalUnavailable();
        }
    }

    private void showMutationBusy() {
        // Runs just before a mutation is enqueued. It closes any release dialog, cancels the
        // detail and reconciliation calls, raises the generation so their late replies are
        // ignored, and disables both buttons.
        cancelReleaseConfirmation();
        supersededMutationNotice = false;
        if (detailCall != null) detailCall.cancel();
        if (reconciliationCall != null) reconciliationCall.cancel();
        reconciliationCall = null;
        reconciliationGeneration++;
        pendingReading = null;
        pBar.setVisibility(View.VISIBLE);
        btmStatusUpdateTxt.setEnabled(false);
        btm_reject_txt.setEnabled(false);
        findViewById(R.id.luce_mutation_message).setVisibility(View.GONE);
    }

    private void showMutationVerification(String message) {
        // Turns the main button into a verification action, and hides the reject button. Its next
        // click reloads the detail because the callers mark the state as needing verification.
        pBar.setVisibility(View.GONE);
        TextView notice = findViewById(R.id.luce_mutation_message);
        notice.setText(message);
        notice.setVisibility(View.VISIBLE);
        btmCompleteCard.setVisibility(View.VISIBLE);
        btmStatusUpdateTxt.setText("Verifica esito");
        btmStatusUpdateTxt.setEnabled(true);
        btm_reject_txt.setVisibility(View.GONE);
    }

    public void buttonClicked(String buttonLabel) {
        // Checks run in a fixed order: busy, RETRY reading, pending journal entry, verification,
        // readiness, completed, the status "5" confirmation step, and then the next status.
        if (mutationCall != null || reconciliationCall != null) return;
        if (pendingReading != null && pendingReading.state == DriverMutationJournal.State.RETRY) {
            DriverMutationJournal.Reading reading = pendingReading;
            new AlertDialog.Builder(this)
                    .setTitle("Riprovare l’aggiornamento?")
                    .setMessage("Il server mostra ancora la fase precedente. Verrà reinviata soltanto la stessa operazione, con la stessa chiave di sicurezza.")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Riprova operazione", (dialog, which) -> retryPendingMutation(reading))
                    .show();
            return;
        }
        if (hasPendingMutation()) {
            missionActions.requireVerification();
            retryMissionDetail();
            return;
        }
        if (missionActions.verificationRequired()) {
            retryMissionDetail();
            return;
        }
        if (!ensureCurrentMissionReady()) return;

        // Completed missions and status "10" only go back to the mission list.
        if (missionActions.completed() || "10".equals(missionActions.status())) {
            openLuceTab(R.id.action_home);
            return;
        }
        // Status "5" takes two taps. The first switches to the confirmation step and re-renders,
        // and the second reaches the update below.
        if ("5".equals(missionActions.status()) && !missionActions.confirmingDelivery()) {
            if (missionActions.showDeliveryConfirmation()) renderLuceMission();
            return;
        }
        String nextStatus = missionActions.nextStatus(isPaid == 1, businessNoCollection, cashOnDelivery);
        // nextStatus depends on payment: paid, business with no collection, or cash on delivery. A
        // null result means there is no action to send.
        if (nextStatus == null) return;

        // From status "6" an explicit dialog must be confirmed before the change is sent.
        if ("6".equals(missionActions.status())) {
            new AlertDialog.Builder(this)
                    .setTitle("Confermare l’incasso?")
                    .setMessage("Conferma solo dopo aver ricevuto il pagamento richiesto.")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Conferma e chiudi", (dialog, which) -> jsonStatusUpdate(request_id, nextStatus))
                    .show();
        } else {
            jsonStatusUpdate(request_id, nextStatus);
        }
    }

    private String valueOrDefault(Object value, String fallback) {
        // Examples: null gives the fallback, " 42 " gives "42", and both " NULL " and an empty
        // string give the fallback.
        if (value == null) return fallback;
        String resolved = String.valueOf(value).trim();
        return resolved.isEmpty() || "null".equalsIgnoreCase(resolved) ? fallback : resolved;
    }

    private String safeText(String value) {
        return valueOrDefault(value, "");
    }

    private String firstNonEmpty(String... values) {
        // Returns the first value that is non-empty after safeText. For example (null, " ", "x")
        // gives "x", and when every value is empty the result is "".
        if (values != null) {
            for (String candidate : values) {
                String value = safeText(candidate);
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    private String formatMissionSchedule(String scheduledAt, String scheduledTime) {
        // Blank and "null" parts are turned into empty strings before LuceMissionPresentation
        // formats the schedule.
        return LuceMissionPresentation.formattedSchedule(
                safeText(scheduledAt), safeText(scheduledTime)
        );
    }

    private String formatCompensation(Double amount) {
        // A null amount is passed through to LuceBackendValues together with the session currency.
        return LuceBackendValues.amount(sessionManager.getCurrency(), amount);
    }

    private String buildOperationalNotes(String pickupInstruction, String dropInstruction,
                                         String genericInstruction) {
        ArrayList<String> lines = new ArrayList<>();
        String pickup = safeText(pickupInstruction);
        String drop = safeText(dropInstruction);
        String generic = safeText(genericInstruction);
        if (!pickup.isEmpty()) lines.add("Ritiro: " + pickup);
        if (!drop.isEmpty()) lines.add("Consegna: " + drop);
        if (!generic.isEmpty() && !generic.equalsIgnoreCase(pickup) && !generic.equalsIgnoreCase(drop)) {
            lines.add("Note: " + generic);
        }
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            if (output.length() > 0) output.append('\n');
            output.append(line);
        }
        return output.toString();
    }

    private int parseStatus(String value) {
        // Unknown input counts as status 2: null gives "2", so 2, and "abc" throws and also gives
        // 2.
        try {
            return Integer.parseInt(valueOrDefault(value, "2"));
        } catch (NumberFormatException invalid) {
            return 2;
        }
    }

    private void clearCustomerOrderReference() {
        // The view binding may be null here, so the guard keeps early calls from failing.
        if (customerOrderReferenceView == null) return;
        customerOrderReferenceView.setText("");
        customerOrderReferenceView.setVisibility(View.GONE);
    }

    private void renderCustomerOrderReference(RequestDetailPojo response) {
        clearCustomerOrderReference();
        String reference = response == null ? null : response.getCustomerOrderReference();
        // A null reference leaves the view hidden, as clearCustomerOrderReference set it.
        if (reference == null) return;
        customerOrderReferenceView.setText(getString(
                R.string.luce_customer_order_reference, reference));
        customerOrderReferenceView.setVisibility(View.VISIBLE);
    }

    private void showMissionLoading() {
        // Resets the screen to the skeleton: no error flag, a spinner, hidden headers and an empty
        // stop text, with all actions hidden and disabled.
        clearCustomerOrderReference();
        missionDetailError = false;
        pBar.setVisibility(View.VISIBLE);
        findViewById(R.id.luce_completion_header).setVisibility(View.GONE);
        findViewById(R.id.luce_confirmation_header).setVisibility(View.GONE);
        findViewById(R.id.luce_mutation_message).setVisibility(View.GONE);
        btmOrderIdTxt.setText("Caricamento…");
        btmPickupHotelTxt.setText("");
        btmPickupLocationTxt.setText("");
        btmDeliveryHotelTxt.setText("");
        btmDeliveryLocationTxt.setText("");
        showMissionBody(false);
        hideMissionActions();
    }

    private void showMissionBody(boolean visible) {
        // The skeleton is visible exactly when the body views are hidden, and the reverse.
        findViewById(R.id.luce_detail_skeleton)
                .setVisibility(visible ? View.GONE : View.VISIBLE);
        int visibility = visible ? View.VISIBLE : View.GONE;
        int[] transientViews = {
                R.id.luce_mission_card, R.id.luce_mission_facts,
                R.id.luce_office_title, R.id.tv_schedule, R.id.drop_relative,
                R.id.luce_stops_divider
        };
        for (int id : transientViews) findViewById(id).setVisibility(visibility);
        btmOrderIdTxt.setVisibility(visibility);
    }

    private void showMissionError(long generation, String requestId, String message) {
        // The guard is marked invalid first. Only the load that is still current may then show the
        // error, so a late failure of an older load changes nothing. Any bulk run stops here.
        missionDetailLoadGuard.markInvalid(generation, requestId);
        if (!missionDetailLoadGuard.isCurrent(generation, requestId) || isFinishing() || isDestroyed()) return;
        clearCustomerOrderReference();
        cancelReleaseConfirmation();
        stopBulk();
        missionDetailError = true;
        pBar.setVisibility(View.GONE);
        String detail = firstNonEmpty(message, "Impossibile caricare la missione");
        btmOrderIdTxt.setText("Missione non disponibile");
        btmPickupHotelTxt.setText(detail);
        btmPickupLocationTxt.setText("Puoi riprovare senza lasciare la schermata.");
        btmDeliveryHotelTxt.setText("");
        btmDeliveryLocationTxt.setText("");
        showMissionBody(true);
        ((TextView) findViewById(R.id.luce_pickup_eyebrow))
                .setText(R.string.luce_mission_unavailable);
        findViewById(R.id.drop_relative).setVisibility(View.GONE);
        findViewById(R.id.luce_stops_divider).setVisibility(View.GONE);
        findViewById(R.id.luce_mission_facts).setVisibility(View.GONE);
        findViewById(R.id.luce_mission_map).setVisibility(View.GONE);
        tv_navigate.setVisibility(View.GONE);
        hideMissionActions();
        btmStatusUpdateTxt.setText("Riprova");
        btmStatusUpdateTxt.setVisibility(View.VISIBLE);
        btmStatusUpdateTxt.setEnabled(true);
        btmCompleteCard.setVisibility(View.VISIBLE);
        Toast.makeText(this, detail, Toast.LENGTH_LONG).show();
    }

    private void retryMissionDetail() {
        // Skipped while a mutation or reconciliation is running, or while the screen is going
        // away. It reuses the current request id and status.
        if (mutationCall != null || reconciliationCall != null
                || isFinishing() || isDestroyed()) return;
        HashMap<String, String> data = new HashMap<>();
        data.put(CONST.Params.request_id, request_id);
        jsonRequestDetail(data, status);
    }

    private boolean ensureCurrentMissionReady() {
        // Ready means a valid, actionable detail and no mutation on the wire. The toast tells a
        // load error apart from a load still running.
        if (missionDetailLoadGuard.canActOn(request_id) && mutationCall == null) return true;
        CommonFunctions.shortToast(this, missionDetailError
                ? "Riprova a caricare la missione" : "Caricamento missione in corso");
        return false;
    }

    private void hideMissionActions() {
        btmAcceptRejectBtnLinear.setVisibility(View.GONE);
        btmCompleteCard.setVisibility(View.GONE);
        btm_reject_txt.setVisibility(View.GONE);
        setMissionSecondaryActionsEnabled(false);
    }

    private void setMissionSecondaryActionsEnabled(boolean enabled) {
        // Disabled controls are dimmed to 38% alpha as well as made unclickable.
        float alpha = enabled ? 1f : .38f;
        tv_navigate.setEnabled(enabled);
        tv_navigate.setAlpha(alpha);
        btmPickupCallImg.setEnabled(enabled);
        btmPickupCallImg.setAlpha(alpha);
        btmDeliveryCallImg.setEnabled(enabled);
        btmDeliveryCallImg.setAlpha(alpha);
        lv_attach.setEnabled(enabled);
        lv_attach.setAlpha(alpha);
    }

    private void openNavigation() {
        // Status 3 or lower navigates to the pickup, anything higher to the delivery, so "4" goes
        // to the delivery. Coordinates win over address text.
        int status = parseStatus(this.status);
        String origin = isValidLatLng(deliverBoyLatLng)
                ? deliverBoyLatLng.latitude + "," + deliverBoyLatLng.longitude : "";
        String destination;
        if (status <= 3) {
            destination = isValidLatLng(fromLatLng)
                    ? fromLatLng.latitude + "," + fromLatLng.longitude : pickupAddress;
        } else {
            destination = isValidLatLng(toLatLng)
                    ? toLatLng.latitude + "," + toLatLng.longitude : deliveryAddress;
        }
        if (safeText(destination).isEmpty()) {
            Toast.makeText(this, status <= 3
                    ? "Indirizzo di ritiro non disponibile" : "Indirizzo di consegna non disponibile",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds a directions URL. The origin is added only when the rider position is known, and
        // both values are URL-encoded.
        Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1"
                + (safeText(origin).isEmpty() ? "" : "&origin=" + Uri.encode(origin))
                + "&destination=" + Uri.encode(destination)
                + "&travelmode=driving");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Tries the maps app first, then any app that can open the URL, and shows a toast when
        // neither exists.
        intent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException noMaps) {
            intent.setPackage(null);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException noNavigation) {
                Toast.makeText(this, "Nessuna app di navigazione disponibile", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void resolveMissingCoordinates() {
        // Geocodes only with a map, when at least one stop lacks coordinates and every missing
        // stop has address text. When both stops are already valid, nothing runs.
        if (!mapCreated || (!isValidLatLng(fromLatLng) && pickupAddress.isEmpty())
                || (!isValidLatLng(toLatLng) && deliveryAddress.isEmpty()) || isValidLatLng(fromLatLng)
                && isValidLatLng(toLatLng)) return;
        final String pickup = pickupAddress;
        final String drop = deliveryAddress;
        // The address strings are copied before the hop to the background. Results are applied on
        // the main thread, and only when they are valid.
        backgroundExecutor.execute(() -> {
            LatLng nextFrom = isValidLatLng(fromLatLng) ? fromLatLng : geocodeAddress(pickup);
            LatLng nextTo = isValidLatLng(toLatLng) ? toLatLng : geocodeAddress(drop);
            runOnUiThread(() -> {
                if (isValidLatLng(nextFrom)) fromLatLng = nextFrom;
                if (isValidLatLng(nextTo)) toLatLng = nextTo;
                renderMissionMap();
            });
        });
    }

    private LatLng geocodeAddress(String address) {
        // Asks the platform Geocoder for one Italian-locale result and keeps it only inside the
        // mission box. Any exception, a missing geocoder or no result gives null.
        if (safeText(address).isEmpty()) return null;
        if (!Geocoder.isPresent()) return null;
        try {
            List<Address> results = new Geocoder(this, Locale.ITALY).getFromLocationName(address, 1);
            if (results != null && !results.isEmpty()) {
                Address result = results.get(0);
                return missionLatLngOrNull(result.getLatitude(), result.getLongitude());
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void onLiveMissionStatus(String observedRequestId, int status) {
        // Status 3 to 6 resumes the shift. The flag tells whether the previous live status was 0
        // to 2, and it is false on the first call because lastLiveStatus starts at -1.
        if (status >= 3 && status <= 6) {
            DriverTrackingRuntime.resumeShiftAutomatically(this, lastLiveStatus >= 0 && lastLiveStatus <= 2);
        }
        lastLiveStatus = status;
        loadRoutePreview(observedRequestId, status);
    }

    private void loadRoutePreview(String observedRequestId, int status) {
        // Requests a preview only for a positive id of up to 19 digits with no leading zero, for
        // status 2 to 6, once per request, and never while another preview call runs.
        if (observedRequestId == null || !observedRequestId.matches("[1-9][0-9]{0,18}")
                || status < 2 || status > 6 || observedRequestId.equals(routePreviewFor)
                || routeCall != null) return;
        if (routeApi == null) routeApi = DriverTrackingApi.create();
        routePreviewFor = observedRequestId;
        routeCall = routeApi.routePreview(sessionManager.getHeader(), observedRequestId);
        routeCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply for a replaced call is dropped, and one for a request no longer shown
                // ends after clearing routeCall.
                if (routeCall != call) return;
                routeCall = null;
                if (isFinishing() || isDestroyed()
                        || !observedRequestId.equals(request_id)) return;
                DriverRoutePreview preview = response.isSuccessful()
                        ? DriverRoutePreview.parse(response.body(), observedRequestId) : null;
                if (preview == null) {
                    // Rate limiting (429) and server errors clear routePreviewFor, so a later
                    // status can ask again. Other bad replies keep the request marked as done.
                    if (response.code() == 429 || response.code() >= 500) {
                        routePreviewFor = null;
                    }
                    showRouteSummary(null);
                    return;
                }
                routePreview = preview;
                showRouteSummary(preview);
                renderMissionMap();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (routeCall != call) return;
                routeCall = null;
                routePreviewFor = null;
                if (isFinishing() || isDestroyed()) return;
                showRouteSummary(null);
            }
        });
    }

    private void showRouteSummary(DriverRoutePreview preview) {
        // Nothing changes on a missing preview. The summary goes to the map overlay, or to the
        // fallback text when there is no map.
        if (preview == null) return;
        TextView target = findViewById(mapCreated
                ? R.id.luce_route_summary : R.id.luce_map_fallback);
        if (target != null) {
            target.setText(preview.summary());
            target.setVisibility(View.VISIBLE);
        }
    }

    private List<LatLng> routeLatLngs() {
        // Points are returned only for a preview that has a route and belongs to the current
        // request. Otherwise the list is empty.
        List<LatLng> points = new ArrayList<>();
        DriverRoutePreview preview = routePreview;
        if (preview == null || !preview.hasRoute()
                || routePreviewFor == null || !routePreviewFor.equals(request_id)) return points;
        for (double[] point : preview.points) {
            points.add(new LatLng(point[0], point[1]));
        }
        return points;
    }

    private void renderMissionMap() {
        // Clears the map, redraws the markers and the route, and then frames every valid point
        // that was drawn.
        if (mGoogleMap == null) return;
        mGoogleMap.clear();
        setPickupMarker();
        setDropMarker();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int count = 0;
        if (isValidLatLng(fromLatLng)) {
            bounds.include(fromLatLng);
            count++;
        }
        if (isValidLatLng(toLatLng)) {
            bounds.include(toLatLng);
            count++;
        }
        if (isValidLatLng(deliverBoyLatLng)) {
            setDeliveryBoyMarker(deliverBoyLatLng.latitude, deliverBoyLatLng.longitude);
            bounds.include(deliverBoyLatLng);
            count++;
        }
        List<LatLng> route = routeLatLngs();
        if (route.size() >= 2) {
            polyline = mGoogleMap.addPolyline(new PolylineOptions().addAll(route)
                    .width(12f).geodesic(false).color(ContextCompat.getColor(this,
                            R.color.luce_action)));
            for (LatLng point : route) bounds.include(point);
            // A route adds 2 to count, so even a single stop with a route is framed by bounds
            // instead of a fixed zoom.
            count += 2;
        }
        if (count > 1) {
            try {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 120));
            } catch (IllegalStateException ignored) {
                LatLng target = isValidLatLng(fromLatLng) ? fromLatLng : toLatLng;
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 13f));
            }
        } else if (count == 1) {
            // With a single point, the camera centres on it at zoom 14, trying pickup, then
            // delivery, then the rider.
            LatLng target = isValidLatLng(fromLatLng) ? fromLatLng
                    : isValidLatLng(toLatLng) ? toLatLng : deliverBoyLatLng;
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 14f));
        }
    }

    private void setPickupMarker() {
        if (!isValidLatLng(fromLatLng) || mGoogleMap == null) return;
        // The previous marker is removed before the new one is added, so this field always refers
        // to the latest marker.
        if (pickupMarker != null) pickupMarker.remove();
        pickupMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(fromLatLng).title("Ritiro").icon(LuceMapMarkers.pickup(this)));
    }

    private LatLng missionLatLngOrNull(double latitude, double longitude) {
        // Accepts only latitudes 35 to 48.5 and longitudes 5.5 to 19.5. (45.46, 9.19) passes, and
        // (51.5, -0.12) gives null because its latitude is above 48.5.
        LatLng point = latLngOrNull(latitude, longitude);
        if (point == null || point.latitude < 35 || point.latitude > 48.5
                || point.longitude < 5.5 || point.longitude > 19.5) return null;
        return point;
    }

    private LatLng latLngOrNull(double latitude, double longitude) {
        // Rejects out-of-range values and points within 0.0001 of (0, 0). (91, 10) and (0.00005,
        // 0.00003) both give null.
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                || (Math.abs(latitude) < 0.0001 && Math.abs(longitude) < 0.0001)) return null;
        return new LatLng(latitude, longitude);
    }

    private double parseCoordinate(String value) {
        // Null, empty and malformed strings all give 0.0, which latLngOrNull then rejects as a
        // near-zero pair.
        try { return Double.parseDouble(value); } catch (Exception invalid) { return 0.0; }
    }

    private boolean isValidLatLng(LatLng point) {
        // Applies the same rules as latLngOrNull to a point that already exists, and also rejects
        // null.
        return point != null && Math.abs(point.latitude) <= 90 && Math.abs(point.longitude) <= 180
                && !(Math.abs(point.latitude) < 0.0001 && Math.abs(point.longitude) < 0.0001);
    }

    /*Set Status*/
    private void setStatusView() {
        // Draws the direction request for each raw status. "2" draws rider to pickup and pickup to
        // delivery, "3" rider to pickup, and "4" and "5" rider to delivery. Each case first needs
        // its points to be valid, and it rotates the bike marker by the bearing between those
        // points.
        if (status == null) {
            mGoogleMap.clear();
            return;
        }
        switch (status) {
            case "2":
                if (!isValidLatLng(deliverBoyLatLng)||!isValidLatLng(fromLatLng)||!isValidLatLng(toLatLng)) break;
                mGoogleMap.clear();
                setPickupMarker();
                setDropMarker();


                float bearing = (float) Global.bearingBetweenLocations(toLatLng, fromLatLng);
                global.directionJson(this, deliverBoyLatLng, fromLatLng, mGoogleMap, false);
                // Only the pickup-to-delivery leg passes true for drawing the polyline. The rider
                // leg passes false.
                global.directionJson(this, fromLatLng, toLatLng, mGoogleMap, true);

                if (bikeMarker != null){
                    bikeMarker.setRotation(bearing);
                }
                break;
            case "3":
                if (!isValidLatLng(deliverBoyLatLng)||!isValidLatLng(fromLatLng)) break;
                mGoogleMap.clear();
                float bearingToPickup = (float) Global.bearingBetweenLocations(deliverBoyLatLng, fromLatLng);
                global.directionJson(this, deliverBoyLatLng, fromLatLng, mGoogleMap, false);

                if (bikeMarker != null)
                    bikeMarker.setRotation(bearingToPickup);
                setPickupMarker();
                setDropMarker();
                break;
            case "4":
                if (!isValidLatLng(deliverBoyLatLng)||!isValidLatLng(toLatLng)) break;
                mGoogleMap.clear();
                global.directionJson(this, deliverBoyLatLng, toLatLng, mGoogleMap, false);
                // bearing for delivery boy icon toward drop address
                float bearingToDrop = (float) Global.bearingBetweenLocations(deliverBoyLatLng, toLatLng);
                if (bikeMarker != null)
                    bikeMarker.setRotation(bearingToDrop);

                setDropMarker();
                break;
            case "5":
                //picked up
                if (!isValidLatLng(deliverBoyLatLng)||!isValidLatLng(toLatLng)) break;
                mGoogleMap.clear();
                float currentTo = (float) Global.bearingBetweenLocations(deliverBoyLatLng, toLatLng);
                global.directionJson(this, deliverBoyLatLng, toLatLng, mGoogleMap, false);
                // bearing for delivery boy icon toward drop address
                if (bikeMarker != null)
                    bikeMarker.setRotation(currentTo);

                setDropMarker();
                break;
            case "6":
                mGoogleMap.clear();
                break;
            case "7":
                mGoogleMap.clear();

            default:
                break;
        }
    }

    /**
     * Skips invalid or missing targets, and replaces any previous delivery marker.
     */
    private void setDropMarker() {
        if (!isValidLatLng(toLatLng) || mGoogleMap == null) return;
        if (dropMarker != null) dropMarker.remove();
        dropMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(toLatLng).title("Consegna").icon(LuceMapMarkers.delivery(this)));

    }

    // set DeliveryBoy Marker
    private void setDeliveryBoyMarker(double lat, double lng) {
        // The first valid fix animates the camera to zoom 15 and fetches the current booking.
        // Later fixes only update the point. The bike marker is replaced each time.
        LatLng nextPoint = latLngOrNull(lat, lng);
        if (!isValidLatLng(nextPoint)) return;
        // Update the current LatLng
        if (deliverBoyLatLng == null) {
            if (mGoogleMap != null) {
                // Set My Current Location and move zoom to current location
                mGoogleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(nextPoint, 15));
            }
            deliverBoyLatLng = nextPoint;
            getCurrentBooking();
        } else {
            deliverBoyLatLng = nextPoint; // Current location of the user
        }
        // Add Bike Marker
        if (mGoogleMap != null) {
            if (bikeMarker != null) bikeMarker.remove();
            bikeMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(deliverBoyLatLng).anchor(0.5f, 0.5f)
                    .icon(LuceMapMarkers.rider(ActivityTaskDetail.this)));
        }

    }

    // Action Bar
    public void actionBar() {
        // Installs the toolbar with a custom view that fills its width and keeps references to its
        // text views, which jsonRequestDetail and continueBulk fill in.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_task_detail_toolbarmod);
        final View customView = getSupportActionBar().getCustomView();
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT);
        customView.setLayoutParams(params);
        ImageView back_arrow = customView.findViewById(R.id.back_arrow_toolbar);
        action_bar_title = customView.findViewById(R.id.action_bar_title);
        action_bar_time_txt = customView.findViewById(R.id.action_bar_time_txt);
        action_bar_item_txt = customView.findViewById(R.id.action_bar_item_txt);
        action_bar_amt_txt = customView.findViewById(R.id.action_bar_amt_txt);
        action_bar_date_txt = customView.findViewById(R.id.action_bar_date_txt);
        back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through the dispatcher, so the callback registered in
                // setupLuceMissionNavigation decides what back does.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

    }



    public void jsonRequestDetail(HashMap<String, String> map, String status) {
        clearCustomerOrderReference();
        try {
            // An unprobed pending release is settled from its receipt first, and no detail is
            // loaded. A throwing journal stops the load with the registry message.
            DriverMutationJournal.Pending pendingRelease = pendingRelease();
            if (pendingRelease != null
                    && !pendingRelease.uuid.equals(releaseOwnedProbeUuid)) {
                readReleaseReceipt(pendingRelease);
                return;
            }
        } catch (RuntimeException ignored) {
            showJournalUnavailable();
            return;
        }
        // Release permission, load identity and version are reset before the request. No release
        // or status change can then use values from the previous load while this one runs.
        assignmentReleaseAllowed = false;
        missionDetailIdentity = null;
        // A confirmation asked for before this load keeps its generation. After a valid load it is
        // shown again through showReleaseConfirmation.
        long releaseGeneration = releaseConfirmation.pendingGeneration();
        String generationRequestId = valueOrDefault(
                map.get(CONST.Params.request_id), request_id);
        // Opens a new generation for this request id. Every callback below checks that it is still
        // current.
        long generation = missionDetailLoadGuard.begin(generationRequestId);
        missionShipmentVersion = 0L;
        pendingReading = null;
        missionDetailError = false;
        showMissionLoading();
        // Only the newest detail call may answer. The old one is cancelled, and its reply also
        // fails the identity check.
        if (detailCall != null) detailCall.cancel();
        HashMap<String, String> headers = sessionManager.getHeader();
        detailCall = apiInterface.getRequestDetail(headers, map);
        detailCall.enqueue(new Callback<RequestDetailPojo>() {
                               @Override
                               public void onResponse(Call<RequestDetailPojo> call, Response<RequestDetailPojo> response) {
                                   // Replies are ignored while a mutation is on the wire, when the
                                   // generation or request changed, or when the session changed.
                                   // The session case also drops the pending confirmation.
                                   if (call != detailCall || mutationCall != null) return;
                                   if (!missionDetailLoadGuard.isCurrent(generation, generationRequestId)
                                           || !request_id.equals(generationRequestId)) return;
                                   if (!currentMissionSession(headers)) {
                                       clearCustomerOrderReference();
                                       releaseConfirmation.cancel(releaseGeneration);
                                       return;
                                   }
                                   if (response.code() == 200 && response.body() != null) {
                                       // A body with a false status, a different request id or no
                                       // address detail is shown as an error for this generation.
                                       if (!response.body().getStatus()
                                               || !generationRequestId.equals(response.body().getRequestId())
                                               || response.body().getAddressDetail() == null
                                               || response.body().getAddressDetail().isEmpty()) {
                                           showMissionError(
                                                   generation, generationRequestId, response.body().getMessage());
                                           return;
                                       }
                                       userPojo = response.body().getUserDetail();
                                       restaurantDetailPojo = response.body().getRestaurantDetail();
                                       RequestDetailPojo.AddressDetail addressDetail = response.body().getAddressDetail().get(0);
                                       // A missing bill detail is replaced by an empty BillDetail,
                                       // so the payment fields below read its defaults instead of
                                       // failing.
                                       RequestDetailPojo.BillDetail billDetail = response.body().getBillDetail() == null || response.body().getBillDetail().isEmpty()
                                               ? new RequestDetailPojo.BillDetail() : response.body().getBillDetail().get(0);
                                       requestDetail = response.body().getRequestDetails();
                                       attachment = safeText(response.body().getAttachmentUrl());
                                       attachmentName = safeText(response.body().getAttachmentName());
                                       billAmount = requestDetail == null ? "0" : String.valueOf(requestDetail.getBill_amount());
                                       packagetype = requestDetail == null ? "Non indicata" : safeText(requestDetail.getPackage_type());
                                       pickInst = requestDetail == null ? "" : safeText(requestDetail.getPickup_inst());
                                       dropInst = requestDetail == null ? "" : safeText(requestDetail.getDrop_inst());
                                       instruction = requestDetail == null ? "" : safeText(requestDetail.getInstruction());
                                       String operationalNotes = LuceNotes.render(
                                               pickInst, dropInst, instruction);
                                       lvInstruction.setVisibility(
                                               operationalNotes.isEmpty() ? View.GONE : View.VISIBLE);
                                       tvInstruction.setText(operationalNotes);
                                       Double compensation = requestDetail == null ? null : requestDetail.getDeliveryBoyCommission();

                                       String schedule = formatMissionSchedule(
                                               response.body().getScheduledAt(), response.body().getScheduledTime());
                                       tvSchedule.setText("Codice "
                                               + safeText(response.body().getOrderId()) + " · " + schedule);
                                       tvCompensation.setText(formatCompensation(compensation));
                                       btmOrderTimeTxt.setText("Fascia prevista · " + schedule);
                                       tv_vieworder.setText("Compenso: " + formatCompensation(compensation));

                                       // The attachment row appears only when the response says
                                       // there is one and its URL is not blank.
                                       if (response.body().hasAttachment() && !attachment.equals("")) {
                                           extension = ".pdf";
                                           lv_attach.setVisibility(View.VISIBLE);
                                           tv_attachtext.setVisibility(View.VISIBLE);
                                           tv_attachtext.setText(firstNonEmpty(attachmentName,
                                                   "Documento PDF della consegna"));
                                           tv_attach.setText("Apri documento PDF");
                                       } else {
                                           lv_attach.setVisibility(View.GONE);
                                       }

                                       tv_pack.setText(firstNonEmpty(packagetype, "Non indicato"));
                                       Glide.with(getApplicationContext())
                                               .load(R.drawable.ic_circle_user)
                                               .into(btmPickupHotelImg);
                                       btmOrderIdTxt.setText("Missione #" + response.body().getOrderId());
                                       layoutID = response.body().getLayout_id();

                                       // Layout 3 takes the pickup name and address from the
                                       // address detail. Other layouts use the restaurant name and
                                       // the source address.
                                       if (layoutID == 3) {
                                           pickupAddress = firstNonEmpty(addressDetail.getPickup_address(), addressDetail.getSAddress());
                                           deliveryAddress = safeText(addressDetail.getDAddress());
                                           btmPickupHotelTxt.setText(firstNonEmpty(
                                                   addressDetail.getPickup_name(), "Punto di ritiro"));
                                           btmPickupLocationTxt.setText(placeLine(pickupAddress));
                                           btmDeliveryHotelTxt.setText(firstNonEmpty(
                                                   LuceText.person(addressDetail.getDrop_name()),
                                                   userPojo == null ? "Destinatario"
                                                           : LuceText.person(userPojo.getName()), "Destinatario"));
                                           btmDeliveryLocationTxt.setText(placeLine(deliveryAddress));
                                       } else {
                                           pickupAddress = safeText(addressDetail.getSAddress());
                                           deliveryAddress = safeText(addressDetail.getDAddress());
                                           btmPickupHotelTxt.setText(restaurantDetailPojo == null
                                                   ? "Punto di ritiro" : restaurantDetailPojo.getRestaurantName());
                                           btmPickupLocationTxt.setText(placeLine(pickupAddress));
                                           btmDeliveryHotelTxt.setText(firstNonEmpty(
                                                   userPojo == null ? "" : LuceText.person(userPojo.getName()),
                                                   "Destinatario"));
                                           btmDeliveryLocationTxt.setText(placeLine(deliveryAddress));
                                       }
                                       isPaid = billDetail.getPaid();
                                       String paymentMethod = requestDetail == null ? ""
                                               : safeText(requestDetail.getPaymentMethod());
                                       String createdThrough = requestDetail == null ? ""
                                               : safeText(requestDetail.getCreatedThrough());
                                       // businessNoCollection matches either value ignoring case.
                                       // For example, a payment method "CONTRACT" with any origin
                                       // is enough, whereas lifecycleB2B above needs both exact
                                       // values.
                                       businessNoCollection = "contract".equalsIgnoreCase(paymentMethod)
                                               || "conad_pdf".equalsIgnoreCase(createdThrough);
                                       lifecycleB2B = "contract".equals(paymentMethod)
                                               && "avexo_v2".equals(createdThrough);
                                       assignmentReleaseAllowed = response.body().allowsAssignmentRelease();
                                       cashOnDelivery = billDetail.getCod() == 1;
                                       // The payment text is chosen in order of precedence:
                                       // business service, already paid, cash on delivery, and
                                       // only then online payment still pending.
                                       if (businessNoCollection) {
                                           tv_paymode.setText("Nessuno · servizio aziendale");
                                       } else if (isPaid == 1) {
                                           tv_paymode.setText("Pagamento già registrato");
                                       } else if (billDetail.getCod() == 1) {
                                           tv_paymode.setText("Incasso richiesto alla consegna");
                                       } else {
                                           tv_paymode.setText("Pagamento online in attesa");
                                       }
                                       gstAmountTxt.setText(CurrencyFormatter.format(sessionManager.getCurrency(), billDetail.getTax()));
                                       itemTotalAmountTxt.setText(CurrencyFormatter.format(sessionManager.getCurrency(), billDetail.getItemTotal()));
                                       offerDiscountAmountTxt.setText(CurrencyFormatter.format(sessionManager.getCurrency(), billDetail.getOfferDiscount()));
                                       packagingChargeAmountTxt.setText(CurrencyFormatter.format(sessionManager.getCurrency(), billDetail.getPackagingCharge()));
                                       deliveryChargeAmountTxt.setText(CurrencyFormatter.format(sessionManager.getCurrency(), billDetail.getDeliveryCharge()));
                                       totalToPayAmountTxt.setText(CurrencyFormatter.format(sessionManager.getCurrency(), billDetail.getBillAmount()));
                                       orderIdRelative.setVisibility(View.GONE);
                                       // The stops take the detail's coordinates inside the
                                       // mission box. The map is redrawn, and any missing stop is
                                       // then geocoded from its address.
                                       fromLatLng = missionLatLngOrNull(addressDetail.getSLat(), addressDetail.getSLng());
                                       toLatLng = missionLatLngOrNull(addressDetail.getDLat(), addressDetail.getDLng());
                                       renderMissionMap();
                                       resolveMissingCoordinates();
                                       action_bar_title.setText(getString(
                                               R.string.luce_mission_title,
                                               LuceText.shortCode(response.body().getOrderId())));
                                       String scheduledTime = safeText(response.body().getScheduledTime());
                                       action_bar_time_txt.setText(scheduledTime.isEmpty()
                                               ? schedule : getString(R.string.luce_deliver_within, scheduledTime));
                                       btmPickupHotelImg.setImageResource(R.drawable.luce_icon_store);
                                       btmDeliveryHotelImg.setImageResource(R.drawable.luce_icon_dropoff);
                                       foodDetailList.clear();
                                       if (response.body().getFoodDetail() != null)
                                           foodDetailList.addAll(response.body().getFoodDetail());
                                       taskFoodListRv.hideShimmerAdapter();
                                       foodListAdapter.notifyDataChanged();
                                       // Only when the guard accepts this generation as valid does
                                       // the screen record the identity, the read time and the
                                       // version that gate release and status changes.
                                       if (missionDetailLoadGuard.markValid(generation, generationRequestId)) {
                                           renderCustomerOrderReference(response.body());
                                           missionDetailIdentity = mutationIdentity();
                                           // The elapsed-realtime clock keeps the 30-second
                                           // release window unaffected by changes to the wall
                                           // clock.
                                           missionDetailReadAt = SystemClock.elapsedRealtime();
                                           missionShipmentVersion = DriverShipmentVersion.parse(
                                                   response.body().getShipmentVersion());
                                           missionDetailError = false;
                                           setMissionSecondaryActionsEnabled(true);
                                           String authoritativeStatus = safeText(
                                                   response.body().getRequest_status());
                                           // The authoritative status feeds the action state, then
                                           // the live tracking and the route, then the rendering,
                                           // and finally the reconciliation of any pending
                                           // operation against this same detail.
                                           missionActions.acceptDetail(authoritativeStatus);
                                           onLiveMissionStatus(
                                                   generationRequestId,
                                                   parseStatus(authoritativeStatus));
                                           pBar.setVisibility(View.GONE);
                                           bottomSheetVisibilitychange(authoritativeStatus);
                                           reconcilePendingMutation(headers,
                                                   DriverMutationEvidence.currentSnapshot(
                                                           response.body(), generationRequestId));
                                           // Reconciliation may have started a new load. The held
                                           // confirmation opens only if this generation is still
                                           // current.
                                           if (missionDetailLoadGuard.isCurrent(generation, generationRequestId)) {
                                               showReleaseConfirmation(releaseGeneration);
                                           }
                                       }
                                   } else {
                                       // A 401 ends the session only if these are still the
                                       // current headers, and it drops any confirmation.
                                       if (response.code() == 401) {
                                           clearCustomerOrderReference();
                                           cancelReleaseConfirmation();
                                           sessionManager.invalidateIfCurrent(
                                                   ActivityTaskDetail.this, headers);
                                       } else {
                                           showMissionError(
                                                   generation, generationRequestId,
                                                   "Impossibile caricare i dati della missione");
                                           // A 404 may mean the mission left this driver after a
                                           // mutation, so a pending operation is reconciled
                                           // without detail.
                                           if (response.code() == 404
                                                   && missionDetailLoadGuard.isCurrent(
                                                           generation, generationRequestId)) {
                                               reconcilePendingMutation(headers, null);
                                           }
                                       }
                                   }
                               }

                               @Override
                               public void onFailure(Call<RequestDetailPojo> call, Throwable t) {
                                   // Cancelled calls, replaced calls and failures during a
                                   // mutation are ignored. A failure after a session change clears
                                   // the view instead of showing an error.
                                   if (call.isCanceled() || call != detailCall || mutationCall != null) return;
                                   if (!currentMissionSession(headers)) {
                                       clearCustomerOrderReference();
                                       releaseConfirmation.cancel(releaseGeneration);
                                       return;
                                   }
                                   showMissionError(generation, generationRequestId,
                                           "Connessione non disponibile. Riprova tra poco.");
                               }
                           }

        );

    }


    public void bottomSheetVisibilitychange(String status) {
        // The status field is updated even when the detail cannot be acted on. In that case the
        // actions are hidden instead of rendered.
        this.status = safeText(status);
        if (!missionDetailLoadGuard.canActOn(request_id)) {
            hideMissionActions();
            return;
        }
        renderLuceMission();
    }

    private void setupLuceMissionNavigation() {
        // The bottom navigation and the avatar are wired but hidden. Both refuse to leave while a
        // non-release mutation is on the wire.
        luceNavigation = findViewById(R.id.luce_detail_navigation);
        luceNavigation.setVisibility(View.GONE);
        luceNavigation.setOnItemSelectedListener(item -> {
            if (mutationCall != null && !releaseInFlight()) return false;
            openLuceTab(item.getItemId());
            return true;
        });
        TextView avatar = findViewById(R.id.luce_detail_avatar);
        avatar.setText(LuceMissionPresentation.initials(
                sessionManager.getUserDetails().get("user_name")));
        avatar.setOnClickListener(view -> {
            if (mutationCall != null && !releaseInFlight()) return;
            openLuceTab(R.id.action_profile);
        });
        avatar.setVisibility(View.GONE);

        // Back is ignored during a non-release mutation. It leaves the delivery confirmation step
        // first, and otherwise closes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mutationCall != null && !releaseInFlight()) return;
                if (missionActions.confirmingDelivery()) {
                    missionActions.dismissConfirmation();
                    renderLuceMission();
                } else {
                    finish();
                }
            }
        });
    }

    private void openLuceTab(int selectedTab) {
        // CLEAR_TOP with SINGLE_TOP returns to an existing drawer screen instead of stacking a new
        // one. The tab id travels as an extra, and this screen finishes.
        Intent intent = new Intent(this, DrawerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("LUCE_TAB", selectedTab);
        startActivity(intent);
        finish();
    }

    private String placeLine(String text) {
        // Shows "street, city" when both can be parsed. It shows only the street without a city,
        // and the raw text when no street is found.
        String street = LuceText.street(text);
        String city = LuceText.city(text);
        if (street.isEmpty()) return safeText(text);
        if (city.isEmpty()) return street;
        return street + ", " + city;
    }

    private void renderNextStop(String statusCode, boolean completed) {
        // Status 3 or lower puts the pickup first. "4" puts the delivery first, and a completed
        // mission keeps the pickup first.
        boolean pickupNext = parseStatus(statusCode) <= 3;
        LinearLayout stops = findViewById(R.id.luce_stops);
        View pickup = findViewById(R.id.pickup_relative);
        View delivery = findViewById(R.id.drop_relative);
        View divider = findViewById(R.id.luce_stops_divider);
        View nextStop = pickupNext || completed ? pickup : delivery;
        View afterStop = nextStop == pickup ? delivery : pickup;
        // The children are rebuilt only when the wanted first stop is not already first, so
        // repeated renders leave the layout alone.
        if (stops.getChildAt(0) != nextStop) {
            stops.removeAllViews();
            stops.addView(nextStop);
            stops.addView(divider);
            stops.addView(afterStop);
        }
        TextView pickupEyebrow = findViewById(R.id.luce_pickup_eyebrow);
        TextView deliveryEyebrow = findViewById(R.id.luce_delivery_eyebrow);
        if (completed) {
            pickupEyebrow.setText(R.string.luce_stop_pickup);
            deliveryEyebrow.setText(R.string.luce_stop_delivery);
        } else if (pickupNext) {
            pickupEyebrow.setText(R.string.luce_next_stop_pickup);
            deliveryEyebrow.setText(R.string.luce_then_delivery);
        } else {
            pickupEyebrow.setText(R.string.luce_stop_pickup);
            deliveryEyebrow.setText(R.string.luce_next_stop_delivery);
        }
        pickupEyebrow.setTextColor(ContextCompat.getColor(this,
                pickupNext && !completed
                        ? R.color.luce_action : R.color.luce_secondary));
        deliveryEyebrow.setTextColor(ContextCompat.getColor(this,
                !pickupNext && !completed
                        ? R.color.luce_action : R.color.luce_secondary));
    }

    private void renderLuceMission() {
        // Draws the whole mission state from missionActions, so every path that changes that state
        // calls this to refresh the screen.
        if (!missionDetailLoadGuard.canActOn(request_id)) return;
        String workflowStatus = missionActions.status();
        boolean confirming = missionActions.confirmingDelivery();
        boolean completed = missionActions.completed();
        missionDetailError = false;
        showMissionBody(true);
        btmOrderIdTxt.setText(confirming
                ? "Da confermare" : LuceMissionPresentation.status(workflowStatus));
        // The confirmation step borrows the chip style of status "6".
        LuceChips.status(btmOrderIdTxt, confirming ? "6" : workflowStatus);
        btmOrderIdTxt.setVisibility(completed ? View.GONE : View.VISIBLE);
        renderNextStop(workflowStatus, completed);
        findViewById(R.id.luce_completion_header).setVisibility(completed ? View.VISIBLE : View.GONE);
        findViewById(R.id.luce_confirmation_header).setVisibility(confirming ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.luce_confirmation_body)).setText(businessNoCollection || isPaid == 1
                ? "Conferma per registrare e chiudere la consegna."
                : cashOnDelivery
                ? "Conferma la consegna. L’incasso resterà da registrare."
                : "Pagamento non confermato dal server. Aggiorna la missione prima di chiuderla.");
        findViewById(R.id.luce_mission_map).setVisibility(completed || confirming ? View.GONE : View.VISIBLE);
        findViewById(R.id.luce_mission_progress).setVisibility(completed ? View.GONE : View.VISIBLE);
        tv_navigate.setVisibility(!completed && !confirming ? View.VISIBLE : View.GONE);
        btmPickupCallImg.setVisibility(!completed && !confirming ? View.VISIBLE : View.GONE);
        btmDeliveryCallImg.setVisibility(!completed && !confirming ? View.VISIBLE : View.GONE);
        TextViewCompat.setTextAppearance(btmPickupHotelTxt, "3".equals(workflowStatus) || "4".equals(workflowStatus)
                ? R.style.Luce_Text_Subheading : R.style.Luce_Text_BodyMedium);
        TextViewCompat.setTextAppearance(btmDeliveryHotelTxt, "5".equals(workflowStatus) && !confirming
                ? R.style.Luce_Text_Subheading : R.style.Luce_Text_BodyMedium);

        // Maps status to the progress step. "5" without confirmation gives 2, so steps 0 and 1 are
        // done, 2 is current and 3 lies ahead, and labels 0 to 2 use the primary colour.
        int activeSegment = completed ? 4 : confirming || "6".equals(workflowStatus) ? 3
                : "5".equals(workflowStatus) ? 2 : "3".equals(workflowStatus) || "4".equals(workflowStatus) ? 1 : 0;
        int[] segments = {R.id.luce_step_0, R.id.luce_step_1, R.id.luce_step_2, R.id.luce_step_3};
        int[] labels = {R.id.luce_step_label_0, R.id.luce_step_label_1, R.id.luce_step_label_2, R.id.luce_step_label_3};
        for (int index = 0; index < segments.length; index++) {
            ImageView segment = findViewById(segments[index]);
            segment.setBackgroundResource(index < activeSegment ? R.drawable.luce_segment_done
                    : index == activeSegment ? R.drawable.luce_segment_current
                    : R.drawable.luce_segment_future);
            segment.setImageDrawable(null);
            ((TextView) findViewById(labels[index])).setTextColor(ContextCompat.getColor(this,
                    index <= activeSegment ? R.color.luce_primary : R.color.luce_secondary));
        }

        String actionLabel;
        switch (workflowStatus) {
            case "2": actionLabel = "Accetta missione"; break;
            case "3": actionLabel = "Sono al punto di ritiro"; break;
            case "4": actionLabel = "Ritiro completato"; break;
            case "5":
                actionLabel = confirming
                        ? cashOnDelivery && !businessNoCollection && isPaid != 1 ? "Conferma consegna" : "Conferma e chiudi"
                        : "Consegna effettuata";
                break;
            case "6": actionLabel = "Conferma incasso e chiudi"; break;
            case "7":
            case "10": actionLabel = "Torna alle missioni"; break;
            default: actionLabel = "Missione non disponibile"; break;
        }
        btmCompleteCard.setVisibility(View.VISIBLE);
        btmStatusUpdateTxt.setText(actionLabel);
        // The main button is enabled when the mission is completed, is in status "10", is in "5"
        // before confirmation, or has a next status, and only while no mutation is running.
        boolean actionable = completed || "10".equals(workflowStatus)
                || ("5".equals(workflowStatus) && !confirming)
                || missionActions.nextStatus(
                isPaid == 1, businessNoCollection, cashOnDelivery) != null;
        btmStatusUpdateTxt.setEnabled(actionable && mutationCall == null);
        btm_reject_txt.setEnabled(mutationCall == null);
        btm_reject_txt.setText(confirming ? "Torna al dettaglio" : "Rifiuta");
        btm_reject_txt.setVisibility(confirming || assignmentReleaseAvailable()
                ? View.VISIBLE : View.GONE);
        setMissionSecondaryActionsEnabled(mutationCall == null);
        // A verification need or a pending journal entry overrides the normal actions with the
        // verification state.
        if (missionActions.verificationRequired() || hasPendingMutation()) {
            missionActions.requireVerification();
            showMutationVerification("Verifica lo stato prima di una nuova azione.");
        } else if (supersededMutationNotice) {
            TextView notice = findViewById(R.id.luce_mutation_message);
            notice.setText("L’ufficio ha aggiornato la missione. Controlla i dati e riprova.");
            notice.setVisibility(View.VISIBLE);
        }
        // continueBulk is posted, so it runs after this render has finished. It repeats on each
        // render, and its own guards stop double actions.
        if (bulkQueue != null && !bulkQueue.isEmpty()) btmStatusUpdateTxt.post(this::continueBulk);
    }

    private void continueBulk() {
        // Acts only on a ready detail and only once per screen. LuceBulkAccept picks the step from
        // whether the queue head is this request, the status, a previous attempt, a pending
        // verification and calls in flight.
        if (bulkQueue == null || bulkQueue.isEmpty() || bulkLeaving || isFinishing()
                || isDestroyed() || !missionDetailLoadGuard.canActOn(request_id)) return;
        LuceBulkAccept.Step step = LuceBulkAccept.decide(
                bulkQueue.get(0).equals(request_id), missionActions.status(), bulkAttempted,
                missionActions.verificationRequired() || hasPendingMutation(),
                mutationCall != null || reconciliationCall != null);
        switch (step) {
            case ACCEPT:
                bulkAttempted = true;
                // Shows the progress as item "done + 1 of total", capped at the total: with done 1
                // and total 3 it shows 2 of 3.
                action_bar_time_txt.setText(getString(R.string.luce_bulk_progress,
                        Math.min(bulkDone + 1, bulkTotal), bulkTotal));
                buttonClicked(null);
                break;
            case NEXT_ACCEPTED:
                openNextBulk(bulkDone + 1);
                break;
            case NEXT_SKIPPED:
                openNextBulk(bulkDone);
                break;
            case STOP:
                stopBulk();
                break;
        }
    }

    private void openNextBulk(int acceptedCount) {
        // Starts the next screen with the queue minus its head. Queue [A, B, C] with done 0 opens
        // B with [B, C] and done 1 after an accept. From [C], the summary toast shows and home
        // opens.
        bulkLeaving = true;
        List<String> pending = new ArrayList<>(bulkQueue.subList(1, bulkQueue.size()));
        if (pending.isEmpty()) {
            String summary = bulkTotal == 1
                    ? getString(R.string.luce_single_done)
                    : getString(R.string.luce_bulk_done, acceptedCount, bulkTotal);
            Toast.makeText(this, summary, Toast.LENGTH_LONG).show();
            openLuceTab(R.id.action_home);
            return;
        }
        startActivity(new Intent(this, ActivityTaskDetail.class)
                .putExtra(CONST.Params.request_id, pending.get(0))
                .putStringArrayListExtra(EXTRA_BULK_QUEUE, new ArrayList<>(pending))
                .putExtra(EXTRA_BULK_TOTAL, bulkTotal)
                .putExtra(EXTRA_BULK_DONE, acceptedCount));
        // The chained screen appears without a transition animation.
        overridePendingTransition(0, 0);
        finish();
    }

    private void stopBulk() {
        // Stops a bulk run once, at most: the queue is dropped, and the toast reports how many
        // were accepted out of the total.
        if (bulkQueue == null || bulkQueue.isEmpty() || bulkLeaving) return;
        bulkQueue = null;
        Toast.makeText(this, bulkTotal == 1
                        ? getString(R.string.luce_single_stopped)
                        : getString(R.string.luce_bulk_stopped, bulkDone, bulkTotal),
                Toast.LENGTH_LONG).show();
    }

    // Got The Direction Details Here
    public void directionJson(LatLng fromLatLng, LatLng toLatLng_arrive, boolean isPolylineDraw) {
        global.directionJson(this, fromLatLng, toLatLng_arrive, mGoogleMap, isPolylineDraw);

    }

    @OnClick({R.id.btm_pickup_call_img, R.id.btm_delivery_call_img
            , R.id.btm_status_update_txt, R.id.task_accept_txt, R.id.task_reject_txt})
    public void onViewClicked(View view) {
        // Call buttons dial the stored phone only when the detail is ready and the contact object
        // exists. The status button retries the load after an error.
        switch (view.getId()) {
            case R.id.btm_pickup_call_img:
                if (!ensureCurrentMissionReady() || restaurantDetailPojo == null) return;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + restaurantDetailPojo.getPhone()));
                startActivity(intent);

                break;
            case R.id.btm_delivery_call_img:
                if (!ensureCurrentMissionReady() || userPojo == null) return;
                Intent user_intent = new Intent(Intent.ACTION_DIAL);
                user_intent.setData(Uri.parse("tel:" + userPojo.getPhone()));
                startActivity(user_intent);
                break;

            case R.id.btm_status_update_txt:
                if (missionDetailError) {
                    retryMissionDetail();
                    break;
                }
                buttonClicked(btmStatusUpdateTxt.getText().toString());
                break;
            case R.id.task_accept_txt:
                buttonClicked(taskAcceptTxt.getText().toString());
                break;

            case R.id.task_reject_txt:
                buttonClicked(taskRejectTxt.getText().toString());
                break;

        }
    }

    public void locationrequest() {
        // Builds a location-only client once and checks the location settings for a high-accuracy
        // request. Success moves on to getCurrentlocation, and a fixable state shows the system
        // dialog.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
            mGoogleApiClient.connect();
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            builder.setNeedBle(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            getCurrentlocation();

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult().
                                status.startResolutionForResult(ActivityTaskDetail.this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            Toast.makeText(getApplicationContext(), "Please Enable Location", Toast.LENGTH_SHORT).show();

                            break;
                    }
                }
            });

        }

    }

    //Location Request
    public void getCurrentlocation() {
        // Check If Android M OR Higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only build the client when the permission has been granted
            int hasPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            // On Android 6 and later, the client is built only when fine location is already
            // granted. Without it nothing happens here.
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();

        }

    }

    //Requesting Google Api Client
    protected synchronized void buildGoogleApiClient() {
        // Registers this screen for connection callbacks and connects at once. A second call
        // replaces the client held in mGoogleApiClient.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Prepares a balanced-power request with a 1 s interval and a 5 s fastest interval on
        // connection.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);


    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private double bearingBetweenLocations(LatLng latLng1, LatLng latLng2) {
        // Converts degrees to radians with 3.14159, takes atan2 of the standard initial-bearing
        // terms and normalises the result into 0 to 360. From (0,0) to (0,1), x is 0 and y is
        // positive, giving 90.
        double PI = 3.14159;
        double lat1 = latLng1.latitude * PI / 180;
        double long1 = latLng1.longitude * PI / 180;
        double lat2 = latLng2.latitude * PI / 180;
        double long2 = latLng2.longitude * PI / 180;
        double dLon = (long2 - long1);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);
        double brng = Math.atan2(y, x);
        brng = Math.toDegrees(brng);
        brng = (brng + 360) % 360;
        return brng;
    }

    //-----------------------Map---------------------

    private void positionMap() {
        // Runs only with a location permission. It enables the my-location layer, moves the
        // location button to the bottom with 30 px margins, and places the rider from the last
        // known location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.getUiSettings().setCompassEnabled(false);

            View mapParent = (View) mapView.findViewById(Integer.parseInt("1")).getParent();
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mapParent.findViewById(Integer.parseInt("2")).getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 30, 30); // right and bottom margin of 30
            final LocationManager manager = (LocationManager) ActivityTaskDetail.this.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            if (manager != null) {
                // With enabledOnly false, the best provider may be disabled. A null last location
                // then leaves the rider marker alone.
                final String best = manager.getBestProvider(criteria, false);
                final Location location = manager.getLastKnownLocation(best);
                if (location != null) {
                    setDeliveryBoyMarker(location.getLatitude(), location.getLongitude());
                }
            }


        }
    }

    //----End Map---


    @Override
    protected void onResume() {
        super.onResume();
        // When the guard reports a resume and no mutation is running, the detail is reloaded and
        // treated as unverified before any action.
        if (mapCreated) {
            mapView.onResume();
        }
        if (missionDetailLoadGuard.resume() && mutationCall == null) {
            missionActions.requireVerification();
            retryMissionDetail();
        }
    }

    @Override
    protected void onPause() {
        // Pausing drops the confirmation, the load identity and the probe state, and cancels the
        // detail and reconciliation calls. The generation bump makes their late replies stale. A
        // mutation call keeps running.
        clearCustomerOrderReference();
        cancelReleaseConfirmation();
        missionDetailIdentity = null;
        missionDetailLoadGuard.pause();
        pendingReading = null;
        releaseOwnedProbeUuid = null;
        if (detailCall != null) detailCall.cancel();
        detailCall = null;
        if (reconciliationCall != null) reconciliationCall.cancel();
        reconciliationCall = null;
        reconciliationGeneration++;
        if (mapCreated) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapCreated) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels every call, including the mutation, and hands any open ticket to the journal's
        // abandon. shutdownNow interrupts a running geocode or attachment write.
        clearCustomerOrderReference();
        cancelReleaseConfirmation();
        missionDetailLoadGuard.invalidate();
        if (detailCall != null) detailCall.cancel();
        if (mutationCall != null) mutationCall.cancel();
        if (reconciliationCall != null) reconciliationCall.cancel();
        reconciliationGeneration++;
        if (mutationJournal != null) mutationJournal.abandon(pendingTicket);
        if (routeCall != null) routeCall.cancel();
        if (mapCreated) {
            mapView.onDestroy();
        }
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }
}
