/*
 * The frequently-asked-questions screen opened from the profile tab: the questions a driver asks
 * about missions, earnings, payouts and the account, with their answers, under a toolbar whose
 * back arrow closes the screen with the same slide as the other screens.
 */
package com.cyromex.zingodelivery.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.cyromex.zingodelivery.R;

public class FAQActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        ButterKnife.bind(this);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }
}
