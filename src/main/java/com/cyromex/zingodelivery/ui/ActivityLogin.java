/*
 * The sign-in screen. The driver types a phone number and password; DriverLoginForm checks them
 * locally and lets one request run at a time while the progress shows. signIn is shared with the
 * SMS-code screen: it sends the sign-in request, with the stored push token when
 * DriverPushRuntime accepts it, and on a reply with status true stores the session, starts the
 * new session for informative notifications, push and sign-out, and opens DrawerActivity on a new
 * task with the extras the screen was started with, so a tapped mission survives sign-in. A
 * refusal shows the server's message; a transport failure shows the connection message for
 * network faults and the generic one otherwise. login_support opens VerifyMobileActivity for the
 * phone typed.
 */
package com.cyromex.zingodelivery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.ButterKnife;

import com.cyromex.zingodelivery.Common.DriverCommunicationRuntime;
import com.cyromex.zingodelivery.Common.DriverLoginFailureCode;
import com.cyromex.zingodelivery.Common.DriverLoginForm;
import com.cyromex.zingodelivery.Common.DriverLogoutRuntime;
import com.cyromex.zingodelivery.Common.DriverPushRuntime;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.DrawerActivity;
import com.cyromex.zingodelivery.Models.LoginPojo;
import com.cyromex.zingodelivery.R;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityLogin extends AppCompatActivity {
    EditText loginMailEdt;
    EditText loginPswdEdt;
    AppCompatButton loginTxt;
    ProgressBar loginProgress;

    private final DriverLoginForm form = new DriverLoginForm();
    private TextView loginError;

    /** Told when a sign-in request has ended: message is null when the home screen opened. */
    interface SignInListener {
        void onSignInDone(String message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        loginError = findViewById(R.id.login_error);
    }

    void onViewClicked(View view) {
        String phone = loginMailEdt.getText().toString();
        if (view.getId() == R.id.login_support) {
            // The launch extras travel on, so a sign-in by SMS code also keeps a tapped mission.
            startActivity(new Intent(this, VerifyMobileActivity.class).putExtras(getIntent())
                    .putExtra(VerifyMobileActivity.EXTRA_PHONE, DriverLoginForm.phoneIdentifier(phone)));
            return;
        }
        String password = loginPswdEdt.getText().toString();
        DriverLoginForm.Error error = DriverLoginForm.validate(phone, password);
        if (error != DriverLoginForm.Error.NONE) {
            showError(getString(error == DriverLoginForm.Error.PHONE
                    ? R.string.login_phone_invalid : R.string.login_password_required));
            return;
        }
        if (!form.tryBegin()) return;
        showError(null);
        loginProgress.setVisibility(View.VISIBLE);
        loginTxt.setText(R.string.login_loading);
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", DriverLoginForm.phoneIdentifier(phone));
        params.put("password", password);
        signIn(this, "login", params, message -> {
            form.finish();
            loginProgress.setVisibility(View.GONE);
            loginTxt.setText(R.string.login_action);
            showError(message);
        });
    }

    private void showError(String message) {
        loginError.setText(message);
        loginError.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends one sign-in request to endPoint with params and, on a reply with status true, makes
     * the session and opens DrawerActivity in place of every screen of the task. Replies that
     * arrive after the screen is gone are dropped.
     */
    static void signIn(Activity activity, String endPoint, HashMap<String, String> params,
                       SignInListener listener) {
        SessionManager sessionManager = new SessionManager(activity);
        String token = sessionManager.getDeviceToken();
        if (!token.isEmpty() && DriverPushRuntime.isValidLoginToken(token)) {
            params.put("device_token", token);
            params.put("device_type", "android");
        }
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        apiInterface.login(endPoint, params).enqueue(new Callback<LoginPojo>() {
            @Override
            public void onResponse(Call<LoginPojo> call, Response<LoginPojo> response) {
                if (activity.isDestroyed()) return;
                LoginPojo body = response.body();
                if (!response.isSuccessful() || body == null || !body.getStatus()) {
                    String message = body == null ? null : body.getMessage();
                    listener.onSignInDone(message == null || message.trim().isEmpty()
                            ? activity.getString(R.string.login_generic_error) : message);
                    return;
                }
                sessionManager.createLoginSession(body.getDriverId(), body.getAuthToken(),
                        body.getName(), body.getPhone(), body.getCurrency());
                DriverCommunicationRuntime.beforeSessionChange(activity);
                DriverPushRuntime.onSessionCreated(activity);
                DriverLogoutRuntime.onSessionChanged();
                listener.onSignInDone(null);
                Intent home = new Intent(activity, DrawerActivity.class);
                if (activity.getIntent().getExtras() != null) home.putExtras(activity.getIntent().getExtras());
                home.removeExtra(VerifyMobileActivity.EXTRA_PHONE);
                activity.startActivity(home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            }

            @Override
            public void onFailure(Call<LoginPojo> call, Throwable t) {
                if (!activity.isDestroyed()) listener.onSignInDone(failureMessage(activity, t));
            }
        });
    }

    /** The connection message for network faults, the generic one for anything else. */
    static String failureMessage(Context context, Throwable t) {
        switch (DriverLoginFailureCode.classify(t)) {
            case DNS_LOOKUP_FAILED:
            case NETWORK_TIMEOUT:
            case CONNECT_FAILED:
            case SOCKET_FAILURE:
            case TLS_FAILURE:
                return context.getString(R.string.login_connection_error);
            default:
                return context.getString(R.string.login_generic_error);
        }
    }
}
