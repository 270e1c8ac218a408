/*
 * Shows the app's installed version in one text view and closes on Back. onCreate inflates the
 * layout, fills the text once and wires Back to finish; attachBaseContext applies the same locale
 * wrapper as the other settings screens.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.LocaleHelper;

/**
 * Shows the installed version of the app, as the package manager reports it.
 */
public class UpdateSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_update);

        initControl();
        setEventListener();
    }

    private void initControl() {
        TextView tvVersion = findViewById(R.id.ID_TEXT_VERSION);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For versionName "2.1" and versionCode 15 the text reads "2.1 (15)"; String.format
            // uses the default locale for the number.
            tvVersion.setText(String.format("%s (%d)", info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setEventListener() {
        findViewById(R.id.ID_TEXT_BACK).setOnClickListener(v -> finish());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
