/*
 * Edits two settings in memory, a live-pause on/off pair and a choice of subtitle size, and writes
 * them to shared preferences only on Save. initControl finds the views and loads the stored
 * values, setEventListener wires every row and button to onClick, and showChoice redraws the radio
 * images from the fields after each change. The font rows are handled by index: FONT_SIZES, the
 * row ids and the image ids line up position by position, so slot 2 is the 20 sp row.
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
 * General settings: pausing live TV ("enable_live_pause", "true"/"false") and the subtitle size in
 * sp ("preferred_font_size", 12 by default), saved when Save is pressed; Back discards them.
 */
public class GeneralSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Adding a size needs a new entry here plus matching ids in both arrays of initControl. The
     * two view arrays take their length from this one.
     */
    static final int[] FONT_SIZES = {12, 16, 20, 24};

    LinearLayout llPauseOn;
    LinearLayout llPauseOff;
    ImageView ivPauseOn;
    ImageView ivPauseOff;
    LinearLayout[] llFontSizes = new LinearLayout[FONT_SIZES.length];
    ImageView[] ivFontSizes = new ImageView[FONT_SIZES.length];
    TextView tvBtnSave;
    TextView tvBtnBack;

    boolean bIsLivePause;
    int fontSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);

        initControl();
        setEventListener();
    }

    private void initControl() {
        llPauseOn = findViewById(R.id.ID_LL_LIVE_PAUSE_ON);
        llPauseOff = findViewById(R.id.ID_LL_LIVE_PAUSE_OFF);
        ivPauseOn = findViewById(R.id.ID_IMG_LIVE_PAUSE_ON);
        ivPauseOff = findViewById(R.id.ID_IMG_LIVE_PAUSE_OFF);
        // Kept in the same order as FONT_SIZES; a mismatch would link a row to the wrong size.
        int[] rowIds = {R.id.ID_LL_FONT_SIZE_12, R.id.ID_LL_FONT_SIZE_16, R.id.ID_LL_FONT_SIZE_20, R.id.ID_LL_FONT_SIZE_24};
        int[] imageIds = {R.id.ID_IMG_FONT_SIZE_12, R.id.ID_IMG_FONT_SIZE_16, R.id.ID_IMG_FONT_SIZE_20, R.id.ID_IMG_FONT_SIZE_24};
        for (int i = 0; i < FONT_SIZES.length; i++) {
            llFontSizes[i] = findViewById(rowIds[i]);
            ivFontSizes[i] = findViewById(imageIds[i]);
        }
        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        // Live pause is off when nothing is stored.
        bIsLivePause = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "enable_live_pause", String.valueOf(false)));
        // A stored size that is not in FONT_SIZES, such as 14, is kept as it is and shows no font
        // row as chosen until one is clicked. A non-numeric value makes parseInt throw.
        fontSize = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
        showChoice();
    }

    private void setEventListener() {
        for (LinearLayout llFontSize : llFontSizes) {
            llFontSize.setOnClickListener(this);
        }
        llPauseOn.setOnClickListener(this);
        llPauseOff.setOnClickListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onClick(View view) {
        if (view == llPauseOn) {
            bIsLivePause = true;
        } else if (view == llPauseOff) {
            bIsLivePause = false;
        } else if (view == tvBtnSave) {
            Utils.setSharePreferenceValue(this, "enable_live_pause", String.valueOf(bIsLivePause));
            // The size is saved as a plain number string. VlcPlayerActivity reads this key and
            // converts it from sp when it builds its player.
            Utils.setSharePreferenceValue(this, "preferred_font_size", String.valueOf(fontSize));
            finish();
            return;
        } else if (view == tvBtnBack) {
            finish();
            return;
        } else {
            // Any other view is matched against the font rows. A click on a view that is none of
            // them leaves fontSize unchanged.
            for (int i = 0; i < FONT_SIZES.length; i++) {
                if (view == llFontSizes[i]) {
                    fontSize = FONT_SIZES[i];
                }
            }
        }
        showChoice();
    }

    private void showChoice() {
        ivPauseOn.setBackgroundResource(bIsLivePause ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
        ivPauseOff.setBackgroundResource(bIsLivePause ? android.R.drawable.radiobutton_off_background : android.R.drawable.radiobutton_on_background);
        for (int i = 0; i < FONT_SIZES.length; i++) {
            // Only the row whose size equals fontSize shows as on.
            ivFontSizes[i].setBackgroundResource(FONT_SIZES[i] == fontSize ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
        }
    }
}
