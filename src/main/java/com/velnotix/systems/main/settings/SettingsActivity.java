/*
 * Main settings menu: each row opens a settings screen, a help video or a parental password
 * dialog. onCreate must run initControl before setEventListener, because the listeners are
 * attached to the views that initControl looks up. A self re-posting runnable refreshes the clock
 * from onCreate until onDestroy. The background and logo come from shared static state in Utils
 * and the "current_skin_index" preference. The parental dialog checks the "parental_password"
 * preference before it opens ParentalSettingsActivity.
 */
package com.velnotix.systems.main.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.main.AddExternalPlayerActivity;
import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.YoutubeActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {

    /**
     * One row per menu entry; onClick matches the clicked view against these fields by identity.
     */
    RelativeLayout rlGeneralSettings;
    RelativeLayout rlAbout;
    RelativeLayout rlTimeFormat;
    RelativeLayout rlParentalControl;
    RelativeLayout rlEpgTimeline;
    RelativeLayout rlSkinControl;
    RelativeLayout rlPlayerSettings;
    RelativeLayout rlExternalPlayer;
    RelativeLayout rlUpdate;

    TextView tvCurrentTime;
    TextView tvCurrentDate;
    Handler m_timeHandler = new Handler();

    /**
     * Self re-posting clock tick, the same as the player screen. It starts in onCreate and
     * reschedules itself every AppConstants.UPDATE_TIME_DELAY milliseconds until onDestroy.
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
        setContentView(R.layout.activity_settings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();

        // The first tick runs immediately, and each later one is chained by the runnable itself.
        m_timeHandler.post( runnableUpdateTime );
        // The date is formatted once; only the time is refreshed by the tick.
        SimpleDateFormat sdf1 = new SimpleDateFormat("E, MMM d, yyyy");
        String currentDate = sdf1.format(Utils.CurrentTime());
        tvCurrentDate.setText(currentDate);

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick chain, which would otherwise repost forever and hold this activity.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
        {
            v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
            // The focus drawable replaces the row's background while focused, and the row grows by
            // 5% over 200 ms.
            v.setBackgroundResource(R.drawable.focus);
        } else {
            v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            // Clearing to null removes any background the row had in its layout as well, not just
            // the focus drawable.
            v.setBackground(null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == rlGeneralSettings)
        {
            startActivity(new Intent(this, GeneralSettingsActivity.class));
        }
        else if (view == rlAbout)
        {
            // A null, empty or invalid help URL shows a toast and stops here, so neither player is
            // started.
            if (Utils.securityInfo.helpYoutubeUrl == null || Utils.securityInfo.helpYoutubeUrl.isEmpty() || !Utils.isValidUrl(Utils.securityInfo.helpYoutubeUrl))
            {
                Toast.makeText(this, R.string.no_help_video, Toast.LENGTH_LONG).show();
                return;
            }
            if (Utils.securityInfo.helpYoutubeUrl.contains("www.youtube.com"))
            {
                String youTubeVideoId = Utils.securityInfo.helpYoutubeUrl.replace("https://www.youtube.com/watch?v=", "");
                // When the URL is only the prefix, the id is empty and nothing opens, with no
                // message.
                if (!youTubeVideoId.isEmpty())
                {
                    Intent videoIntent = new Intent(this, YoutubeActivity.class);
                    videoIntent.putExtra("streamUrl", youTubeVideoId);
                    videoIntent.putExtra("bIsIntroVideo", true);
                    startActivity(videoIntent);
                }
            }
            else if (Utils.securityInfo.helpYoutubeUrl.endsWith("mp4"))
            {
                // Direct MP4 links go to the in-app player with the full URL. A URL matching
                // neither this test nor the YouTube test does nothing when clicked.
                Intent videoIntent = new Intent(this, ExoPlayerActivity.class);
                videoIntent.putExtra("streamUrl", Utils.securityInfo.helpYoutubeUrl);
                videoIntent.putExtra("bIsIntroVideo", true);
                videoIntent.putExtra("videoName", "Intro Video");
                // Forwards the videoIndex extra this activity was started with, or 0 when that
                // extra is absent.
                videoIntent.putExtra("videoIndex", getIntent().getIntExtra("videoIndex", 0));
                startActivity(videoIntent);
            }

        }
        else if (view == rlTimeFormat)
        {
            startActivity(new Intent(this, TimeFormatSettingsActivity.class));
        }
        else if (view == rlParentalControl)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.parental_dialog, null, false);

            // A new dialog and view tree are built on every click, so the fields always start
            // empty.
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
            dialog.setContentView(rootView);

            TextView tvHeader = rootView.findViewById(R.id.ID_TEXT_HEADER);
            EditText edPassword = rootView.findViewById(R.id.ID_EDIT_PASSWORD);
            EditText edConfirmPassword = rootView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
            TextView tvBtnSetPassword = rootView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

            // The mode is chosen from whether a password is stored when the dialog opens; the
            // button listener rereads the preference on each press.
            if (Utils.getSharePreferenceValue(this, "parental_password", "").isEmpty())
            {
                tvHeader.setText(getString(R.string.set_password));
                tvBtnSetPassword.setText(getString(R.string.set_password));
            }
            else
            {
                tvHeader.setText(getString(R.string.confirm_password));
                tvBtnSetPassword.setText(getString(R.string.confirm_password));
            }

            // The lambda captures the dialog and the edit fields; the dialog is dismissed only
            // after a successful check, so wrong input leaves it open for another try.
            tvBtnSetPassword.setOnClickListener(v -> {
                if (Utils.getSharePreferenceValue(this, "parental_password", "").isEmpty())
                {
                    // First-time setup needs a non-empty password typed the same in both fields,
                    // then stores it and opens the parental screen.
                    if (edPassword.getText().toString().isEmpty())
                    {
                        Toast.makeText(this, "New password is unset!", Toast.LENGTH_SHORT).show();
                    }
                    else if (!edPassword.getText().toString().equals(edConfirmPassword.getText().toString()))
                    {
                        Toast.makeText(this, "Please confirm password!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Utils.setSharePreferenceValue(this, "parental_password", edPassword.getText().toString());
                        startActivity(new Intent(this, ParentalSettingsActivity.class));
                        dialog.dismiss();
                    }

                }
                else
                {
                    // With a password already stored, both fields must match each other and the
                    // stored value. For example, two empty fields match each other but then fail
                    // against a stored "1234" with "Password is incorrect!".
                    if (!edPassword.getText().toString().equals(edConfirmPassword.getText().toString()))
                    {
                        Toast.makeText(this, "Please confirm password!", Toast.LENGTH_SHORT).show();
                    }
                    else if (!edPassword.getText().toString().equals(Utils.getSharePreferenceValue(this, "parental_password", "")))
                    {
                        Toast.makeText(this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The value written here equals the stored one, because the check above
                        // has just compared them.
                        Utils.setSharePreferenceValue(this, "parental_password", edPassword.getText().toString());

                        startActivity(new Intent(this, ParentalSettingsActivity.class));
                        dialog.dismiss();
                    }
                }
            });

            // show is called after the listener is attached, so the button responds from the first
            // frame.
            dialog.show();
        }
        else if (view == rlEpgTimeline)
        {
            startActivity(new Intent(this, EpgTimelineSettingsActivity.class));
        }
        else if (view == rlSkinControl)
        {
            startActivity(new Intent(this, SkinControlSettingsActivity.class));
        }
        else if (view == rlPlayerSettings)
        {
            startActivity(new Intent(this, PlayerSettingsActivity.class));
        }
        else if (view == rlExternalPlayer)
        {
            startActivity(new Intent(this, AddExternalPlayerActivity.class));
        }
        else if (view == rlUpdate)
        {
            startActivity(new Intent(this, UpdateSettingsActivity.class));
        }
    }

    private void initControl() {
        rlGeneralSettings = findViewById(R.id.ID_RL_GENERAL_SETTINGS);
        rlAbout = findViewById(R.id.ID_RL_ABOUT);
        rlTimeFormat = findViewById(R.id.ID_RL_TIME_FORMAT);
        rlParentalControl = findViewById(R.id.ID_RL_PARENTAL_CONTROL);
        rlEpgTimeline = findViewById(R.id.ID_RL_EPG_TIMELINE);
        rlSkinControl = findViewById(R.id.ID_RL_SKIN_CONTROL);
        rlPlayerSettings = findViewById(R.id.ID_RL_PLAYER_SETTINGS);
        rlExternalPlayer = findViewById(R.id.ID_RL_EXTERNAL_PLAYER_SETTINGS);
        rlUpdate = findViewById(R.id.ID_RL_UPDATE_SETTINGS);

        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);

        ImageView imgBack = findViewById(R.id.ID_IMG_BACKGROUND);
        // Skin index 0 sets the background drawable, but because 0 is not 4, a static bitmap or
        // GIF in Utils can still override it in the chain below.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0)
        {
            imgBack.setBackgroundResource(R.drawable.background);
        }

        // The default index 4 gives a flat dark colour and skips the static bitmap and GIF
        // backgrounds entirely.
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
            // GIF bytes are always loaded, but animation starts only when the device is not
            // flagged as a Fire Stick.
            if (!Utils.bIsFireStick)
            {
                gifBackground.startAnimation();
            }
        }

        // The bitmap logo wins over the GIF logo. Only the bitmap branch null-checks ivLogo; the
        // GIF branch calls it directly.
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
        // Focus scaling is wired only on television devices; every device gets the click
        // listeners.
        if (Utils.checkIsTelevision(this))
        {
            rlGeneralSettings.setOnFocusChangeListener(this);
            rlAbout.setOnFocusChangeListener(this);
            rlTimeFormat.setOnFocusChangeListener(this);
            rlParentalControl.setOnFocusChangeListener(this);
            rlEpgTimeline.setOnFocusChangeListener(this);
            rlSkinControl.setOnFocusChangeListener(this);
            rlPlayerSettings.setOnFocusChangeListener(this);
            rlExternalPlayer.setOnFocusChangeListener(this);
            rlUpdate.setOnFocusChangeListener(this);
        }

        rlGeneralSettings.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        rlTimeFormat.setOnClickListener(this);
        rlParentalControl.setOnClickListener(this);
        rlEpgTimeline.setOnClickListener(this);
        rlSkinControl.setOnClickListener(this);
        rlPlayerSettings.setOnClickListener(this);
        rlExternalPlayer.setOnClickListener(this);
        rlUpdate.setOnClickListener(this);
    }

    private void setTimeInfo() {
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat;
        // Any stored text other than "true" selects the 12-hour format.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false))))
        {
            dateFormat = new SimpleDateFormat("HH:mm");
        }
        else
        {
            dateFormat = new SimpleDateFormat("h:mm a");
        }
        // With the 24-hour setting, 14:05 shows as "14:05"; otherwise as "2:05 PM".
        String time = dateFormat.format(c.getTime());
        tvCurrentTime.setText(time);
    }


}
