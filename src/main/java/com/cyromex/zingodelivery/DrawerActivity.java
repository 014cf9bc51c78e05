/*
 * Hosts the driver's main screen: a bottom navigation bar swaps one of four fragments into
 * frame_layout, and every incoming intent, at creation or through onNewIntent, is routed to a tab
 * switch, the communications presenter, a push-tap handler or a mission detail screen. Back
 * presses are intercepted so that screens inside the current fragment close first. Push and
 * app-update runtimes are notified on every resume, and the communications presenter is stopped
 * and destroyed with this activity. onCreate must bind views and create the presenter before it
 * handles the first intent, because that handling uses both.
 */
package com.cyromex.zingodelivery;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.DriverAppUpdateRuntime;
import com.cyromex.zingodelivery.Common.DriverPushRuntime;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.ui.ActivityTaskDetail;
import com.cyromex.zingodelivery.ui.DriverCommunicationPresenter;
import com.cyromex.zingodelivery.ui.DriverToolsActivity;
import com.cyromex.zingodelivery.ui.EarningActivity;
import com.cyromex.zingodelivery.ui.LuceWindow;
import com.cyromex.zingodelivery.ui.MainActivity;
import com.cyromex.zingodelivery.ui.PayoutsActivity;
import com.cyromex.zingodelivery.ui.ProfileActivity;
import com.cyromex.zingodelivery.ui.RouteAiActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class DrawerActivity extends AppCompatActivity {
    SessionManager sessionManager;
    APIInterface apiInterface;
    @BindView(R.id.frame_layout)
    FrameLayout frameLayout;
    @BindView(R.id.navigation)
    BottomNavigationView bottomNavigationView;
    Fragment selectedFragment;
    /**
     * Menu position of the tab shown at start; 0 picks the first item in the bottom menu.
     */
    int index = 0;
    private DriverCommunicationPresenter communications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        LuceWindow.apply(this, findViewById(R.id.luce_content));
        // Fills frameLayout and bottomNavigationView; without it setupNavigationView sees a null
        // bar and does nothing.
        ButterKnife.bind(this);
        sessionManager = new SessionManager(this);
        apiInterface = APIClient.getClient().create(APIInterface.class);
        setupNavigationView();
        // Must exist before openMissionFromIntent, which calls communications.handleIntent
        // unconditionally.
        communications = new DriverCommunicationPresenter(this);
        openMissionFromIntent(getIntent());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                androidx.fragment.app.Fragment current =
                        getSupportFragmentManager().findFragmentById(R.id.frame_layout);
                // Earnings and payouts fragments return to the profile tab on back instead of
                // leaving the activity.
                if (current instanceof EarningActivity || current instanceof PayoutsActivity) {
                    selectLuceTab(R.id.action_profile);
                    return;
                }
                // MainActivity gets two chances to consume back, first its pending sheet and then
                // its history; each returns true only when it closed something.
                if (current instanceof MainActivity
                        && ((MainActivity) current).closePendingSheet()) {
                    return;
                }
                if (current instanceof MainActivity
                        && ((MainActivity) current).closeHistory()) {
                    return;
                }
                // The callback is disabled so the re-dispatch reaches the next handler instead of
                // this one again; it is re-enabled so later presses are intercepted.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    @Override protected void onNewIntent(@NonNull Intent intent) {
        // setIntent keeps getIntent in step with the latest intent before it is handled.
        super.onNewIntent(intent); setIntent(intent); openMissionFromIntent(intent);
    }
    private void openMissionFromIntent(Intent intent) {
        if (intent != null) {
            // The extra is removed once read so the same intent never reselects the tab, and only
            // the four menu ids are accepted. Handling continues afterwards, so an intent with
            // LUCE_TAB and a request_id both switches tab and opens the mission.
            if (intent.hasExtra("LUCE_TAB")) {
                int tab = intent.getIntExtra("LUCE_TAB", R.id.action_home);
                intent.removeExtra("LUCE_TAB");
                if (tab == R.id.action_home || tab == R.id.action_search
                        || tab == R.id.action_cart || tab == R.id.action_profile) selectLuceTab(tab);
            }
            // Handlers run in order and the first that reports the intent handled ends processing;
            // the communications handler's callback switches to the home tab.
            if (communications.handleIntent(intent,
                    () -> bottomNavigationView.setSelectedItemId(R.id.action_home))) return;
            // The tab supplied with a push tap is ignored here; only its request id is used.
            if (DriverPushRuntime.handleTapIntent(this, intent, (requestId, tab) -> {
                openVerifiedMission(requestId, intent);
            })) return;
            // request_id wins; order_id is read only when request_id is missing or blank. Example:
            // request_id "  " and order_id "42" opens mission "42".
            String requestId = intent.getStringExtra(CONST.Params.request_id);
            if (requestId == null || requestId.trim().isEmpty()) {
                requestId = intent.getStringExtra("order_id");
            }
            if (requestId != null && !requestId.trim().isEmpty()) {
                openVerifiedMission(requestId, intent);
                // Both ids are removed after opening so handling the same intent object again does
                // not open the mission twice.
                intent.removeExtra(CONST.Params.request_id);
                intent.removeExtra("order_id");
            }
        }
    }

    private void openVerifiedMission(String requestId, Intent source) {
        Intent i = new Intent(this, ActivityTaskDetail.class);
        i.putExtra(CONST.Params.request_id, requestId);
        // STATUS is copied from the source intent and defaults to "2" when the source is null or
        // the value is missing or blank.
        String status = source == null ? null : source.getStringExtra("STATUS");
        i.putExtra("STATUS", status == null || status.trim().isEmpty() ? "2" : status);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only NOTIFICATION_PERMISSION_REQUEST is forwarded; an empty grantResults array, as on a cancelled
        // request, counts as denied.
        if (requestCode == DriverPushRuntime.NOTIFICATION_PERMISSION_REQUEST) DriverPushRuntime.onNotificationPermissionResult(this,
                grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    private void setupNavigationView() {
        if (bottomNavigationView != null) {
            Menu menu = bottomNavigationView.getMenu();
            bottomNavigationView.findViewById(R.id.action_cart);
            // Shows the first tab's fragment before the listener is installed, so this initial
            // choice does not go through the listener.
            selectFragment(menu.getItem(index).getItemId());
            bottomNavigationView.setOnNavigationItemSelectedListener(
                    new BottomNavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                            menuItem.setChecked(true);
                            // Clearing the field makes an unknown item id leave it null, so
                            // selectFragment returns without committing the previously shown
                            // fragment again.
                            selectedFragment = null;
                            selectFragment(menuItem.getItemId());
                            return true;
                        }
                    });
        }
    }

    protected void selectFragment(int itemId) {
        Log.e("Giri ", "selectFragment:itemId " + itemId);
        switch (itemId) {
            case R.id.action_home:
                selectedFragment = MainActivity.newInstance();
                break;
            case R.id.action_search:
                selectedFragment = RouteAiActivity.newInstance();
                break;
            case R.id.action_cart:
                selectedFragment = DriverToolsActivity.newInstance();
                break;
            case R.id.action_profile:
                selectedFragment = ProfileActivity.newInstance();
                break;
        }
        // Item ids outside the four cases end here with no transaction.
        if (selectedFragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace drops the current fragment, and every selection builds a new instance, so a
        // tab's fragment state is not kept across switches.
        transaction.replace(R.id.frame_layout, selectedFragment);
        transaction.commit();
    }

    /**
     * setSelectedItemId goes through the selection listener, so a programmatic switch also
     * replaces the fragment.
     */
    public void selectLuceTab(int itemId) { bottomNavigationView.setSelectedItemId(itemId); }

    @Override protected void onResume() { super.onResume(); DriverPushRuntime.onAuthenticatedActivity(this); DriverAppUpdateRuntime.onResume(this); }

    @Override
    protected void onStop() {
        // Null checks cover the lifecycle callbacks running without onCreate having created the
        // presenter.
        if (communications != null) communications.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (communications != null) communications.destroy();
        super.onDestroy();
    }
}
