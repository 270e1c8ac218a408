/*
 * Lets the user pick a 12- or 24-hour clock and keeps the pick in the default shared preferences.
 * onCreate inflates the layout, then initControl finds the views, loads the saved value into
 * bIsTimeFormat24 and draws the radio marks, and only then does setEventListener attach this
 * activity as the click listener of the four clickable views. The two rows change only the
 * in-memory field and redraw. Utils.getShortTime reads the same key, so the guide's time bar
 * follows whatever Save stored.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

/**
 * Settings screen for the clock: 12 or 24 hours, saved as "true"/"false" under "is_time_format_24"
 * when Save is pressed; Back discards the choice.
 */
public class TimeFormatSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout llFormat12;
    LinearLayout llFormat24;
    ImageView ivFormat12;
    ImageView ivFormat24;
    TextView tvBtnSave;
    TextView tvBtnBack;

    /**
     * The choice on screen; it can differ from the stored value until Save writes it.
     */
    boolean bIsTimeFormat24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_time_format);

        // initControl must run first, since setEventListener dereferences the views it looks up.
        initControl();
        setEventListener();
    }

    private void initControl() {
        llFormat12 = findViewById(R.id.ID_LL_FORMAT_12);
        llFormat24 = findViewById(R.id.ID_LL_FORMAT_24);
        ivFormat12 = findViewById(R.id.ID_IMG_FORMAT_12);
        ivFormat24 = findViewById(R.id.ID_IMG_FORMAT_24);
        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        // A missing key falls back to "false", so a first visit shows 12 hours;
        // Boolean.parseBoolean reads any text other than "true" (in any case) as false too.
        bIsTimeFormat24 = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        showChoice();
    }

    private void setEventListener() {
        llFormat12.setOnClickListener(this);
        llFormat24.setOnClickListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resource is read, so this screen's strings come in the
        // locale LocaleHelper applies.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity with the fields set in initControl.
        if (view == llFormat12) {
            bIsTimeFormat24 = false;
            showChoice();
        } else if (view == llFormat24) {
            bIsTimeFormat24 = true;
            showChoice();
        } else if (view == tvBtnSave) {
            Utils.setSharePreferenceValue(this, "is_time_format_24", String.valueOf(bIsTimeFormat24));
            finish();
        } else if (view == tvBtnBack) {
            finish();
        }
    }

    private void showChoice() {
        // Exactly one image gets the "on" drawable: with bIsTimeFormat24 true the 12-hour image is
        // off and the 24-hour image is on, and the reverse when it is false.
        ivFormat12.setBackgroundResource(bIsTimeFormat24 ? android.R.drawable.radiobutton_off_background : android.R.drawable.radiobutton_on_background);
        ivFormat24.setBackgroundResource(bIsTimeFormat24 ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
    }
}
