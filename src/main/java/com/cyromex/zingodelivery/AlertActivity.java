/*
 * Shows the alert layout, whose one button opens the login screen; the code does not finish this
 * activity after starting login.
 */
package com.cyromex.zingodelivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.cyromex.zingodelivery.ui.ActivityLogin;

public class AlertActivity extends AppCompatActivity {
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        loginButton=findViewById(R.id.restbutt);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // A plain explicit intent with no extras or flags, so the login screen opens with
                 // no state carried over from here.
                 Intent intent = new Intent(AlertActivity.this, ActivityLogin.class);
                 startActivity(intent);
            }
        });
    }
}
