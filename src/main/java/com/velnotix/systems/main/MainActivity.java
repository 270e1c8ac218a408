/*
 * Runs the home screen: it picks one of several layouts from the stored "current_skin_index"
 * (default "4"), finds and wires whichever menu views that layout has, and keeps the clock, date,
 * expiry, connection count and weather current. When the AppConstants channel category list is
 * empty, it loads data through a chain of server requests, each started from the previous one's
 * callback: live categories, the EPG XML (skipped when bIsFireStick is set), live streams, movie
 * categories, movies, series categories and series. Those steps fill static AppConstants
 * collections that outlive this activity. Loading is shown through setVisibleLoading, whose hide
 * branch re-checks which menu entries have data. Two main-thread handlers repeat work until
 * onDestroy: the clock refresh and a 30-second reminder check that broadcasts "ReminderAction".
 */
package com.velnotix.systems.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import studios.codelight.weatherdownloaderlibrary.WeatherDownloader;
import studios.codelight.weatherdownloaderlibrary.model.WeatherData;

/**
 * Acts as its own listener for focus, clicks, weather results and location updates, so every
 * registered view ends up in onFocusChange or onClick, which tell views apart by comparing them
 * with the fields below.
 */
public class MainActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener, WeatherDownloader.WeatherDataDownloadListener, LocationListener {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when a
     * result comes back with this value.
     */
    public static final int LOCATION_PERMISSION = 612;
    /**
     * Menu tiles. Live, movies, series, catch-up and clear are found for every skin except 3;
     * settings and logout only for skins 0–2; radios only for indexes outside 0–3. Fields a skin
     * does not look up stay null, so any new use must sit behind the same skin check.
     */
    RelativeLayout rlLive;
    RelativeLayout rlMovies;
    RelativeLayout rlSeries;
    RelativeLayout rlRadios;
    RelativeLayout rlCatchup;
    RelativeLayout rlClear;
    RelativeLayout rlSettings;
    RelativeLayout rlLogout;

    /**
     * Containers for the menu entries (skins 0–2 only) and for the top bar, main area and loading
     * view (skins 0–3). Focus and click handlers go on the entry containers only for skin 2.
     */
    LinearLayout llLive;
    LinearLayout llMovies;
    LinearLayout llSeries;
    LinearLayout llCatchup;
    LinearLayout llClear;
    LinearLayout llSettings;
    LinearLayout llLogout;
    LinearLayout llTopBar;
    LinearLayout llMain;
    LinearLayout llLoadingLayout;

    /**
     * Text views. Clock, date and expiry are found for every skin; day, city, temperature, weather
     * and connection count only for skins 0–3; the user name only for indexes outside 0–3.
     */
    TextView tvCurrentTime;
    TextView tvCurrentDay;
    TextView tvCurrentDate;
    TextView tvCity;
    TextView tvTemperature;
    TextView tvExistingConnection;
    TextView tvExpireDate;
    TextView tvUserName;
    TextView tvWeather;

    /**
     * Menu labels, found for skins 0–3. On skin 3 they are the clickable entries themselves; on
     * skin 2 they are stretched along with their container when it gains focus.
     */
    TextView tvLive;
    TextView tvMovies;
    TextView tvSeries;
    TextView tvCatchup;
    TextView tvClear;
    TextView tvSettings;
    TextView tvLogout;

    /**
     * Top-bar icons, found only for indexes outside 0–3.
     */
    ImageView ivNotification;
    ImageView ivAccount;
    ImageView ivSettings;
    ImageView ivSwitchUser;

