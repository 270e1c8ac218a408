/*
 * Lets the user pick one of five skin rows: initControl loads the stored index, each row click
 * sets skinIndex and redraws the radio images, and Save stores it. Saving an unchanged index only
 * closes the screen. A changed index is stored and the home screen is started again in a new task.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

/**
 * Settings screen for the skin: index 0 to 4 (4, the dark skin, by default), saved under
 * "current_skin_index" when Save is pressed; Back discards the choice.
 */
public class SkinControlSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Five rows and five images, matched by position to the ids in initControl, so row i selects
     * skin i.
     */
    LinearLayout[] llSkins = new LinearLayout[5];
    ImageView[] ivSkins = new ImageView[5];
    TextView tvBtnSave;
    TextView tvBtnBack;

    int skinIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_skin_control);

        initControl();
        setEventListener();
    }

    private void initControl() {
        int[] rowIds = {R.id.ID_LL_SKIN_0, R.id.ID_LL_SKIN_1, R.id.ID_LL_SKIN_2, R.id.ID_LL_SKIN_3, R.id.ID_LL_SKIN_4};
        int[] imageIds = {R.id.ID_IMG_SKIN_0, R.id.ID_IMG_SKIN_1, R.id.ID_IMG_SKIN_2, R.id.ID_IMG_SKIN_3, R.id.ID_IMG_SKIN_4};
        for (int i = 0; i < llSkins.length; i++) {
            llSkins[i] = findViewById(rowIds[i]);
            ivSkins[i] = findViewById(imageIds[i]);
        }
        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        // A stored value that is not a number makes parseInt throw. A value outside 0 to 4 shows
        // no row as chosen.
        skinIndex = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4"));
        showChoice();
    }

    private void setEventListener() {
        for (LinearLayout llSkin : llSkins) {
            llSkin.setOnClickListener(this);
        }
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onClick(View view) {
        if (view == tvBtnSave) {
            // The home screens choose their layout and views by skin once, when created, so a new
            // skin restarts the home screen the way the splash opens it.
            if (skinIndex != Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4"))) {
                // The index is compared with the stored value, so saving without a change keeps
                // the current home screen running.
                Utils.setSharePreferenceValue(this, "current_skin_index", String.valueOf(skinIndex));
                // Index 4 opens MainDarkActivity and every other index opens MainActivity. For
                // example, switching from 4 to 1 starts MainActivity.
                Intent intent = new Intent(this, skinIndex == 4 ? MainDarkActivity.class : MainActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, including
                // the old home screen, before the new one starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Runs in both cases. After a restart, it closes this screen if it is still running.
            finish();
        } else if (view == tvBtnBack) {
            finish();
        } else {
            for (int i = 0; i < llSkins.length; i++) {
                if (view == llSkins[i]) {
                    // The loop finds the clicked row's index. A view that is no row leaves
                    // skinIndex as it was, and the screen only redraws.
                    skinIndex = i;
                }
            }
            showChoice();
        }
    }

    private void showChoice() {
        for (int i = 0; i < ivSkins.length; i++) {
            ivSkins[i].setBackgroundResource(i == skinIndex ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
        }
    }
}
