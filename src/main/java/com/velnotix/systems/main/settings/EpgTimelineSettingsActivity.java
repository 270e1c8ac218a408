/*
 * Shows two radio pairs that edit two booleans held in memory. initControl loads both from shared
 * preferences and draws them, each row click sets one value and redraws through showChoice, and
 * Save writes both back before closing. initControl must run before setEventListener, since
 * showChoice needs every image view already found. Nothing is written until Save, so Back, or
 * leaving the screen any other way, keeps the stored values.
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
 * EPG settings, both "true" by default: "is_all_channels" also lists the channels that have no
 * guide, and "skin_epg" hides the programme details panel under the guide. Saved when Save is
 * pressed; Back discards them.
 */
public class EpgTimelineSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout llAllChannels;
    LinearLayout llGuideChannels;
    LinearLayout llGuideOnly;
    LinearLayout llGuideDetails;
    ImageView ivAllChannels;
    ImageView ivGuideChannels;
    ImageView ivGuideOnly;
    ImageView ivGuideDetails;
    TextView tvBtnSave;
    TextView tvBtnBack;

    boolean bIsAllChannels;
    boolean bIsSkinEpg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_epg_timeline);

        initControl();
        setEventListener();
    }

    private void initControl() {
        llAllChannels = findViewById(R.id.ID_LL_ALL_CHANNELS);
        llGuideChannels = findViewById(R.id.ID_LL_GUIDE_CHANNELS);
        llGuideOnly = findViewById(R.id.ID_LL_GUIDE_ONLY);
        llGuideDetails = findViewById(R.id.ID_LL_GUIDE_DETAILS);
        ivAllChannels = findViewById(R.id.ID_IMG_ALL_CHANNELS);
        ivGuideChannels = findViewById(R.id.ID_IMG_GUIDE_CHANNELS);
        ivGuideOnly = findViewById(R.id.ID_IMG_GUIDE_ONLY);
        ivGuideDetails = findViewById(R.id.ID_IMG_GUIDE_DETAILS);
        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
        // stored text reads as false.
        bIsAllChannels = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)));
        bIsSkinEpg = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "skin_epg", String.valueOf(true)));
        showChoice();
    }

    private void setEventListener() {
        llAllChannels.setOnClickListener(this);
        llGuideChannels.setOnClickListener(this);
        llGuideOnly.setOnClickListener(this);
        llGuideDetails.setOnClickListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.onAttach first, so this screen's
        // resources come from the context that call returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onClick(View view) {
        // Each row sets its value rather than toggling it, so clicking the chosen row again
        // changes nothing. The two rows of a pair write opposite values into the same field.
        if (view == llAllChannels) {
            bIsAllChannels = true;
        } else if (view == llGuideChannels) {
            bIsAllChannels = false;
        } else if (view == llGuideOnly) {
            bIsSkinEpg = true;
        } else if (view == llGuideDetails) {
            bIsSkinEpg = false;
        } else if (view == tvBtnSave) {
            // Stored as the string "true" or "false", which is the form initControl reads back.
            Utils.setSharePreferenceValue(this, "is_all_channels", String.valueOf(bIsAllChannels));
            Utils.setSharePreferenceValue(this, "skin_epg", String.valueOf(bIsSkinEpg));
            finish();
            // Returns before showChoice because the screen is closing. A view that matches no
            // branch falls through and only redraws.
            return;
        } else if (view == tvBtnBack) {
            finish();
            return;
        }
        showChoice();
    }

    private void showChoice() {
        // The second image of each pair uses the inverted test, so exactly one of the two shows as
        // on.
        ivAllChannels.setBackgroundResource(bIsAllChannels ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
        ivGuideChannels.setBackgroundResource(bIsAllChannels ? android.R.drawable.radiobutton_off_background : android.R.drawable.radiobutton_on_background);
        ivGuideOnly.setBackgroundResource(bIsSkinEpg ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
        ivGuideDetails.setBackgroundResource(bIsSkinEpg ? android.R.drawable.radiobutton_off_background : android.R.drawable.radiobutton_on_background);
    }
}
