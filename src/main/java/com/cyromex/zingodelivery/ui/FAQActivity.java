/*
 * The frequently-asked-questions screen opened from the profile tab. For now it shows its layout
 * with the toolbar bound; the questions and the toolbar's back action come with the profile work.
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
    }
}