    /**
     * Weather icon, set from the condition name in onWeatherDownloadComplete.
     */
    ImageView ivWeather;
    /**
     * Main-thread handler that reruns runnableUpdateTime every AppConstants.UPDATE_TIME_DELAY
     * milliseconds until onDestroy removes it.
     */
    Handler m_timeHandler = new Handler();
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is set sends
     * the task to the background.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Holds the downloader started by the latest loadWeatherData call; each city lookup replaces
     * it with a new one.
     */
    WeatherDownloader mWeatherDownloader = null;
    /**
     * Separate handler for the reminder loop, so onDestroy can cancel it without touching the
     * clock loop.
     */
    Handler handlerReminder = new Handler();
    /**
     * Stays null until getLocation runs; onPause removes this activity's updates only when it is
     * set.
     */
    private LocationManager locationManager;
    /**
     * Every 30 seconds, walks the shared reminder list: entries whose programme has ended are
     * removed, and the first remaining entry that starts within 3000 seconds causes one
     * "ReminderAction" broadcast. Example: a start 40 minutes away gives 2400 seconds, under 3000,
     * so the broadcast goes out; a programme that has started but not ended gives a negative value
     * and also qualifies. The loop stops at that entry, so at most one broadcast goes out per run.
     */
    Runnable runnableReminder = new Runnable() {
        @Override
        public void run() {
            Date currentDate = Utils.CurrentTime();
            for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); ++i) {
                ItemTopic itemTopic = AppConstants.REMINDER_TOPIC_ARRAY.get(i);
                if (itemTopic.m_dateTopicEnd.before(currentDate)) {
                    // Removing at i and stepping i back keeps the next entry, which shifts down
                    // into slot i, from being skipped.
                    AppConstants.REMINDER_TOPIC_ARRAY.remove(i);
                    i--;
                    continue;
                }
                // Integer division drops the remainder, so 2,999,999 ms counts as 2999 seconds.
                long diffInMilliSec = itemTopic.m_dateTopicStart.getTime() - currentDate.getTime();
                long diffInSeconds = diffInMilliSec / 1000;
                if (diffInSeconds < 3000) {
                    Intent intent = new Intent();
                    intent.setAction("ReminderAction");
                    // llLoadingLayout is only assigned for skins 0–3 in initControl; other skins
                    // have no loading layout.
                    if (llLoadingLayout == null || llLoadingLayout.getVisibility() != View.VISIBLE)
                        sendBroadcast(intent);
                    break;
                }
            }
            // Reposts itself at the end of every run, including runs that broadcast, so the check
            // continues until onDestroy removes it.
            handlerReminder.postDelayed(runnableReminder, 30000);
        }
    };
    /**
     * Provider name chosen by getLocation, reused by onCreate when it requests updates on an
     * existing LocationManager.
     */
    private String provider;
    /**
     * Refreshes the clock text and schedules itself again; the first run is posted from onCreate
     * after the views are found.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    /**
     * Builds the screen in a fixed order: layout, background and logo, view lookup, listeners,
     * then texts and dialogs that use those views, then the reminder loop, weather and data
     * loading. Every view field is null until initControl runs, so nothing that touches them can
     * move above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the home screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // bIsFireStick always gets the nora layout whatever the stored skin; other devices map 0
        // and 1 to nora, 2 to retro, 3 to simple and any other value, including the default 4, to
        // the standard layout. The stored value must be an integer string or parseInt throws
        // NumberFormatException.
        if (Utils.bIsFireStick) {
            setContentView(R.layout.activity_main_nora);
        } else {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0)
                setContentView(R.layout.activity_main_nora);
            else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1)
                setContentView(R.layout.activity_main_nora);
            else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2)
                setContentView(R.layout.activity_main_retro);
            else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3)
                setContentView(R.layout.activity_main_simple);
            else
                setContentView(R.layout.activity_main);
        }

        // A bitmap background takes precedence over a GIF one; with neither, the layout's own
        // background stays. When bIsFireStick is set the GIF bytes are loaded but the animation is
        // not started.
        if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.VISIBLE);
            gifBackground.setBytes(Utils.gifBackground);
            if (!Utils.bIsFireStick) {
                gifBackground.startAnimation();
            }
        }

        // Same precedence for the logo: bitmap first, then GIF, and the GIF is not animated when
        // bIsFireStick is set.
        if (Utils.bitmapLogo != null) {
            findViewById(R.id.ID_IMG_LOGO).setVisibility(View.VISIBLE);
            findViewById(R.id.ID_GIF_IMG_LOGO).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.ID_IMG_LOGO)).setImageDrawable(Utils.bitmapLogo);
        } else if (Utils.gifLogo != null) {
            findViewById(R.id.ID_IMG_LOGO).setVisibility(View.GONE);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.VISIBLE);
            // Hands each decoded frame back unchanged.
            gifLogo.setOnFrameAvailable(bitmap -> {
                return bitmap;
            });
            gifLogo.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick) {
                gifLogo.startAnimation();
            }
        }

        // initControl finds the views for the current skin and setEventListener attaches handlers
        // to them, so the two calls cannot be swapped.
        initControl();
        setEventListener();

        // Posting instead of calling setTimeInfo directly starts the repeating clock loop.
        m_timeHandler.post(runnableUpdateTime);
        // Skins 0–3 show date and weekday separately, with the patterns "d MMMM yyyy" and "EEEE",
        // plus the connection count; other skins show one line in the "E, MMM d, yyyy" pattern.
        // All of these format in the default locale.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3) {
            String strNewDate = new SimpleDateFormat("d MMMM yyyy").format(Utils.CurrentTime());
            tvCurrentDate.setText(strNewDate);
            String strDay = new SimpleDateFormat("EEEE").format(Utils.CurrentTime());
            tvCurrentDay.setText(strDay);
            tvExistingConnection.setText(Utils.userInfo.active_cons);
        } else {
            String strNewDate = new SimpleDateFormat("E, MMM d, yyyy").format(Utils.CurrentTime());
            tvCurrentDate.setText(strNewDate);
        }

        // exp_date is a Unix time in seconds held as text; the text "null" or an empty string
        // means the account has no expiry.
        if (Utils.userInfo.exp_date.equals("null") || Utils.userInfo.exp_date.isEmpty()) {
            tvExpireDate.setText(R.string.unlimited);
        } else {
            tvExpireDate.setText(Utils.convertTime(this, Long.parseLong(Utils.userInfo.exp_date)));
        }
        // Only indexes outside 0–3 have a user-name view.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 1 && Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 2 && Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 3) {
            tvUserName.setText(Utils.userInfo.username);
        }

        // Warns when expiry is less than five days away: seconds times 1000 minus the current time
        // in ms is compared with 432,000,000 ms. Example: an expiry three days ahead gives
        // 259,200,000, so the dialog shows; an expiry already past gives a negative value and
        // shows it too.
        if (!Utils.userInfo.exp_date.equals("null") && !Utils.userInfo.exp_date.isEmpty() && Long.parseLong(Utils.userInfo.exp_date) * 1000 - Utils.CurrentTime().getTime() < 3600 * 24 * 5 * 1000) {
            AlertDialog.Builder infoDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            infoDialog.setCancelable(true);
            infoDialog.setTitle("Warning");
            infoDialog.setMessage(getString(R.string.expire_warning) + Utils.convertTime(this, Long.parseLong(Utils.userInfo.exp_date)));
            infoDialog.setPositiveButton("OK", (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            AlertDialog alertDialog = infoDialog.create();
            alertDialog.show();
            // getButton returns the button only once the dialog has been shown, so the styling
            // must come after show(); the cast expects the button's parent to be a LinearLayout.
            Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            okButton.setLayoutParams(layoutParams);
        }

        // The first reminder check runs 30 seconds after creation; the runnable keeps itself going
        // from then on.
        handlerReminder.postDelayed(runnableReminder, 30000);
        // Weather exists only on skins 0–3. Its fields are cleared first, so nothing shows while
        // the location and weather lookups are pending.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3) {
            tvCity.setText("");
            tvTemperature.setText("");
            tvWeather.setText("");
            ivWeather.setImageBitmap(null);

            if (locationManager == null) {
                // Permission is requested only when both fine and coarse are missing; with either
                // one already granted, getLocation runs at once.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, LOCATION_PERMISSION);
                } else {
                    getLocation();
                }
            } else {
                // Re-registers with the provider saved by getLocation, at 4000 ms and 1000 m
                // between updates.
                if (provider != null)
                    locationManager.requestLocationUpdates(provider, 4000, 1000, this);
            }
        }
        // The AppConstants lists are static and outlive this activity, so a non-empty channel
        // category list means the data was already loaded and only the menu needs updating;
        // otherwise the full load chain starts.
        if (AppConstants.CHANNEL_CATEGORY_LIST.isEmpty()) {
            getLiveCategory();
        } else {
            checkMainMenu();
        }

    }

    /**
     * Passes the base context through LocaleHelper.onAttach before the activity uses it, so
     * resources resolve in the locale that helper selects.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * The first back press shows a hint and sets doubleBackToExitPressedOnce for 2000 ms; a second
     * press inside that window moves the task to the background instead of finishing, so the home
     * screen keeps its state.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(false);
            return;

        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
        // The flag is cleared on the main thread after 2000 ms, so a later press starts over with
        // the hint.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    /**
     * Treats the location request as a pair: getLocation runs only when both fine and coarse end
     * up granted; otherwise a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case LOCATION_PERMISSION: {
                // Both permissions start as denied and each returned entry overwrites its slot, so
                // the result may hold either, both or none. Example: permissions [FINE, COARSE]
                // with results [GRANTED, DENIED] leave coarse denied and show the toast.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);

                int i = 0;
                for (String permission : permissions) {
                    perms.put(permission, grantResults[i]);
                    i++;
                }

                // Both fine and coarse must be granted. One missing from the result, as in the empty
                // result of a cancelled request, counts as denied.
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    Toast.makeText(this, "Location permission is a must", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Each time the screen returns, skins 0–3 refresh the active connection count from the server,
     * and a server message that differs from the one last stored is shown in a dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3)
            updateUserConnections();

        // The message is stored before the dialog opens, so each new text is shown once. Example:
        // stored "A" and current "B" shows the dialog and stores "B"; the next resume with "B"
        // shows nothing.
        if (!Utils.getSharePreferenceValue(this, "message", "").equals(Utils.securityInfo.message)) {
            Utils.setSharePreferenceValue(this, "message", Utils.securityInfo.message);

            AlertDialog.Builder infoDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            infoDialog.setCancelable(true);
            infoDialog.setTitle("Event");
            infoDialog.setMessage(Utils.securityInfo.message);
            infoDialog.setPositiveButton("OK", (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            AlertDialog alertDialog = infoDialog.create();
            alertDialog.show();
            Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            okButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Gives visual feedback for D-pad focus, choosing the effect by view type. On gaining focus,
     * image views grow to 1.5× over 200 ms; linear layouts (skin 2 entries) grow 1.3× vertically
     * and take layout weight 1.3, with their tile and label stretched 1.3× horizontally; text
     * views (skin 3 entries) switch to the larger font and accent colour; anything else, such as
     * the relative-layout tiles, grows to 1.03×. Losing focus sets scales back to 1.0, weight to
     * 1.0, or text to the smaller font in white.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (view instanceof ImageView) {
                view.animate().scaleX(1.5f).scaleY(1.5f).setDuration(200).start();
            } else if (view instanceof LinearLayout) {
                view.animate().scaleY(1.3f).setDuration(0).start();
                // Raising the weight from 1.0 to 1.3 makes the focused entry take a larger share
                // of its row instead of only being drawn larger; the cast expects the parent to be
                // a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.weight = 1.3f;
                view.setLayoutParams(layoutParams);
                // The container's identity picks which tile and label to stretch; at most one of
                // these checks can match.
                if (view == llLive) {
                    rlLive.animate().scaleX(1.3f).setDuration(0).start();
                    tvLive.animate().scaleX(1.3f).setDuration(0).start();
                }
                if (view == llMovies) {
                    rlMovies.animate().scaleX(1.3f).setDuration(0).start();
                    tvMovies.animate().scaleX(1.3f).setDuration(0).start();
                }
                if (view == llSeries) {
                    rlSeries.animate().scaleX(1.3f).setDuration(0).start();
                    tvSeries.animate().scaleX(1.3f).setDuration(0).start();
                }
                if (view == llCatchup) {
                    rlCatchup.animate().scaleX(1.3f).setDuration(0).start();
                    tvCatchup.animate().scaleX(1.3f).setDuration(0).start();
                }
                if (view == llClear) {
                    rlClear.animate().scaleX(1.3f).setDuration(0).start();
                    tvClear.animate().scaleX(1.3f).setDuration(0).start();
                }
                if (view == llSettings) {
                    rlSettings.animate().scaleX(1.3f).setDuration(0).start();
                    tvSettings.animate().scaleX(1.3f).setDuration(0).start();
                }
                if (view == llLogout) {
                    rlLogout.animate().scaleX(1.3f).setDuration(0).start();
                    tvLogout.animate().scaleX(1.3f).setDuration(0).start();
                }
            } else if (view instanceof TextView) {
                TextView tvItem = (TextView) view;
                tvItem.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_40sp));
                tvItem.setTextColor(getResources().getColor(R.color.colorAccent));
            } else
                view.animate().scaleX(1.03f).scaleY(1.03f).setDuration(200).start();
        } else {
            // Image views have no branch of their own here; they fall through to the last branch,
            // which returns them to 1.0 over 200 ms.
            if (view instanceof LinearLayout) {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0).start();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.weight = 1.0f;
                view.setLayoutParams(layoutParams);
                if (view == llLive) {
                    rlLive.animate().scaleX(1.0f).setDuration(0).start();
                    tvLive.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llMovies) {
                    rlMovies.animate().scaleX(1.0f).setDuration(0).start();
                    tvMovies.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llSeries) {
                    rlSeries.animate().scaleX(1.0f).setDuration(0).start();
                    tvSeries.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llCatchup) {
                    rlCatchup.animate().scaleX(1.0f).setDuration(0).start();
                    tvCatchup.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llClear) {
                    rlClear.animate().scaleX(1.0f).setDuration(0).start();
                    tvClear.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llSettings) {
                    rlSettings.animate().scaleX(1.0f).setDuration(0).start();
                    tvSettings.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llLogout) {
                    rlLogout.animate().scaleX(1.0f).setDuration(0).start();
                    tvLogout.animate().scaleX(1.0f).setDuration(0).start();
                }
            } else if (view instanceof TextView) {
                TextView tvItem = (TextView) view;
                tvItem.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
                tvItem.setTextColor(getResources().getColor(android.R.color.white));
            } else
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
        }
    }

    /**
     * Routes a click by view identity. Depending on skin, the same menu entry may be a tile, a
     * container or a label, so each case lists all three. Radios do nothing, Clear reloads data,
     * logout and the switch-user icon leave this screen, and the rest open another activity.
     */
    @Override
    public void onClick(View view) {
        if (view == rlLive || view == llLive || view == tvLive) {
            Intent intent;
            // Live opens a screen matched to the skin: 3 simple, 2 retro, 1 digital; 0 and any
            // other index get LiveActivity.
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3) {
                intent = new Intent(this, LiveSimpleActivity.class);
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2) {
                intent = new Intent(this, LiveRetroActivity.class);
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1) {
                intent = new Intent(this, LiveDigitalActivity.class);
            } else {
                intent = new Intent(this, LiveActivity.class);
            }
            startActivity(intent);
        } else if (view == rlMovies || view == llMovies || view == tvMovies) {
            startActivity(new Intent(this, MoviesActivity.class));
        } else if (view == rlSeries || view == llSeries || view == tvSeries) {
            startActivity(new Intent(this, SeriesActivity.class));
        } else if (view == rlRadios) {
            // radios have no screen to open
        } else if (view == rlCatchup || view == llCatchup || view == tvCatchup) {
            Intent intent;
            // Only skin 3 has its own catch-up screen.
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3) {
                intent = new Intent(this, SimpleCatchUpTvActivity.class);
            } else {
                intent = new Intent(this, CatchUpTvActivity.class);
            }
            startActivity(intent);
        } else if (view == rlClear || view == llClear || view == tvClear) {
            // Clear empties the four category lists and reruns the whole load chain from live
            // categories, with the loading view shown meanwhile. The movie and series maps are
            // cleared later in the chain by loadMovies and loadSeries.
            AppConstants.CHANNEL_CATEGORY_LIST.clear();
            AppConstants.MOVIE_CATEGORY_LIST.clear();
            AppConstants.SERIES_CATEGORY_LIST.clear();
            AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
            getLiveCategory();
        } else if (view == ivNotification) {
            startActivity(new Intent(this, NotificationActivity.class));
        } else if (view == ivAccount) {
            startActivity(new Intent(this, AccountActivity.class));
        } else if (view == ivSettings || view == rlSettings || view == llSettings || view == tvSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (view == ivSwitchUser || view == rlLogout || view == llLogout || view == tvLogout) {
            // finish() removes the home screen, so going back from the user switcher does not
            // return here.
            Intent intent = new Intent(this, SwitchUserActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * On every pause, saves the favourite and parental-control collections to preferences, each
     * joined in iteration order with a comma after every item, and stops location updates for
     * skins 0–3. Example: favourites "12" and "40" are stored as "12,40,". The keys used here must
     * match the ones the reading code uses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        String favoriteChannel = "";
        for (String itemChannel : AppConstants.FAVORITE_CHANNEL_ARRAY) {
            favoriteChannel += itemChannel + ",";
        }
        Utils.setSharePreferenceValue(this, "FavoriteChannelArray", favoriteChannel);
        String favoriteMovie = "";
        for (String itemMovie : AppConstants.FAVORITE_MOVIE_ARRAY) {
            favoriteMovie += itemMovie + ",";
        }
        Utils.setSharePreferenceValue(this, "FavoriteMoiveArray", favoriteMovie);
        String favoriteSeries = "";
        for (String itemSeries : AppConstants.FAVORITE_SERIES_ARRAY) {
            favoriteSeries += itemSeries + ",";
        }
        Utils.setSharePreferenceValue(this, "FavoriteSeriesArray", favoriteSeries);
        String parentalControlLive = "";
        for (String control : AppConstants.LIVE_PARENTAL_CONTROL) {
            parentalControlLive += control + ",";
        }
        Utils.setSharePreferenceValue(this, "live_parental", parentalControlLive);
        String parentalControlMovie = "";
        for (String control : AppConstants.MOVIE_PARENTAL_CONTROL) {
            parentalControlMovie += control + ",";
        }
        Utils.setSharePreferenceValue(this, "movie_parental", parentalControlMovie);
        String parentalControlSeries = "";
        for (String control : AppConstants.SERIES_PARENTAL_CONTROL) {
            parentalControlSeries += control + ",";
        }
        Utils.setSharePreferenceValue(this, "series_parental", parentalControlSeries);
        // Updates are registered only on skins 0–3, and locationManager stays null until
        // getLocation runs, hence both checks.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3) {
            if (locationManager != null)
                locationManager.removeUpdates(this);
        }
    }

    /**
     * Cancels both repeating runnables; without this they would keep reposting and working on the
     * views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        handlerReminder.removeCallbacks(runnableReminder);
    }

    /**
     * Looks up views in three passes by skin index: the first splits skin 3 from the rest, the
     * second adds the skin 0–2 views or, for indexes outside 0–3, the top-bar icons and user name,
     * and the last finds the clock, date and expiry views every layout has. findViewById returns
     * null for IDs the current layout lacks, so this split has to match the layouts chosen in
     * onCreate.
     */
    private void initControl() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 3) {
            this.rlLive = findViewById(R.id.ID_RL_LIVE_TV);
            this.rlMovies = findViewById(R.id.ID_RL_MOVIES);
            this.rlSeries = findViewById(R.id.ID_RL_SERIES);
            this.rlCatchup = findViewById(R.id.ID_RL_CATCH_UP);
            this.rlClear = findViewById(R.id.ID_RL_CLEAR);
        } else {
            this.llTopBar = findViewById(R.id.ID_LL_TOP_BAR);
            this.llMain = findViewById(R.id.ID_LL_MAIN);
            this.llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
            this.tvCurrentDay = findViewById(R.id.ID_TEXT_DAY);
            this.tvCity = findViewById(R.id.ID_TEXT_CITY);
            this.tvTemperature = findViewById(R.id.ID_TEXT_TEMPERATURE);
            this.tvWeather = findViewById(R.id.ID_TEXT_WEATHER);
            this.ivWeather = findViewById(R.id.ID_IMG_WEATHER);

            this.tvExistingConnection = findViewById(R.id.ID_TEXT_EXISTING_CONNECTIONS);

            this.tvLive = findViewById(R.id.ID_TEXT_LIVE_TV);
            this.tvMovies = findViewById(R.id.ID_TEXT_MOVIES);
            this.tvSeries = findViewById(R.id.ID_TEXT_SERIES);
            this.tvCatchup = findViewById(R.id.ID_TEXT_CATCH_UP);
            this.tvClear = findViewById(R.id.ID_TEXT_CLEAR);
            this.tvSettings = findViewById(R.id.ID_TEXT_SETTINGS);
            this.tvLogout = findViewById(R.id.ID_TEXT_LOGOUT);
        }
        // Skins 0–2 share these lookups; skin 3 found its equivalents in the branch above.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2) {
            this.llTopBar = findViewById(R.id.ID_LL_TOP_BAR);
            this.llMain = findViewById(R.id.ID_LL_MAIN);
            this.llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
            this.rlSettings = findViewById(R.id.ID_RL_SETTINGS);
            this.rlLogout = findViewById(R.id.ID_RL_LOG_OUT);
            this.tvCurrentDay = findViewById(R.id.ID_TEXT_DAY);
            this.tvCity = findViewById(R.id.ID_TEXT_CITY);
            this.tvTemperature = findViewById(R.id.ID_TEXT_TEMPERATURE);
            this.tvWeather = findViewById(R.id.ID_TEXT_WEATHER);
            this.ivWeather = findViewById(R.id.ID_IMG_WEATHER);

            this.tvExistingConnection = findViewById(R.id.ID_TEXT_EXISTING_CONNECTIONS);

            this.llLive = findViewById(R.id.ID_LL_LIVE_TV);
            this.llMovies = findViewById(R.id.ID_LL_MOVIES);
            this.llSeries = findViewById(R.id.ID_LL_SERIES);
            this.llCatchup = findViewById(R.id.ID_LL_CATCH_UP);
            this.llClear = findViewById(R.id.ID_LL_CLEAR);
            this.llSettings = findViewById(R.id.ID_LL_SETTINGS);
            this.llLogout = findViewById(R.id.ID_LL_LOGOUT);
            this.tvLive = findViewById(R.id.ID_TEXT_LIVE_TV);
            this.tvMovies = findViewById(R.id.ID_TEXT_MOVIES);
            this.tvSeries = findViewById(R.id.ID_TEXT_SERIES);
            this.tvCatchup = findViewById(R.id.ID_TEXT_CATCH_UP);
            this.tvClear = findViewById(R.id.ID_TEXT_CLEAR);
            this.tvSettings = findViewById(R.id.ID_TEXT_SETTINGS);
            this.tvLogout = findViewById(R.id.ID_TEXT_LOGOUT);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 3) {
            this.rlRadios = findViewById(R.id.ID_RL_RADIOS);
            this.ivNotification = findViewById(R.id.ID_IMG_NOTIFICATION);
            this.ivAccount = findViewById(R.id.ID_IMG_ACCOUNT);
            this.ivSettings = findViewById(R.id.ID_IMG_SETTINGS);
            this.ivSwitchUser = findViewById(R.id.ID_IMG_SWITCH_USER);
            this.tvUserName = findViewById(R.id.ID_TEXT_USER);
        }

        // Used without a skin check in onCreate and setTimeInfo, so every layout must contain
        // these IDs.
        this.tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        this.tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);
        this.tvExpireDate = findViewById(R.id.ID_TEXT_EXPIRATION_DATE);
    }

    /**
     * Registers for updates on the first provider that is enabled and not passive, remembers its
     * name, and reads the last known fix from the network provider. A fix goes straight to
     * onLocationChanged for the weather lookup; without one, including when no provider qualifies,
     * the weather block is hidden.
     */
    private void getLocation() {
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        Location bestLocation = null;
        for (String provider : providers) {
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            // 400 ms and 1 m are the minimum time and distance between updates; onCreate's
            // re-registration uses 4000 ms and 1000 m.
            locationManager.requestLocationUpdates(provider, 400, 1, this);
            this.provider = provider;
            if (locationManager != null) {
                // The last known fix always comes from the network provider, whichever provider
                // was registered, and the break means only the first usable provider gets
                // registered.
                bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                break;
            }
        }
        if (bestLocation != null) {
            Log.e("Location", bestLocation.toString());
            onLocationChanged(bestLocation);
        } else {
            Log.e("Location", "Get Location failed.");
            // The weather container may be absent from the layout, hence the null check before
            // hiding it.
            LinearLayout linearLayout = findViewById(R.id.ID_LL_WEATHER);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Attaches this activity as focus listener only on television devices, where D-pad focus
     * drives the scaling effects, and as click listener on every device. The split by skin mirrors
     * initControl: skin 3 uses its labels, other skins their tiles; skins 0–2 add settings and
     * logout tiles, skin 2 also its containers, and indexes outside 0–3 add radios and the top-bar
     * icons. Registering a view initControl did not find throws NullPointerException, so the two
     * methods must change together.
     */
    private void setEventListener() {
        if (Utils.checkIsTelevision(this)) {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 3) {
                this.rlLive.setOnFocusChangeListener(this);
                this.rlMovies.setOnFocusChangeListener(this);
                this.rlSeries.setOnFocusChangeListener(this);
                this.rlCatchup.setOnFocusChangeListener(this);
                this.rlClear.setOnFocusChangeListener(this);
            } else {
                this.tvLive.setOnFocusChangeListener(this);
                this.tvMovies.setOnFocusChangeListener(this);
                this.tvSeries.setOnFocusChangeListener(this);
                this.tvCatchup.setOnFocusChangeListener(this);
                this.tvClear.setOnFocusChangeListener(this);
                this.tvSettings.setOnFocusChangeListener(this);
                this.tvLogout.setOnFocusChangeListener(this);
            }

            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 1 && Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 2) {
                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 3) {
                    this.rlRadios.setOnFocusChangeListener(this);
                    this.ivNotification.setOnFocusChangeListener(this);
                    this.ivAccount.setOnFocusChangeListener(this);
                    this.ivSettings.setOnFocusChangeListener(this);
                    this.ivSwitchUser.setOnFocusChangeListener(this);
                }
            } else {
                this.rlSettings.setOnFocusChangeListener(this);
                this.rlLogout.setOnFocusChangeListener(this);

                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2) {
                    llLive.setOnFocusChangeListener(this);
                    llMovies.setOnFocusChangeListener(this);
                    llSeries.setOnFocusChangeListener(this);
                    llCatchup.setOnFocusChangeListener(this);
                    llClear.setOnFocusChangeListener(this);
                    llSettings.setOnFocusChangeListener(this);
                    llLogout.setOnFocusChangeListener(this);
                }
            }
        }

        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 3) {
            this.rlLive.setOnClickListener(this);
            this.rlMovies.setOnClickListener(this);
            this.rlSeries.setOnClickListener(this);
            this.rlCatchup.setOnClickListener(this);
            this.rlClear.setOnClickListener(this);
        } else {
            this.tvLive.setOnClickListener(this);
            this.tvMovies.setOnClickListener(this);
            this.tvSeries.setOnClickListener(this);
            this.tvCatchup.setOnClickListener(this);
            this.tvClear.setOnClickListener(this);
            this.tvSettings.setOnClickListener(this);
            this.tvLogout.setOnClickListener(this);
        }
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 1 && Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 2) {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) != 3) {
                this.rlRadios.setOnClickListener(this);
                this.ivNotification.setOnClickListener(this);
                this.ivAccount.setOnClickListener(this);
                this.ivSettings.setOnClickListener(this);
                this.ivSwitchUser.setOnClickListener(this);
            }
        } else {
            this.rlSettings.setOnClickListener(this);
            this.rlLogout.setOnClickListener(this);
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2) {
                llLive.setOnClickListener(this);
                llMovies.setOnClickListener(this);
                llSeries.setOnClickListener(this);
                llCatchup.setOnClickListener(this);
                llClear.setOnClickListener(this);
                llSettings.setOnClickListener(this);
                llLogout.setOnClickListener(this);
            }
        }
    }

    /**
     * Formats the device clock as "HH:mm" when the stored "is_time_format_24" value parses as
     * true, otherwise as "h:mm a". Example: half past two in the afternoon shows as 14:30, or as
     * 2:30 followed by the locale's PM marker.
     */
    private void setTimeInfo() {
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        SimpleDateFormat simpleDateFormat;

        simpleDateFormat = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false))) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("h:mm a");
        String currentTime = simpleDateFormat.format(currentLocalTime);
        tvCurrentTime.setText(currentTime);
    }

    /**
     * Fills the weather block from the first condition in the result. The temperature arrives in
     * kelvin, is converted to Fahrenheit and rounded to two decimals: 293.15 becomes 20 °C, then
     * 68.0 °F.
     */
    @Override
    public void onWeatherDownloadComplete(WeatherData weatherData, WeatherDownloader.Mode mode) {
        // A missing or empty condition list leaves the fields as loadWeatherData cleared them.
        if (weatherData == null || weatherData.getWeather() == null || weatherData.getWeather().length == 0) {
            return;
        }
        String main = weatherData.getWeather()[0].getMain();
        String description = weatherData.getWeather()[0].getDescription();
        String temp = weatherData.getMain().getTemp();
        double temperature = Double.parseDouble(temp) - 273.15;
        temperature = (temperature * 9 / 5) + 32;
        // Multiplying by 100, rounding and dividing by 100.0 keeps two decimals, so 71.6000001
        // becomes 71.6.
        temperature = Math.round(temperature * 100) / 100.0;
        Log.e("main", main);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cloud);
        // compareTo == 0 is an exact, case-sensitive match. Clouds, Mist, Haze, Smoke and Fog
        // share the cloud image, which also stays for any name not listed.
        if (main.compareTo("Sun") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sunny);
        } else if (main.compareTo("Clear") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clear);
        } else if (main.compareTo("Rain") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rain);
        } else if (main.compareTo("Drizzle") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drizzle);
        } else if (main.compareTo("Snow") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snow_squalls);
        } else if (main.compareTo("Wind") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.windy);
        } else if (main.compareTo("Thunderstorm") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thunderstorms_isolated_showers);
        } else if (main.compareTo("Clouds") == 0 || main.compareTo("Mist") == 0 || main.compareTo("Haze") == 0 || main.compareTo("Smoke") == 0 || main.compareTo("Fog") == 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cloud);
        }

        // Shown with the unit appended, for example "68.0°F".
        tvTemperature.setText(temperature + "°F");
        tvWeather.setText(description);
        ivWeather.setImageBitmap(bitmap);
    }

    /**
     * Failures are not acted on; temperature and description stay empty as loadWeatherData left
     * them.
     */
    @Override
    public void onWeatherDownloadFailed(Exception e) {
    }

    /**
     * Shows the raw locality as the city and clears the previous reading, then requests current
     * weather by a cleaned name: "_City" and " Shi" are removed and underscores become spaces, so
     * "Old_Town_City" is queried as "Old Town". The result arrives in onWeatherDownloadComplete or
     * onWeatherDownloadFailed.
     */
    private void loadWeatherData(String cityName) {
        tvCity.setText(cityName);
        tvTemperature.setText("");
        tvWeather.setText("");

        cityName = cityName.replace("_City", "");
        cityName = cityName.replace(" Shi", "");
        cityName = cityName.replace("_", " ");
        mWeatherDownloader = new WeatherDownloader(this, WeatherDownloader.Mode.CITYNAME);
        // The API key is read from string resources.
        mWeatherDownloader.getCurrentWeatherData(getResources().getString(R.string.weather_api_key), cityName);
    }

    /**
     * Reverse-geocodes the fix to one address and looks up weather for its locality. A null
     * locality makes loadWeatherData throw inside this try block, so the NullPointerException
     * handler logs it and no weather request is made; geocoder I/O failures go to the IOException
     * handler, and an empty address list does nothing.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.e("onLocationChanged", "Passed");
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses.size() > 0) {
                String cityName = addresses.get(0).getLocality();
                loadWeatherData(cityName);
            }
        } catch (IOException e) {
            Log.e("error", e.toString());
        } catch (NullPointerException e) {
            Log.e("null error", e.toString());
        }
    }

    /**
     * Provider status and enable or disable events are not acted on; only onLocationChanged drives
     * the weather.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Logs in again with the stored credentials just to read user_info.active_cons, which updates
     * Utils.userInfo and the connection count view. It is called only for skins 0–3, the layouts
     * with that view. Parse errors are logged and network errors ignored, leaving the shown count
     * as it was.
     */
    private void updateUserConnections() {
        String USERNAME;
        String PASSWORD;
        String SERVER_URL;

        USERNAME = Utils.getSharePreferenceValue(this, "username", "");
        PASSWORD = Utils.getSharePreferenceValue(this, "password", "");
        SERVER_URL = Utils.getSharePreferenceValue(this, "server_url", this.getString(R.string.base_url));
        XtreamAPI.loginUser(USERNAME, PASSWORD, SERVER_URL, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // auth is stored in either case; when it is "0" the connection count is left
                    // unchanged.
                    Utils.userInfo.auth = jsonObj.getJSONObject("user_info").getString("auth");
                    if (!Utils.userInfo.auth.equalsIgnoreCase("0")) {

                        Utils.userInfo.active_cons = jsonObj.getJSONObject("user_info").getString("active_cons");
                        tvExistingConnection.setText(Utils.userInfo.active_cons);

                    }
                } catch (JSONException e) {
                    Log.e("error", e.toString());
                }
            }

            @Override
            public void onError(Object error) {
            }
        });
    }

    /**
     * Swaps the top bar and main area for the loading view and back, only on skins 0–3, the
     * layouts that have them. Hiding the loading view also calls checkMainMenu, so menu entries
     * appear as each load step brings in data. On any other skin the call does nothing, menu check
     * included.
     */
    private void setVisibleLoading(boolean state) {
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3) {
            if (state) {
                this.llTopBar.setVisibility(View.GONE);
                this.llMain.setVisibility(View.GONE);
                this.llLoadingLayout.setVisibility(View.VISIBLE);
            } else {
                this.llTopBar.setVisibility(View.VISIBLE);
                this.llMain.setVisibility(View.VISIBLE);
                this.llLoadingLayout.setVisibility(View.GONE);
            }

            if (!state) {
                checkMainMenu();
            }
        }
    }

    /**
     * Shows or hides the movies, series and catch-up entries from what has been loaded: labels on
     * skin 3, containers on skins 0–2. Movies need at least 4 categories and 3 map entries; the
     * list starts with the synthetic "0", "-1" and "-2" and the map always holds "-1" and "-2", so
     * both thresholds mean at least one real category. Series need 3 categories (two synthetic
     * plus one) and a non-empty map; catch-up needs at least one archive channel.
     */
    private void checkMainMenu() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 3) {
            if (AppConstants.MOVIE_CATEGORY_LIST.size() >= 4 && AppConstants.MOVIE_MAP.size() >= 3)
                this.tvMovies.setVisibility(View.VISIBLE);
            else
                this.tvMovies.setVisibility(View.GONE);
            if (AppConstants.SERIES_CATEGORY_LIST.size() >= 3 && !AppConstants.SERIES_MAP.isEmpty())
                this.tvSeries.setVisibility(View.VISIBLE);
            else
                this.tvSeries.setVisibility(View.GONE);
            if (AppConstants.EPG_CATCH_UP_DATA.isEmpty())
                this.tvCatchup.setVisibility(View.GONE);
            else
                this.tvCatchup.setVisibility(View.VISIBLE);
        }

        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 2) {
            if (AppConstants.MOVIE_CATEGORY_LIST.size() >= 4 && AppConstants.MOVIE_MAP.size() >= 3)
                this.llMovies.setVisibility(View.VISIBLE);
            else
                this.llMovies.setVisibility(View.GONE);
            if (AppConstants.SERIES_CATEGORY_LIST.size() >= 3 && !AppConstants.SERIES_MAP.isEmpty())
                this.llSeries.setVisibility(View.VISIBLE);
            else
                this.llSeries.setVisibility(View.GONE);
            if (AppConstants.EPG_CATCH_UP_DATA.isEmpty())
                this.llCatchup.setVisibility(View.GONE);
            else
                this.llCatchup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First link of the load chain: fetches live categories, rebuilds CHANNEL_CATEGORY_LIST and
     * continues with the EPG download, or straight to getChannelData when bIsFireStick is set.
     * Missing fields default to empty text or a parent of -1, and categories listed in
     * LIVE_PARENTAL_CONTROL are marked locked. A parse or network error hides the loading view and
     * stops the chain.
     */
    private void getLiveCategory() {

        setVisibleLoading(true);

        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        XtreamAPI.getLiveCategory(Utils.getSharePreferenceValue(this, "username", ""), Utils.getSharePreferenceValue(this, "password", ""), Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url)), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CategoryItem itemCategory = new CategoryItem();
                        itemCategory.category_id = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                        itemCategory.category_name = jsonObject.has("category_name") ? jsonObject.getString("category_name") : "";
                        itemCategory.parent_id = jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1;
                        if (AppConstants.LIVE_PARENTAL_CONTROL.contains(itemCategory.category_id))
                            itemCategory.locked = true;
                        AppConstants.CHANNEL_CATEGORY_LIST.add(itemCategory);
                    }
                    CategoryItem itemFavoriteCategory = new CategoryItem();
                    itemFavoriteCategory.category_id = "-1";
                    itemFavoriteCategory.category_name = getString(R.string.favorite_category);
                    itemFavoriteCategory.parent_id = -1;
                    // Each synthetic entry goes to index 0, so the one added last ends up first:
                    // the final order is "0" (all channels), "-1" (favourites), then the server's
                    // categories in their own order.
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, itemFavoriteCategory);

                    CategoryItem itemAllChannelsCategory = new CategoryItem();
                    itemAllChannelsCategory.category_id = "0";
                    itemAllChannelsCategory.category_name = getString(R.string.all_channels);
                    itemAllChannelsCategory.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, itemAllChannelsCategory);
                    // Hiding the loading view here runs checkMainMenu on the data so far, before
                    // the next step shows it again.
                    setVisibleLoading(false);
                    if (Utils.bIsFireStick)
                        getChannelData();
                    else
                        getAllEpgData();
                } catch (JSONException e) {
                    Log.e("Response Error", result);
                    setVisibleLoading(false);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                Log.e("Server Error", error.toString());
                setVisibleLoading(false);
            }
        });
    }

    /**
     * Downloads the EPG as XML and parses it on a background thread into EPG_MAP, keyed by each
     * channel element's id attribute, with programmes attached to their channel's topic list. It
     * also widens AppConstants.EARLIEST_DATE and LATEST_DATE to cover every programme parsed;
     * nothing here narrows them. On success, parse failure or network error alike, the chain
     * continues with getChannelData, so channels still load without guide data.
     */
    private void getAllEpgData() {

        String USERNAME;
        String PASSWORD;
        String SERVER_URL;

        USERNAME = Utils.getSharePreferenceValue(this, "username", "");
        PASSWORD = Utils.getSharePreferenceValue(this, "password", "");
        SERVER_URL = Utils.getSharePreferenceValue(this, "server_url", this.getString(R.string.base_url));

        setVisibleLoading(true);
        AppConstants.EPG_MAP.clear();
        XtreamAPI.getAllEpgData(USERNAME, PASSWORD, SERVER_URL, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Parsing runs off the main thread; view work and the next request go back through
                // runOnUiThread.
                new Thread(() -> {
                    //use method to convert xml string content to xml Document object
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    // Entity references are not expanded and external general and parameter
                    // entities are switched off, so the parser does not fetch resources the
                    // document names. A parser that rejects these feature names throws
                    // ParserConfigurationException, which is ignored, and parsing goes on without
                    // them.
                    documentBuilderFactory.setExpandEntityReferences(false);
                    try {
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // the parser does not support these features
                    }
                    DocumentBuilder documentBuilder;
                    try {
                        documentBuilder = documentBuilderFactory.newDocumentBuilder();
                        // The response text is re-encoded as UTF-8 bytes for the parser.
                        Document document = documentBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        document.getDocumentElement().normalize();

                        //Channel Information Parsing
                        NodeList channelNodes = document.getElementsByTagName("channel");

                        for (int temp = 0; temp < channelNodes.getLength(); temp++) {

                            Node nodeChannel = channelNodes.item(temp);

                            if (nodeChannel.getNodeType() == Node.ELEMENT_NODE) {

                                Element eElementChannel = (Element) nodeChannel;
                                ChannelItem itemChannel = new ChannelItem();
                                itemChannel.m_sEPGChannelID = eElementChannel.getAttribute("id");

                                // A channel element with no child nodes is never stored, so
                                // programmes that name it are dropped later.
                                if (eElementChannel.hasChildNodes()) {

                                    NodeList displayNames = eElementChannel.getElementsByTagName("display-name");
                                    if (displayNames != null && displayNames.getLength() > 0) {
                                        itemChannel.m_sTvName = displayNames.item(0).getTextContent();
                                    }
                                    NodeList icons = eElementChannel.getElementsByTagName("icon");
                                    if (icons != null && icons.getLength() > 0) {
                                        // Only the first icon's src attribute is kept, as only the
                                        // first display-name is.
                                        itemChannel.m_sStreamIcon = ((Element) eElementChannel.getElementsByTagName("icon").item(0)).getAttribute("src");

                                    }

                                    AppConstants.EPG_MAP.put(itemChannel.m_sEPGChannelID, itemChannel);
                                }
                            }
                        }

                        //Program Information Parsing
                        NodeList epgNodes = document.getElementsByTagName("programme");

                        // Programmes are read only after all channels, so each can find its
                        // channel already in EPG_MAP.
                        for (int temp = 0; temp < epgNodes.getLength(); temp++) {
                            Node nodeEpg = epgNodes.item(temp);

                            if (nodeEpg.getNodeType() == Node.ELEMENT_NODE) {

                                Element eElementEpg = (Element) nodeEpg;

                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sChannelID = eElementEpg.getAttribute("channel");
                                // A programme without <title> or <desc> gets empty text for it.
                                itemTopic.m_sTitle = Utils.getChildText(eElementEpg, "title");
                                itemTopic.m_sDescription = Utils.getChildText(eElementEpg, "desc");

                                // Start and stop are first converted by
                                // DateUtil.UTCStringToLocalString, and the result must match
                                // "yyyyMMddHHmmss Z": 14 digits, a space and a zone offset such as
                                // +0100. A value that fails to parse skips the whole programme.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");

                                try {
                                    itemTopic.m_dateTopicStart = sdf.parse(DateUtil.UTCStringToLocalString(eElementEpg.getAttribute("start")));
                                    itemTopic.m_dateTopicEnd = sdf.parse(DateUtil.UTCStringToLocalString(eElementEpg.getAttribute("stop")));
                                    // Keeps the global range covering every programme parsed;
                                    // getChannelData later pads each channel's schedule out to it.
                                    if (AppConstants.EARLIEST_DATE.after(itemTopic.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(itemTopic.m_dateTopicStart.getTime());
                                    }
                                    if (AppConstants.LATEST_DATE.before(itemTopic.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(itemTopic.m_dateTopicEnd.getTime());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                ChannelItem itemChannel = AppConstants.EPG_MAP.get(itemTopic.m_sChannelID);
                                if (itemChannel != null) {
                                    // A programme is kept only when its channel is in EPG_MAP, it
                                    // ends strictly after it starts, and duplicatedTimeRange on
                                    // the channel's list does not report it. Example: 10:00–10:00
                                    // is dropped as zero length.
                                    if (!itemTopic.m_dateTopicEnd.equals(itemTopic.m_dateTopicStart) && itemTopic.m_dateTopicEnd.after(itemTopic.m_dateTopicStart))
                                        if (!itemChannel.m_arrItemTopic.duplicatedTimeRange(itemTopic))
                                            itemChannel.m_arrItemTopic.add(itemTopic);
                                }
                            }
                        }

                        // getChannelData reads EPG_MAP, so it starts only after both loops have
                        // finished.
                        runOnUiThread(() -> {
                            setVisibleLoading(false);
                            getChannelData();
                        });
                    } catch (Exception e) {
                        // Any other failure, such as malformed XML, still moves on to the channel
                        // list.
                        runOnUiThread(() -> {
                            setVisibleLoading(false);
                            getChannelData();
                        });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
                getChannelData();
            }
        });
    }

    /**
     * Downloads every live stream on a background thread and turns each into a ChannelItem in
     * EPGDATA, joined to guide data through epg_channel_id. Each channel's programmes are then
     * sorted and padded with "Program information not available" entries, so where the data allows
     * the schedule runs without gaps from EARLIEST_DATE to LATEST_DATE. Channels with archive data
     * and a first programme not in the future also go into EPG_CATCH_UP_DATA. EPGDATA is then
     * ordered by ChannelComparator and the chain continues with loadMoviesCategories.
     */
    private void getChannelData() {

        String USERNAME;
        String PASSWORD;
        String SERVER_URL;

        USERNAME = Utils.getSharePreferenceValue(this, "username", "");
        PASSWORD = Utils.getSharePreferenceValue(this, "password", "");
        SERVER_URL = Utils.getSharePreferenceValue(this, "server_url", this.getString(R.string.base_url));

        setVisibleLoading(true);
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(USERNAME, PASSWORD, SERVER_URL, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Taken once on the main thread, so every channel is tested against the same
                // instant.
                Date curDate = Utils.CurrentTime();
                new Thread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // A missing id or the text "null" becomes an empty key for the EPG_MAP
                            // lookups below.
                            String epgChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            if (epgChannelID == null || epgChannelID.isEmpty() || epgChannelID.equalsIgnoreCase("null"))
                                epgChannelID = "";
                            ChannelItem itemChannel;
                            // Three cases: no guide entry gives a fresh item; a guide entry whose
                            // m_sTvNum is already set is used to build a new item; otherwise the
                            // guide entry itself is taken and filled in, keeping its programmes.
                            if (AppConstants.EPG_MAP.get(epgChannelID) == null) {
                                itemChannel = new ChannelItem();
                            } else if (AppConstants.EPG_MAP.get(epgChannelID) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epgChannelID)).m_sTvNum != null) {
                                itemChannel = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epgChannelID)));
                            } else
                                itemChannel = AppConstants.EPG_MAP.get(epgChannelID);

                            itemChannel.m_sTvName = jsonObject.has("name") ? jsonObject.getString("name") : "";
                            // Stores the raw epg_channel_id, not the normalised key used for the
                            // lookup.
                            itemChannel.m_sEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            itemChannel.m_sTvNum = jsonObject.has("num") ? jsonObject.getString("num") : "";
                            itemChannel.m_sStreamType = jsonObject.has("stream_type") ? jsonObject.getString("stream_type") : "";
                            itemChannel.m_sStreamID = jsonObject.has("stream_id") ? jsonObject.getString("stream_id") : "";
                            itemChannel.m_sStreamIcon = jsonObject.has("stream_icon") ? jsonObject.getString("stream_icon") : "";
                            itemChannel.m_sAdded = jsonObject.has("added") ? jsonObject.getString("added") : "";
                            itemChannel.m_sCategory_ID = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                            // Streams without a category are skipped. Fields written above are not
                            // rolled back, so a guide entry taken in the third case keeps them,
                            // m_sTvNum included.
                            if (itemChannel.m_sCategory_ID.isEmpty() || itemChannel.m_sCategory_ID.equalsIgnoreCase("null"))
                                continue;
                            itemChannel.m_sCustomSID = jsonObject.has("custom_sid") ? jsonObject.getString("custom_sid") : "";
                            itemChannel.m_sTVArchive = jsonObject.has("tv_archive") ? jsonObject.getString("tv_archive") : "";
                            itemChannel.m_sDirectSource = jsonObject.has("direct_source") ? jsonObject.getString("direct_source") : "";
                            itemChannel.m_sTVArchiveDuration = jsonObject.has("tv_archive_duration") ? jsonObject.getString("tv_archive_duration") : "";

                            // Added before padding; the same object is padded below, so EPGDATA
                            // holds the final schedule.
                            AppConstants.EPGDATA.add(itemChannel);
                            // Copies the channel number into every programme present now; padding
                            // entries added below set it themselves.
                            for (ItemTopic itemTopic : itemChannel.m_arrItemTopic) {
                                itemTopic.m_sChannelNumber = itemChannel.m_sTvNum;
                            }

                            // The catch-up test runs before sorting and padding, so index 0 is the
                            // first programme in parse order. It needs tv_archive "1", more than
                            // one programme and a first start no later than curDate.
                            if (itemChannel.m_sTVArchive.equals("1") && itemChannel.m_arrItemTopic.size() > 1 && itemChannel.m_arrItemTopic.get(0).m_dateTopicStart != null && !itemChannel.m_arrItemTopic.get(0).m_dateTopicStart.after(curDate)) {
                                AppConstants.EPG_CATCH_UP_DATA.add(itemChannel);
                            }

                            // A channel with no programmes gets one placeholder with null start
                            // and end.
                            if (itemChannel.m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "Program information not available";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = itemChannel.m_sTvNum;
                                itemChannel.m_arrItemTopic.add(itemTopic);
                            } else {
                                // Sorted by start, then each gap between neighbours gets a
                                // placeholder. Example: 10:00–11:00 then 11:30–12:00 inserts an
                                // 11:00–11:30 entry at index 1, and k is advanced past it, so the
                                // next comparison is between the second real programme and the one
                                // after it.
                                Collections.sort(itemChannel.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic arrItemTopic = itemChannel.m_arrItemTopic;
                                for (int k = 1; k < arrItemTopic.size(); ++k) {
                                    if (!arrItemTopic.get(k - 1).m_dateTopicEnd.equals(arrItemTopic.get(k).m_dateTopicStart) && arrItemTopic.get(k - 1).m_dateTopicEnd.before(arrItemTopic.get(k).m_dateTopicStart)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "Program information not available";
                                        itemTopic.m_dateTopicStart = new Date(arrItemTopic.get(k - 1).m_dateTopicEnd.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(arrItemTopic.get(k).m_dateTopicStart.getTime());
                                        itemTopic.m_sChannelNumber = itemChannel.m_sTvNum;
                                        arrItemTopic.add(k, itemTopic);
                                        ++k;
                                    }
                                }
                                // Leading pad from the global earliest start to this channel's
                                // first programme when the channel starts later. The shared dates
                                // are copied, not stored, so later setTime calls on EARLIEST_DATE
                                // or LATEST_DATE do not move these entries.
                                Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (arrItemTopic.get(0).m_dateTopicStart != null && arrItemTopic.get(0).m_dateTopicStart.after(earliestDate)) {
                                    ItemTopic itemTopic = new ItemTopic();
                                    itemTopic.m_sTitle = "Program information not available";
                                    itemTopic.m_dateTopicStart = new Date(earliestDate.getTime());
                                    itemTopic.m_dateTopicEnd = new Date(arrItemTopic.get(0).m_dateTopicStart.getTime());
                                    itemTopic.m_sChannelNumber = itemChannel.m_sTvNum;
                                    arrItemTopic.add(0, itemTopic);
                                }
                                // Trailing pad from the last programme's end to the global latest
                                // end when the channel finishes sooner.
                                Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                if (arrItemTopic.get(0).m_dateTopicEnd != null && arrItemTopic.get(arrItemTopic.size() - 1).m_dateTopicEnd.before(latestDate)) {
                                    ItemTopic itemTopic = new ItemTopic();
                                    itemTopic.m_sTitle = "Program information not available";
                                    itemTopic.m_dateTopicStart = new Date(arrItemTopic.get(arrItemTopic.size() - 1).m_dateTopicEnd.getTime());
                                    itemTopic.m_dateTopicEnd = new Date(latestDate.getTime());
                                    itemTopic.m_sChannelNumber = itemChannel.m_sTvNum;
                                    arrItemTopic.add(itemTopic);
                                }
                            }
                        }
                        // loadMoviesCategories touches views, so it runs back on the UI thread.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        runOnUiThread(() -> loadMoviesCategories());
                    } catch (JSONException e) {
                        // A malformed stream list hides the loading view and ends the chain;
                        // movies and series are not requested.
                        runOnUiThread(() -> setVisibleLoading(false));
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
            }
        });
    }

    /**
     * Fetches movie categories, appends them to MOVIE_CATEGORY_LIST and puts three synthetic
     * entries in front, ending as "0", "-1" (favourites), "-2" (recently added), then the
     * server's. Every field is required here: a category lacking category_id, category_name or
     * parent_id throws JSONException, which shows a toast and stops the chain. The list is not
     * cleared here; onClick's Clear empties it before a reload.
     */
    private void loadMoviesCategories() {
        String USERNAME;
        String PASSWORD;
        String SERVER_URL;

        USERNAME = Utils.getSharePreferenceValue(this, "username", "");
        PASSWORD = Utils.getSharePreferenceValue(this, "password", "");
        SERVER_URL = Utils.getSharePreferenceValue(this, "server_url", this.getString(R.string.base_url));
        setVisibleLoading(true);
        XtreamAPI.getAllDemandCategories(USERNAME, PASSWORD, SERVER_URL,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CategoryItem itemCategory = new CategoryItem();
                                itemCategory.category_id = jsonObject.getString("category_id");
                                itemCategory.category_name = jsonObject.getString("category_name");
                                itemCategory.parent_id = jsonObject.getInt("parent_id");
                                if (AppConstants.MOVIE_PARENTAL_CONTROL.contains(itemCategory.category_id))
                                    itemCategory.locked = true;
                                AppConstants.MOVIE_CATEGORY_LIST.add(itemCategory);
                            }
                            CategoryItem itemRecentlyMovieCategory = new CategoryItem();
                            itemRecentlyMovieCategory.category_id = "-2";
                            itemRecentlyMovieCategory.category_name = getString(R.string.recently_category);
                            itemRecentlyMovieCategory.parent_id = -1;
                            // Inserted at index 0 before the favourites and all entries, so it
                            // ends up third.
                            AppConstants.MOVIE_CATEGORY_LIST.add(0, itemRecentlyMovieCategory);

                            CategoryItem itemFavoriteMovieCategory = new CategoryItem();
                            itemFavoriteMovieCategory.category_id = "-1";
                            itemFavoriteMovieCategory.category_name = getString(R.string.favorite_category);
                            itemFavoriteMovieCategory.parent_id = -1;
                            AppConstants.MOVIE_CATEGORY_LIST.add(0, itemFavoriteMovieCategory);

                            CategoryItem itemAllMoviesCategory = new CategoryItem();
                            itemAllMoviesCategory.category_id = "0";
                            itemAllMoviesCategory.category_name = getString(R.string.all_series);
                            itemAllMoviesCategory.parent_id = -1;
                            AppConstants.MOVIE_CATEGORY_LIST.add(0, itemAllMoviesCategory);
                            setVisibleLoading(false);

                            // loadMovies prunes the categories added here, so it must run after
                            // this list is filled.
                            loadMovies();
                        } catch (JSONException e) {
                            setVisibleLoading(false);
                            Toast.makeText(getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        setVisibleLoading(false);
                        Toast.makeText(getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fetches all movies and groups them in MOVIE_MAP by category id, next to "-1" (favourites,
     * left empty here) and "-2" (recently added, newest first). Categories that received no movies
     * are removed from MOVIE_CATEGORY_LIST, except the synthetic ones. Every listed field must be
     * present or the whole response fails with a toast; on success the chain moves to
     * loadSeriesCategory.
     */
    private void loadMovies() {
        String USERNAME;
        String PASSWORD;
        String SERVER_URL;

        USERNAME = Utils.getSharePreferenceValue(this, "username", "");
        PASSWORD = Utils.getSharePreferenceValue(this, "password", "");
        SERVER_URL = Utils.getSharePreferenceValue(this, "server_url", this.getString(R.string.base_url));

        setVisibleLoading(true);
        AppConstants.MOVIE_MAP.clear();
        XtreamAPI.getAllDemands(USERNAME, PASSWORD, SERVER_URL,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // MOVIE_MAP was cleared before the request, so both synthetic lists
                            // are created fresh on each load.
                            if (AppConstants.MOVIE_MAP.get("-1") == null) {
                                ArrayList<DemandItem> arrayList = new ArrayList<>();
                                AppConstants.MOVIE_MAP.put("-1", arrayList);
                            }
                            if (AppConstants.MOVIE_MAP.get("-2") == null) {
                                ArrayList<DemandItem> arrayList = new ArrayList<>();
                                AppConstants.MOVIE_MAP.put("-2", arrayList);
                            }
                            JSONArray jsonArray = new JSONArray(result);
                            long currentTime = Utils.CurrentTime().getTime();
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                DemandItem itemDemand = new DemandItem();
                                itemDemand.num = jsonObject.getInt("num");
                                itemDemand.name = jsonObject.getString("name");
                                itemDemand.stream_type = jsonObject.getString("stream_type");
                                itemDemand.stream_icon = jsonObject.getString("stream_icon");
                                itemDemand.stream_id = jsonObject.getString("stream_id");
                                itemDemand.rating = jsonObject.getString("rating");
                                itemDemand.rating_5based = jsonObject.getString("rating_5based");
                                itemDemand.added = jsonObject.getString("added");
                                itemDemand.category_id = jsonObject.getString("category_id");
                                itemDemand.container_extension = jsonObject.getString("container_extension");
                                itemDemand.custom_sid = jsonObject.getString("custom_sid");
                                itemDemand.direct_source = jsonObject.getString("direct_source");

                                if (AppConstants.MOVIE_MAP.get(itemDemand.category_id) == null) {
                                    ArrayList<DemandItem> arrayList = new ArrayList<>();
                                    AppConstants.MOVIE_MAP.put(itemDemand.category_id, arrayList);
                                }
                                Objects.requireNonNull(AppConstants.MOVIE_MAP.get(itemDemand.category_id)).add(itemDemand);
                                try {
                                    // added is seconds since the epoch as text; now in ms minus
                                    // added×1000 is compared with 1,296,000,000 ms, 15 days.
                                    // Example: added three days ago gives 259,200,000, so the
                                    // movie also goes into "-2". Non-numeric text throws
                                    // NumberFormatException, which is caught, and the movie stays
                                    // only in its own category.
                                    if (currentTime - Long.parseLong(itemDemand.added) * 1000 < 3600 * 24 * 15 * 1000) {
                                        Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")).add(itemDemand);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Sorting ascending by added and then reversing gives newest first.
                            // Every item in "-2" passed Long.parseLong above, so
                            // DemandItemComparator cannot fail on them.
                            Collections.sort(AppConstants.MOVIE_MAP.get("-2"), new DemandItemComparator());
                            Collections.reverse(AppConstants.MOVIE_MAP.get("-2"));

                            for (int i = 0; i < AppConstants.MOVIE_CATEGORY_LIST.size(); i++) {
                                CategoryItem itemCategory = AppConstants.MOVIE_CATEGORY_LIST.get(i);
                                if (itemCategory.category_id.equalsIgnoreCase("0"))
                                    continue;
                                if (itemCategory.category_id.equalsIgnoreCase("-1"))
                                    continue;
                                if (itemCategory.category_id.equalsIgnoreCase("-2"))
                                    continue;
                                // Removing by object and stepping i back keeps the category that
                                // shifts into slot i from being skipped.
                                if (AppConstants.MOVIE_MAP.get(itemCategory.category_id) == null) {
                                    AppConstants.MOVIE_CATEGORY_LIST.remove(itemCategory);
                                    i--;
                                }
                            }

                            setVisibleLoading(false);
                            loadSeriesCategory();
                        } catch (JSONException e) {
                            setVisibleLoading(false);
                            Toast.makeText(getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        setVisibleLoading(false);
                        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Adds the synthetic "0" (ALL SERIES) and "-1" (favourites) categories to the end of
     * SERIES_CATEGORY_LIST, then appends the server's series categories and continues with
     * loadSeries. The list is not cleared here, so the synthetic entries come first only when it
     * starts empty, as after Clear. The loading view stays up from here through loadSeries; a
     * parse or network error hides it and shows a toast.
     */
    private void loadSeriesCategory() {
        setVisibleLoading(true);

        AppConstants.SERIES_CATEGORY_LIST.add(new CategoryItem("0", "ALL SERIES", 0, 0, false));
        AppConstants.SERIES_CATEGORY_LIST.add(new CategoryItem("-1", getString(R.string.favorite_category), 0, 0, false));

        XtreamAPI.getAllSeriresCategories(Utils.getSharePreferenceValue(this, "username", ""), Utils.getSharePreferenceValue(this, "password", ""), Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url)), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonCategoryArray = new JSONArray(result);
                    for (int i = 0; i < jsonCategoryArray.length(); ++i) {
                        JSONObject jsonObject = jsonCategoryArray.getJSONObject(i);
                        CategoryItem itemCategory = new CategoryItem();
                        itemCategory.category_id = jsonObject.getString("category_id");
                        itemCategory.category_name = jsonObject.getString("category_name");
                        itemCategory.parent_id = jsonObject.getInt("parent_id");

                        if (AppConstants.SERIES_PARENTAL_CONTROL.contains(itemCategory.category_id))
                            itemCategory.locked = true;
                        AppConstants.SERIES_CATEGORY_LIST.add(itemCategory);
                    }
                    // loadSeries prunes the list filled here, so it must run after it.
                    loadSeries();
                } catch (JSONException e) {
                    setVisibleLoading(false);
                    Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
                Toast.makeText(getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Last link of the load chain: fetches all series, groups them in SERIES_MAP by category id,
     * and removes categories with no series from SERIES_CATEGORY_LIST, keeping "0" and "-1".
     * Hiding the loading view at the end runs checkMainMenu, which can now show the series entry.
     * Every listed field except backdrop_path must be present or the whole response fails with a
     * toast.
     */
    private void loadSeries() {
        String USERNAME;
        String PASSWORD;
        String SERVER_URL;

        USERNAME = Utils.getSharePreferenceValue(this, "username", "");
        PASSWORD = Utils.getSharePreferenceValue(this, "password", "");
        SERVER_URL = Utils.getSharePreferenceValue(this, "server_url", this.getString(R.string.base_url));

        setVisibleLoading(true);
        AppConstants.SERIES_MAP.clear();
        XtreamAPI.getAllSeries(USERNAME, PASSWORD, SERVER_URL,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                SeriesItem itemSeries = new SeriesItem();
                                itemSeries.num = jsonObject.getInt("num");
                                itemSeries.name = jsonObject.getString("name");
                                itemSeries.series_id = jsonObject.getString("series_id");
                                itemSeries.cover = jsonObject.getString("cover");
                                itemSeries.plot = jsonObject.getString("plot");
                                itemSeries.cast = jsonObject.getString("cast");
                                itemSeries.director = jsonObject.getString("director");
                                itemSeries.genre = jsonObject.getString("genre");
                                itemSeries.releaseDate = jsonObject.getString("releaseDate");
                                itemSeries.lastModified = jsonObject.getString("last_modified");
                                itemSeries.rating = jsonObject.getString("rating");
                                itemSeries.rating_5based = jsonObject.getString("rating_5based");
                                try {
                                    // backdrop_path is read as an array; when it is something
                                    // else, getJSONArray throws, the value is logged and no
                                    // backdrop paths are added for that series.
                                    JSONArray backdrop_paths = jsonObject.getJSONArray("backdrop_path");
                                    for (int j = 0; j < backdrop_paths.length(); ++j) {
                                        itemSeries.backDropPath.add(backdrop_paths.get(j).toString());
                                    }
                                } catch (JSONException e) {
                                    Log.e("JsonError", jsonObject.getString("backdrop_path"));
                                }
                                itemSeries.youtube_trailer = jsonObject.getString("youtube_trailer");
                                itemSeries.episode_run_time = jsonObject.getString("episode_run_time");
                                itemSeries.category_id = jsonObject.getString("category_id");

                                if (AppConstants.SERIES_MAP.get(itemSeries.category_id) == null) {
                                    ArrayList<SeriesItem> arrayList = new ArrayList<>();
                                    AppConstants.SERIES_MAP.put(itemSeries.category_id, arrayList);
                                }
                                Objects.requireNonNull(AppConstants.SERIES_MAP.get(itemSeries.category_id)).add(itemSeries);
                            }
                            // Same pruning as for movies: removal by object with i-- so no
                            // category is skipped.
                            for (int i = 0; i < AppConstants.SERIES_CATEGORY_LIST.size(); i++) {
                                CategoryItem itemCategory = AppConstants.SERIES_CATEGORY_LIST.get(i);
                                if (itemCategory.category_id.equalsIgnoreCase("0"))
                                    continue;
                                if (itemCategory.category_id.equalsIgnoreCase("-1"))
                                    continue;
                                if (AppConstants.SERIES_MAP.get(itemCategory.category_id) == null) {
                                    AppConstants.SERIES_CATEGORY_LIST.remove(itemCategory);
                                    i--;
                                }
                            }
                            setVisibleLoading(false);
                        } catch (JSONException e) {
                            Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                            setVisibleLoading(false);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        setVisibleLoading(false);
                        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Orders movies by added parsed as a long, oldest first; a non-numeric value throws
     * NumberFormatException.
     */
    public static class DemandItemComparator implements Comparator<DemandItem> {
        @Override
        public int compare(DemandItem first, DemandItem second) {
            return Long.compare(Long.parseLong(first.added), Long.parseLong(second.added));
        }
    }

    /**
     * Orders topics by start time, earliest first; every topic compared must have a non-null
     * start.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic first, ItemTopic second) {
            return Long.compare(first.m_dateTopicStart.getTime(), second.m_dateTopicStart.getTime());
        }
    }

    /**
     * Channels with an empty number go first, and two of them compare equal. Non-empty numbers
     * must parse as ints.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem first, ChannelItem second) {
            if (first.m_sTvNum.isEmpty())
                return second.m_sTvNum.isEmpty() ? 0 : -1;
            if (second.m_sTvNum.isEmpty())
                return 1;
            // Numeric comparison, so "9" sorts before "12", unlike plain string order.
            return Integer.compare(Integer.parseInt(first.m_sTvNum), Integer.parseInt(second.m_sTvNum));
        }
    }
}
