/*
 * Sign-in by SMS code. It opens for the phone typed on the login screen and at once asks the
 * server to send a code (forgot_password), again on txt_resend, showing the server's answer.
 * While the screen exists it listens for the local "otp" broadcast that MySMSBroadCastReceiver
 * sends for a received SMS and puts the code's digits into the PIN field. txt_next sends phone and
 * code to verify_otp through ActivityLogin.signIn, so a valid code signs the driver in exactly as
 * the password does; a wrong or expired code shows the server's message.
 */
package com.cyromex.zingodelivery.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.chaos.view.PinView;
import com.cyromex.zingodelivery.Common.CommonFunctions;
import com.cyromex.zingodelivery.Common.DriverLoginForm;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.SendOtpResponse;
import com.cyromex.zingodelivery.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyMobileActivity extends AppCompatActivity {
    /** The phone the code is sent to, as typed on the login screen. */
    public static final String EXTRA_PHONE = "LUCE_LOGIN_PHONE";

    Toolbar toolbar;
    TextView txtVerify;
    PinView passwordField;
    TextView txtResend;
    TextView txtNext;

    private final DriverLoginForm form = new DriverLoginForm();
    private String phone;

    private final BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = otpDigits(intent.getStringExtra("message"), passwordField.getItemCount());
            if (code != null) passwordField.setText(code);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);
        ButterKnife.bind(this);
        phone = DriverLoginForm.phoneIdentifier(getIntent().getStringExtra(EXTRA_PHONE));
        toolbar.setNavigationOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.otp_mbl_num_txt)).setText(phone);
        LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, new IntentFilter("otp"));
        // Android hands received SMS to MySMSBroadCastReceiver only with this permission; without
        // it the driver types the code.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 622);
        }
        sendOtp();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
        super.onDestroy();
    }

    void onViewClicked(View view) {
        if (view.getId() == R.id.txt_resend) {
            sendOtp();
        } else if (view.getId() == R.id.txt_next && form.tryBegin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("otp", String.valueOf(passwordField.getText()).trim());
            ActivityLogin.signIn(this, "verify_otp", params, message -> {
                form.finish();
                if (message != null) CommonFunctions.shortToast(this, message);
            });
        }
    }

    private void sendOtp() {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        APIClient.getClient().create(APIInterface.class).sendOtp(params).enqueue(new Callback<SendOtpResponse>() {
            @Override
            public void onResponse(Call<SendOtpResponse> call, Response<SendOtpResponse> response) {
                if (isDestroyed()) return;
                SendOtpResponse body = response.body();
                String message = body == null ? null : body.getMessage();
                CommonFunctions.shortToast(VerifyMobileActivity.this, message == null || message.trim().isEmpty()
                        ? getString(R.string.login_generic_error) : message);
            }

            @Override
            public void onFailure(Call<SendOtpResponse> call, Throwable t) {
                if (!isDestroyed()) {
                    CommonFunctions.shortToast(VerifyMobileActivity.this, ActivityLogin.failureMessage(VerifyMobileActivity.this, t));
                }
            }
        });
    }

    /** The first run of exactly count digits in the SMS text, or null when there is none. */
    static String otpDigits(String message, int count) {
        if (message == null) return null;
        Matcher matcher = Pattern.compile("(?<!\\d)\\d{" + count + "}(?!\\d)").matcher(message);
        return matcher.find() ? matcher.group() : null;
    }
}
