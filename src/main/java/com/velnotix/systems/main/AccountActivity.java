/*
 * Fills activity_account once in onCreate from Utils.userInfo, which must already be loaded since
 * its fields are read with no null check, and closes on back. attachBaseContext wraps the context
 * with LocaleHelper so the screen's strings follow the app's chosen language.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

/**
 * The logged-in account, from Utils.userInfo: username, status, expiry, trial, connections and
 * creation date.
 */
public class AccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        initControl();
        setEventListener();
    }

    private void initControl() {
        ((TextView) findViewById(R.id.ID_TEXT_USERNAME)).setText(Utils.userInfo.username);
        ((TextView) findViewById(R.id.ID_TEXT_STATUS)).setText(Utils.userInfo.status);
        // "null" or empty means no expiry, as on the home screen
        TextView tvExpiry = findViewById(R.id.ID_TEXT_EXPIRY);
        if (Utils.userInfo.exp_date == null || Utils.userInfo.exp_date.equals("null") || Utils.userInfo.exp_date.isEmpty()) {
            tvExpiry.setText(R.string.unlimited);
        } else {
            // Any other value must be numeric text, or Long.parseLong throws; turning the number
            // into a date is left to Utils.convertTime.
            tvExpiry.setText(Utils.convertTime(this, Long.parseLong(Utils.userInfo.exp_date)));
        }
        ((TextView) findViewById(R.id.ID_TEXT_TRIAL)).setText("1".equals(Utils.userInfo.is_trial) ? R.string.yes : R.string.no);
        ((TextView) findViewById(R.id.ID_TEXT_ACTIVE_CONS)).setText(Utils.userInfo.active_cons);
        ((TextView) findViewById(R.id.ID_TEXT_MAX_CONS)).setText(Utils.userInfo.max_connections);
        // SplashActivity has already turned created_at into a date
        ((TextView) findViewById(R.id.ID_TEXT_CREATED)).setText(Utils.userInfo.created_at);
    }

    private void setEventListener() {
        findViewById(R.id.ID_TEXT_BACK).setOnClickListener(v -> finish());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
