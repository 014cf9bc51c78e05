/*
 * The driver's sign-in, kept in one private preferences file: driver id and token (sent as the
 * authId and authToken headers), user id and name, phone, currency, the last known position, the
 * availability status and the push token. createLoginSession writes a new sign-in at once, under
 * DriverCommunicationRuntime.SESSION_LOCK like every clear. logoutUserExplicit is the driver's own
 * sign-out: it asks the server to revoke the token, withdraws push, ends informative
 * notifications and location sharing, clears the file (all but the device's push token) and
 * opens the login screen on a new task.
 * invalidateIfCurrent ends a session the server rejected, but only while the rejected request's
 * credentials are still the current ones; it and logoutUser then open AlertActivity.
 */
package com.cyromex.zingodelivery.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyromex.zingodelivery.AlertActivity;
import com.cyromex.zingodelivery.ui.ActivityLogin;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    private static final String PREFS = "avexo_driver_session";
    private static final String IS_LOGIN = "is_login";
    private static final String AUTH_ID = "authId";
    private static final String AUTH_TOKEN = "authToken";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_CURRENCY = "currency";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String ONLINE_STATUS = "online_status";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String ALERT = "alert";
    private static final String DEFAULT_CURRENCY = "€";

    private final Context context;
    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        Context app = context.getApplicationContext();
        this.context = app == null ? context : app;
        this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores a new sign-in; the driver id is both the authId header and the user id. */
    public void createLoginSession(String driverId, String token, String name, String phone,
                                   String currency) {
        synchronized (DriverCommunicationRuntime.SESSION_LOCK) {
            preferences.edit()
                    .putBoolean(IS_LOGIN, true)
                    .putString(AUTH_ID, driverId)
                    .putString(AUTH_TOKEN, token)
                    .putString(KEY_USER_ID, driverId)
                    .putString(KEY_USER_NAME, name == null ? "" : name)
                    .putString(KEY_PHONE, phone == null ? "" : phone)
                    .putString(KEY_CURRENCY, currency == null || currency.trim().isEmpty()
                            ? DEFAULT_CURRENCY : currency.trim())
                    .commit();
        }
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(IS_LOGIN, false)
                && !text(AUTH_ID).isEmpty() && !text(AUTH_TOKEN).isEmpty();
    }

    /** A new map each call, equal to any other taken during the same sign-in. */
    public HashMap<String, String> getHeader() {
        HashMap<String, String> header = new HashMap<>();
        header.put(AUTH_ID, text(AUTH_ID));
        header.put(AUTH_TOKEN, text(AUTH_TOKEN));
        return header;
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        user.put(KEY_USER_ID, text(KEY_USER_ID));
        user.put(KEY_USER_NAME, text(KEY_USER_NAME));
        user.put(KEY_PHONE, text(KEY_PHONE));
        user.put(KEY_CURRENCY, getCurrency());
        return user;
    }

    public String getCurrency() {
        String currency = text(KEY_CURRENCY);
        return currency.isEmpty() ? DEFAULT_CURRENCY : currency;
    }

    public String getLat() {
        return text(LAT);
    }

    public String getLng() {
        return text(LNG);
    }

    /** "online" while the driver is available for missions, otherwise "offline". */
    public String getOnlineStatus() {
        return preferences.getString(ONLINE_STATUS, "offline");
    }

    public void setOnlineStatus(String status) {
        preferences.edit().putString(ONLINE_STATUS, status).commit();
    }

    public void saveDeviceToken(String token) {
        preferences.edit().putString(DEVICE_TOKEN, token == null ? "" : token).commit();
    }

    public String getDeviceToken() {
        return text(DEVICE_TOKEN);
    }

    public void setAlert(int alert) {
        preferences.edit().putInt(ALERT, alert).commit();
    }

    /** The driver's own sign-out, from the profile screen. */
    public void logoutUserExplicit(Activity activity) {
        DriverLogoutRuntime.revoke(context, getHeader());
        DriverPushRuntime.beforeLogout(context);
        DriverTrackingRuntime.stop(context, DriverTrackingLease.StopReason.SESSION_CHANGED);
        clearSession();
        open(activity, ActivityLogin.class);
    }

    /**
     * Ends the session after the server rejected a request, only if that request carried the
     * current credentials; returns whether it did.
     */
    public boolean invalidateIfCurrent(Activity activity, Map<String, String> requestHeaders) {
        boolean invalidated = DriverSessionResponseGuard.invalidateIfCurrent(
                DriverCommunicationRuntime.SESSION_LOCK, requestHeaders,
                new DriverSessionResponseGuard.State() {
                    @Override
                    public boolean isLoggedIn() {
                        return SessionManager.this.isLoggedIn();
                    }

                    @Override
                    public Map<String, String> headers() {
                        return getHeader();
                    }
                }, this::clearSession);
        if (invalidated) afterRejection(activity);
        return invalidated;
    }

    /** Ends the session after a rejection, whatever credentials the request carried. */
    public void logoutUser(Activity activity) {
        clearSession();
        afterRejection(activity);
    }

    private void afterRejection(Activity activity) {
        DriverTrackingRuntime.stop(context, DriverTrackingLease.StopReason.AUTH_REJECTED);
        open(activity, AlertActivity.class);
    }

    private void clearSession() {
        synchronized (DriverCommunicationRuntime.SESSION_LOCK) {
            DriverCommunicationRuntime.beforeSessionChange(context);
            // The push token belongs to the device, so the next sign-in can still send it.
            preferences.edit().clear().putString(DEVICE_TOKEN, getDeviceToken()).commit();
        }
    }

    private void open(Activity activity, Class<?> screen) {
        Context from = activity != null ? activity : context;
        from.startActivity(new Intent(from, screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private String text(String key) {
        String value = preferences.getString(key, "");
        return value == null ? "" : value;
    }
}
