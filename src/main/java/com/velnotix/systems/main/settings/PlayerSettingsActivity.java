/*
 * Shows a three-way player choice as radio-style images and keeps it in the shared preference
 * "is_exo_player" as "0", "1" or "2". onCreate lays out the screen, styles the background and
 * logo, wires the listeners, starts the clock tick and marks the stored choice. Clicks only change
 * the in-memory isExoPlayer and the images. Save writes that value and closes the screen; Back
 * closes it without writing.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PlayerSettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {

    /**
     * The three clickable rows map in order to the stored values 0, 1 and 2; ivPlayer1..3 are the
     * matching radio images that onCreate and onClick switch on and off.
     */
    LinearLayout llPlayer1;
    LinearLayout llPlayer2;
    LinearLayout llPlayer3;
    ImageView ivPlayer1;
    ImageView ivPlayer2;
    ImageView ivPlayer3;
    TextView tvBtnSave;
    TextView tvBtnBack;

    TextView tvCurrentItem;
    TextView tvCurrentTime;
    TextView tvCurrentDate;

    Handler m_timeHandler = new Handler();
    /**
     * Holds the pending choice between onCreate and Save; it is written to preferences only when
     * Save is clicked.
     */
    int isExoPlayer;

    /**
     * Re-posts itself after every run, so once started in onCreate the clock keeps ticking on the
     * main thread every AppConstants.UPDATE_TIME_DELAY milliseconds until onDestroy removes it.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed( runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_player_settings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();

        // post runs the first tick at once, so the time is filled in before the first delay
        // passes.
        m_timeHandler.post( runnableUpdateTime );
        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), getString(R.string.player_settings)));

        // The value is kept as a string, so a stored value that is not a number makes
        // Integer.parseInt throw here; with nothing stored, the default "2" marks the third row.
        isExoPlayer = Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2"));
        if (isExoPlayer == 1) {
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }
        else if (isExoPlayer == 0) {
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }
        else {
            // Reached for 2 and for any other number, such as 5. In that case the third image is
            // on but isExoPlayer stays 5, and Save writes "5" back unless a row is clicked first.
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        }
        // The date is set only once here; the repeating tick updates only the time, so a screen
        // left open past midnight keeps the old date.
        SimpleDateFormat sdf1 = new SimpleDateFormat("E, MMM d, yyyy");
        String currentDate = sdf1.format(Utils.CurrentTime());
        tvCurrentDate.setText(currentDate);

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.onAttach before the activity uses it, so
        // the getString calls in onCreate resolve through that wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the self re-posting runnable would keep running, and keep a
        // reference to this activity, after it is destroyed.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
        {
            // A slight 2% enlargement marks the focused row; this is only registered on television
            // devices, where focus moves with a remote.
            v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
        } else {
            v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields set in initControl. Clicking a row sets
        // isExoPlayer to 0, 1 or 2 and turns exactly that image on.
        if (view == llPlayer1)
        {
            isExoPlayer = 0;
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }
        else if (view == llPlayer2)
        {
            isExoPlayer = 1;
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }
        else if (view == llPlayer3)
        {
            isExoPlayer = 2;
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        }
        else if (view == tvBtnSave)
        {
            // Stored as text, for example 1 becomes "1", which is the form onCreate parses back.
            Utils.setSharePreferenceValue(this, "is_exo_player", String.valueOf(isExoPlayer));
            finish();
        }
        else if (view == tvBtnBack)
        {
            // Leaves without saving, so any row clicks made here are dropped and the stored
            // preference stays unchanged.
            finish();
        }
    }

    private void initControl() {

        tvCurrentItem = findViewById(R.id.ID_TEXT_CURRENT_ITEM);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);

        llPlayer1 = findViewById(R.id.ID_LL_PLAYER_1);
        llPlayer2 = findViewById(R.id.ID_LL_PLAYER_2);
        llPlayer3 = findViewById(R.id.ID_LL_PLAYER_3);
        ivPlayer1 = findViewById(R.id.ID_IMG_PLAYER_1);
        ivPlayer2 = findViewById(R.id.ID_IMG_PLAYER_2);
        ivPlayer3 = findViewById(R.id.ID_IMG_PLAYER_3);
        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        ImageView imgBack = findViewById(R.id.ID_IMG_BACKGROUND);
        // The preference is read twice. Index 0 sets the drawable, but because 0 is not 4 the
        // bitmap or GIF branch below can still replace it; index 4, also the default, gives a flat
        // dark colour instead.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0)
        {
            imgBack.setBackgroundResource(R.drawable.background);
        }

        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 4)
        {
            imgBack.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        }
        else if (Utils.bitmapBackground != null)
        {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            GifImageView ivBack = findViewById(R.id.ID_GIF_BACKGROUND);
            ivBack.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null)
        {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.VISIBLE);
            gifBackground.setBytes(Utils.gifBackground);
            // On a Fire Stick the GIF bytes are loaded but the animation is never started, so only
            // a still frame shows.
            if (!Utils.bIsFireStick)
            {
                gifBackground.startAnimation();
            }
        }

        // A bitmap logo takes precedence over a GIF logo; when neither is set, the layout's own
        // logo views stay as inflated.
        if (Utils.bitmapLogo != null)
        {
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.GONE);
            if (ivLogo != null)
                ivLogo.setImageDrawable(Utils.bitmapLogo);
        }
        else if (Utils.gifLogo != null)
        {
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO);
            ivLogo.setVisibility(View.GONE);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.VISIBLE);
            gifLogo.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick)
            {
                gifLogo.startAnimation();
            }
        }
    }

    private void setEventListener() {
        // Focus listeners are added only on television devices, while click listeners below are
        // added on every device.
        if (Utils.checkIsTelevision(this))
        {
            llPlayer1.setOnFocusChangeListener(this);
            llPlayer2.setOnFocusChangeListener(this);
            llPlayer3.setOnFocusChangeListener(this);
            tvBtnSave.setOnFocusChangeListener(this);
            tvBtnBack.setOnFocusChangeListener(this);
        }

        llPlayer1.setOnClickListener(this);
        llPlayer2.setOnClickListener(this);
        llPlayer3.setOnClickListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    private void setTimeInfo() {
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat;
        // Boolean.parseBoolean is true only for "true", ignoring case; at 14:05 the two formats
        // give "14:05" and "2:05 PM".
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false))))
        {
            dateFormat = new SimpleDateFormat("HH:mm");
        }
        else
        {
            dateFormat = new SimpleDateFormat("h:mm a");
        }
        String time = dateFormat.format(c.getTime());
        tvCurrentTime.setText(time);
    }


}
