/*
 * Checks a security code with XtreamAPI.getSecurityOption, stores the returned server and branding
 * data in Utils.securityInfo, loads a background and a logo, then logs the user in with
 * XtreamAPI.loginUser. onCreate binds views and listeners, showing a one-time choice dialog first
 * on a first start, then calls getSecurityOption(false), which restores saved credentials. Each
 * end of the logo load calls autoLogin, which either shows the login form or calls processLogin. A
 * successful login fills Utils.userInfo and Utils.serverInfo, reloads the saved lists into
 * AppConstants, records the account, and opens an intro video or a main screen. Shared preferences
 * and the static fields of Utils and AppConstants carry state between these steps and other
 * screens.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnotix.systems.R;
import com.velnotix.systems.giflib.GifDataDownloader;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.model.ServerInfo;
import com.velnotix.systems.model.UserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private LinearLayout llLogin;
    private EditText edtTextUsername, edtTextPass, edtTextCode;
    private TextView btnLogin, btnSwitchUser, tvError;
    /**
     * Server address used by processLogin. getSecurityOption(false) first sets it from the launch
     * intent or preferences, but processLogin rereads it from the "server_url" preference, which a
     * successful security response has just set.
     */
    private String serverUrl;
    private ImageView ivBack;

    /**
     * Null-checked at each use. It is shown when Login is pressed and hidden on an empty code and
     * on every failure branch of the two network callbacks.
     */
    ProgressBar progressBar;
    /**
     * The flag "is_first_start_up" (default "true") is written as "false" before the dialog is
     * shown, so the dialog appears at most once. Both dialog buttons and the else branch run the
     * same steps in the same order: initControl, setEventListener, prefill the code field,
     * getSecurityOption(false). initControl must run first because every later step uses the views
     * it binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(SplashActivity.this, "is_first_start_up", "true"))) {
            Utils.setSharePreferenceValue(SplashActivity.this, "is_first_start_up", "false");
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.fire_stick_confirm_dialog, null, false);

            final Dialog dialog = new Dialog(SplashActivity.this, R.style.Theme_CustomDialog);
            dialog.setContentView(popupView);
            // Only OK or Cancel closes it, as each goes on to set up the login form.
            dialog.setCancelable(false);

            View btnOk = dialog.findViewById(R.id.ID_BUTTON_OK);
            btnOk.setOnClickListener((v) -> {
                // OK stores "is_fire_stick" as true and forces skin index "1". That value passes
                // initControl's range check, and because it is not 4 it later routes to
                // MainActivity rather than MainDarkActivity.
                Utils.setSharePreferenceValue(SplashActivity.this, "is_fire_stick", "true");
                Utils.bIsFireStick = true;
                Utils.setSharePreferenceValue(SplashActivity.this, "current_skin_index", "1");
                initControl();
                setEventListener();
                // Prefills the code from preferences. getSecurityOption(false) may then replace it
                // with a stored account's code or an intent extra.
                edtTextCode.setText(Utils.getSharePreferenceValue(this, "security_code", ""));
                getSecurityOption(false);
                dialog.dismiss();
            });

            View btnCancel = dialog.findViewById(R.id.ID_BUTTON_CANCEL);
            btnCancel.setOnClickListener((v) -> {
                // Cancel stores the flag as false and leaves the skin index as it is, so the
                // stored value or the default "4" decides the skin.
                Utils.setSharePreferenceValue(SplashActivity.this, "is_fire_stick", "false");
                Utils.bIsFireStick = false;
                initControl();
                setEventListener();
                edtTextCode.setText(Utils.getSharePreferenceValue(this, "security_code", ""));
                getSecurityOption(false);
                dialog.dismiss();
            });

            dialog.show();
        } else {
            // Later starts read the stored choice. Any text other than "true", ignoring case,
            // parses as false.
            Utils.bIsFireStick = Boolean.parseBoolean(Utils.getSharePreferenceValue(SplashActivity.this, "is_fire_stick", "false"));
            if (Utils.bIsFireStick) {
                // The skin index is forced back to "1" on every start while the flag is set, so a
                // skin chosen elsewhere does not persist across restarts.
                Utils.setSharePreferenceValue(SplashActivity.this, "current_skin_index", "1");
            }
            initControl();
            setEventListener();
            edtTextCode.setText(Utils.getSharePreferenceValue(this, "security_code", ""));
            getSecurityOption(false);
        }
    }

    /**
     * Passes the base context through LocaleHelper.onAttach, so getString and the other resource
     * lookups in this activity use the context it returns.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Binds the views into fields. autoLogin, processLogin, getSecurityOption and the listeners
     * all dereference these fields, so this must run first.
     */
    private void initControl() {
        llLogin = findViewById(R.id.ID_LL_LOGIN);
        edtTextUsername = findViewById(R.id.ID_TEXT_USERNAME);
        edtTextPass = findViewById(R.id.ID_TEXT_PASSWORD);
        edtTextCode = findViewById(R.id.ID_TEXT_CODE);
        btnLogin = findViewById(R.id.ID_BTN_LOGIN);
        btnSwitchUser = findViewById(R.id.ID_BTN_SWITCH_USER);

        progressBar = findViewById(R.id.ID_PROGRESS);
        ivBack = findViewById(R.id.ID_IMG_BACKGROUND);
        // The stored skin index is parsed with default "4". Any value from 0 to 4 sets the
        // drawable background. Any other number leaves the view as the layout defines it, and
        // non-numeric text makes Integer.parseInt throw NumberFormatException.
        if (Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 0
                || Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 1
                || Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 2
                || Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 3
                || Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 4) {
            ivBack.setBackgroundResource(R.drawable.background);

        }
        tvError = findViewById(R.id.ID_TEXT_ERROR);
    }

    /**
     * Login validates the fields and then repeats the security check instead of logging in
     * directly. Switch user leaves this screen.
     */
    private void setEventListener() {
        btnLogin.setOnClickListener((v) -> {
            // Only username and password are checked here. getSecurityOption checks the code field
            // and shows its own error when it is empty.
            if (edtTextUsername.getText().toString().isEmpty() || edtTextPass.getText().toString().isEmpty()) {
                tvError.setText(getString(R.string.username_password_empty));
                return;
            }

            tvError.setText("");
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // Passing true skips restoring values from preferences and the intent, so the typed
            // values are used. The login itself happens later, when the logo load calls autoLogin.
            getSecurityOption(true);
        });

        // finish() removes this screen, so Back from SwitchUserActivity does not return to it.
        btnSwitchUser.setOnClickListener((v) -> {
            Intent intent = new Intent(SplashActivity.this, SwitchUserActivity.class);
            startActivity(intent);
            finish();
        });
    }



    /**
     * Reached only from the logo-load callbacks in getSecurityOption. With either field empty, for
     * example on a first run with nothing saved, the form is shown and nothing is sent. With both
     * filled, the form is hidden and login starts.
     */
    private void autoLogin() {
        if (edtTextUsername.getText().toString().isEmpty() || edtTextPass.getText().toString().isEmpty()) {
            llLogin.setVisibility(View.VISIBLE);
            return;
        }
        llLogin.setVisibility(View.GONE);
        processLogin();
    }

    private void processLogin() {
        String uname = edtTextUsername.getText().toString();
        String pass = edtTextPass.getText().toString();
        // Reads the preference that a successful security response just set to its "servers" value
        // plus "/". For a servers value S, the address used is "S/".
        serverUrl = Utils.getSharePreferenceValue(SplashActivity.this, "server_url", "");
        Log.e("server", serverUrl);
        tvError.setText("");

        // In onSuccess, getJSONObject and getString throw JSONException when a key or object is
        // missing. That jumps to the catch at the end, which shows login_failed.
        XtreamAPI.loginUser(uname, pass, serverUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Fresh objects replace any left by an earlier attempt, even when the auth
                    // check below fails.
                    Utils.userInfo = new UserInfo();
                    Utils.serverInfo = new ServerInfo();

                    Utils.userInfo.auth = responseObject.getJSONObject("user_info").getString("auth");
                    // auth is compared as text. "0" means refused: the form returns with an error,
                    // and nothing is saved or opened.
                    if (Utils.userInfo.auth.equalsIgnoreCase("0")) {
                        llLogin.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        tvError.setText(getString(R.string.user_auth_error));
                    } else {
                        Utils.userInfo.username = responseObject.getJSONObject("user_info").getString("username");
                        Utils.userInfo.password = responseObject.getJSONObject("user_info").getString("password");
                        Utils.userInfo.message = responseObject.getJSONObject("user_info").getString("message");
                        Utils.userInfo.status = responseObject.getJSONObject("user_info").getString("status");

                        // A status containing "Expired", matched case-sensitively, shows a dialog
                        // and an inline error and returns before credentials are saved or any
                        // screen is opened.
                        if (Utils.userInfo.status.contains("Expired")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                            builder.setCancelable(true);
                            builder.setTitle("Warning");
                            builder.setMessage(getString(R.string.user_expired));
                            builder.setPositiveButton("OK",
                                    (dialog, which) -> dialog.dismiss());
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // AlertDialog.getButton returns a button only after show(), so the
                            // button is styled after the dialog is displayed.
                            Button btn1 = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            btn1.setBackground(getDrawable(R.drawable.button_back));
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btn1.getLayoutParams();
                            layoutParams.gravity = Gravity.CENTER;
                            btn1.setLayoutParams(layoutParams);
                            tvError.setText(getString(R.string.user_expired));
                            llLogin.setVisibility(View.VISIBLE);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return;
                        }
                        Utils.userInfo.exp_date = responseObject.getJSONObject("user_info").getString("exp_date");
                        Utils.userInfo.is_trial = responseObject.getJSONObject("user_info").getString("is_trial");
                        Utils.userInfo.active_cons = responseObject.getJSONObject("user_info").getString("active_cons");
                        Utils.userInfo.created_at = responseObject.getJSONObject("user_info").getString("created_at");
                        // A created_at longer than five characters is treated as a numeric
                        // timestamp and replaced by Utils.convertTime's text. Shorter values are
                        // kept as received.
                        if (Utils.userInfo.created_at.length() > 5) {
                            Utils.userInfo.created_at = Utils.convertTime(SplashActivity.this, Long.parseLong(Utils.userInfo.created_at));
                        }
                        Utils.userInfo.max_connections = responseObject.getJSONObject("user_info").getString("max_connections");

                        Utils.serverInfo.url = responseObject.getJSONObject("server_info").getString("url");
                        Utils.serverInfo.port = responseObject.getJSONObject("server_info").getString("port");
                        Utils.serverInfo.https_port = responseObject.getJSONObject("server_info").getString("https_port");
                        Utils.serverInfo.server_protocol = responseObject.getJSONObject("server_info").getString("server_protocol");
                        Utils.serverInfo.rtmp_port = responseObject.getJSONObject("server_info").getString("rtmp_port");
                        Utils.serverInfo.timezone = responseObject.getJSONObject("server_info").getString("timezone");
                        Utils.serverInfo.timestamp_now = responseObject.getJSONObject("server_info").getString("timestamp_now");
                        Utils.serverInfo.time_now = responseObject.getJSONObject("server_info").getString("time_now");

                        // Credentials are saved from the form fields, not from the response.
                        // "server_url" is written back with the value read at the start of
                        // processLogin.
                        Utils.UserName = edtTextUsername.getText().toString();
                        Utils.setSharePreferenceValue(SplashActivity.this, "username", edtTextUsername.getText().toString());
                        Utils.setSharePreferenceValue(SplashActivity.this, "password", edtTextPass.getText().toString());
                        Utils.setSharePreferenceValue(SplashActivity.this, "server_url", serverUrl);

                        // Favorites are stored as comma-joined text. "12,,40" splits into "12", ""
                        // and "40", and the empty check keeps only 12 and 40. An empty preference
                        // splits into one empty item, so the list ends empty.
                        String sFavoriteChannelString = Utils.getSharePreferenceValue(SplashActivity.this, "FavoriteChannelArray", "");
                        String[] sFavoriteChannelArray = sFavoriteChannelString.split(",");
                        AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
                        for (String item: sFavoriteChannelArray) {
                            if (!item.isEmpty()) {
                                AppConstants.FAVORITE_CHANNEL_ARRAY.add(item);
                            }
                        }

                        // Same format and handling as the channel list, under the key
                        // "FavoriteMoiveArray" as it is spelled.
                        String sFavoriteMovieString = Utils.getSharePreferenceValue(SplashActivity.this, "FavoriteMoiveArray", "");
                        String[] sFavoriteMovieArray = sFavoriteMovieString.split(",");
                        AppConstants.FAVORITE_MOVIE_ARRAY.clear();
                        for (String item: sFavoriteMovieArray) {
                            if (!item.isEmpty()) {
                                AppConstants.FAVORITE_MOVIE_ARRAY.add(item);
                            }
                        }

                        String sFavoriteSeriesString = Utils.getSharePreferenceValue(SplashActivity.this, "FavoriteSeriesArray", "");
                        String[] sFavoriteSeriesArray = sFavoriteSeriesString.split(",");
                        AppConstants.FAVORITE_SERIES_ARRAY.clear();
                        for (String item: sFavoriteSeriesArray) {
                            if (!item.isEmpty()) {
                                AppConstants.FAVORITE_SERIES_ARRAY.add(item);
                            }
                        }

                        // The three parental-control lists use the same comma format. Each
                        // AppConstants list is cleared first, so values from a previous account do
                        // not carry over.
                        String sLiveParentalString = Utils.getSharePreferenceValue(SplashActivity.this, "live_parental", "");
                        String[] sLiveParentalArray = sLiveParentalString.split(",");
                        AppConstants.LIVE_PARENTAL_CONTROL.clear();
                        for (String item: sLiveParentalArray) {
                            if (!item.isEmpty()) {
                                AppConstants.LIVE_PARENTAL_CONTROL.add(item);
                            }
                        }

                        String sMovieParentalString = Utils.getSharePreferenceValue(SplashActivity.this, "movie_parental", "");
                        String[] sMovieParentalArray = sMovieParentalString.split(",");
                        AppConstants.MOVIE_PARENTAL_CONTROL.clear();
                        for (String item: sMovieParentalArray) {
                            if (!item.isEmpty()) {
                                AppConstants.MOVIE_PARENTAL_CONTROL.add(item);
                            }
                        }

                        String sSeriesParentalString = Utils.getSharePreferenceValue(SplashActivity.this, "series_parental", "");
                        String[] sSeriesParentalArray = sSeriesParentalString.split(",");
                        AppConstants.SERIES_PARENTAL_CONTROL.clear();
                        for (String item: sSeriesParentalArray) {
                            if (!item.isEmpty()) {
                                AppConstants.SERIES_PARENTAL_CONTROL.add(item);
                            }
                        }

                        // Reminders are stored as Gson JSON. An empty or absent entry yields null,
                        // so the null check leaves the cleared list empty.
                        String json = Utils.getSharePreferenceValue(SplashActivity.this, "ReminderArray", "");
                        Type type = new TypeToken<List<ItemTopic>>() {}.getType();
                        Gson gson = new Gson();
                        List<ItemTopic> reminderTopicArray = gson.fromJson(json, type);
                        AppConstants.REMINDER_TOPIC_ARRAY.clear();
                        if (reminderTopicArray != null) {
                            AppConstants.REMINDER_TOPIC_ARRAY.addAll(reminderTopicArray);
                        }

                        // The same Gson instance decodes the saved external player names, with the
                        // same null handling as the reminders.
                        json = Utils.getSharePreferenceValue(SplashActivity.this, "added_external_player_list", "");
                        Type externalPlayerListType = new TypeToken<List<String>>() {}.getType();
                        List<String> addedExternalPlayerList = gson.fromJson(json, externalPlayerListType);
                        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.clear();
                        if (addedExternalPlayerList != null) {
                            AppConstants.ADDED_EXTERNAL_PLAYER_LIST.addAll(addedExternalPlayerList);
                        }

                        // Builds the account record that getSecurityOption(false) later matches
                        // against. The display name is set to the username.
                        OptimizedUserInfo optimizedUserInfo = new OptimizedUserInfo();
                        optimizedUserInfo.name = Utils.userInfo.username;
                        optimizedUserInfo.username = Utils.userInfo.username;
                        optimizedUserInfo.password = Utils.userInfo.password;
                        optimizedUserInfo.code = edtTextCode.getText().toString();
                        optimizedUserInfo.serverUrl = Utils.getSharePreferenceValue(SplashActivity.this, "server_url", "");

                        // An existing record matches on username ignoring case and exact code, and
                        // each match only gets its server address updated. For example, a stored
                        // "Bob"/"123" and a login as "bob"/"123" update that record and add
                        // nothing. getSecurityOption compares usernames case-sensitively.
                        boolean bIsExist = false;
                        for (OptimizedUserInfo info: AppConstants.OPTIMIZED_USER_INFOS_LIST) {
                            if (optimizedUserInfo.username.equalsIgnoreCase(info.username) && optimizedUserInfo.code.equals(info.code)) {
                                bIsExist = true;
                                info.serverUrl = optimizedUserInfo.serverUrl;
                            }
                        }

                        if (!bIsExist) {
                            AppConstants.OPTIMIZED_USER_INFOS_LIST.add(optimizedUserInfo);
                        }

                        // The whole list is written back under "optimized_user_infos", the key
                        // getSecurityOption(false) decodes on the next start.
                        json = gson.toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST);
                        Utils.setSharePreferenceValue(SplashActivity.this, "optimized_user_infos", json);

                        // With no intro URL, skin index 4 opens MainDarkActivity and any other
                        // index opens MainActivity. CLEAR_TASK with NEW_TASK drops this activity
                        // from the task, so Back does not return to the login screen.
                        if (Utils.securityInfo.introYoutubeUrl == null || Utils.securityInfo.introYoutubeUrl.isEmpty()) {
                            if (Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 4) {
                                Intent intent = new Intent(SplashActivity.this, MainDarkActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                return;
                            }
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }

                        // For a YouTube address, only the watch-URL prefix is removed. A watch URL
                        // leaves just the part after "v=". Any other YouTube form is passed
                        // unchanged as streamUrl.
                        if (Utils.securityInfo.introYoutubeUrl.contains("www.youtube.com")) {
                            String videoId = Utils.securityInfo.introYoutubeUrl.replace("https://www.youtube.com/watch?v=", "");
                            // The id is empty only when the URL is exactly the prefix. In that
                            // case the main screen opens as if no intro were set.
                            if (!videoId.isEmpty()) {
                                Intent intent = new Intent(SplashActivity.this, YoutubeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("streamUrl", videoId);
                                intent.putExtra("bIsIntroVideo", true);
                                intent.putExtra("bIsFromSplash", true);
                                startActivity(intent);
                            } else {
                                if (Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 4) {
                                    Intent intent = new Intent(SplashActivity.this, MainDarkActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    return;
                                }
                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else {
                            // Any other URL ending in "mp4" plays in ExoPlayerActivity. videoIndex
                            // is forwarded from this activity's own intent, default 0.
                            if (Utils.securityInfo.introYoutubeUrl.endsWith("mp4")) {
                                Intent intent = new Intent(SplashActivity.this, ExoPlayerActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("streamUrl", Utils.securityInfo.introYoutubeUrl);
                                intent.putExtra("bIsIntroVideo", true);
                                intent.putExtra("bIsFromSplash", true);
                                intent.putExtra("videoName", "Intro Video");
                                intent.putExtra("videoIndex", getIntent().getIntExtra("videoIndex", 0));
                                startActivity(intent);
                            } else {
                                if (Integer.parseInt(Utils.getSharePreferenceValue(SplashActivity.this, "current_skin_index", "4")) == 4) {
                                    Intent intent = new Intent(SplashActivity.this, MainDarkActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    return;
                                }
                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (JSONException e) {
                    llLogin.setVisibility(View.VISIBLE);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    tvError.setText(getString(R.string.login_failed));
                }
            }

            @Override
            public void onError(Object error) {
                llLogin.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                tvError.setText(getString(R.string.server_error));
            }
        });
    }

    /**
     * With false, restores saved accounts and fills the form from preferences and the launch
     * intent. With true, uses the form as typed. Either way, a non-empty code is then sent to the
     * server, and a valid answer leads through the logo load to autoLogin.
     */
    private void getSecurityOption(boolean bIsDelayed) {
        if (!bIsDelayed) {
            Gson gson = new Gson();
            String json = Utils.getSharePreferenceValue(SplashActivity.this, "optimized_user_infos", "");
            // The in-memory account list is replaced only when stored JSON exists. Otherwise
            // whatever the list already holds is kept.
            if (!json.isEmpty()) {
                AppConstants.OPTIMIZED_USER_INFOS_LIST.clear();
                Type type = new TypeToken<ArrayList<OptimizedUserInfo>>() {}.getType();
                ArrayList<OptimizedUserInfo> optimizedUserInfoArrayList = gson.fromJson(json, type);
                AppConstants.OPTIMIZED_USER_INFOS_LIST.addAll(optimizedUserInfoArrayList);
            }
            String curUsername = Utils.getSharePreferenceValue(SplashActivity.this, "username", "");
            String curSecurecode = Utils.getSharePreferenceValue(SplashActivity.this, "security_code", "");
            boolean bIsFound = false;
            // The saved username and code must both match one record exactly, including case.
            // Without a match, the stored username, password and code are cleared so autoLogin
            // shows the form. The code field was filled in onCreate before this, so it still holds
            // the old code and the request below still runs with it.
            for(OptimizedUserInfo info: AppConstants.OPTIMIZED_USER_INFOS_LIST) {
                if (info.username.equals(curUsername) && info.code.equals(curSecurecode)) {
                    bIsFound = true;
                    break;
                }
            }

            if (!bIsFound) {
                Utils.setSharePreferenceValue(SplashActivity.this, "username", "");
                Utils.setSharePreferenceValue(SplashActivity.this, "password", "");
                Utils.setSharePreferenceValue(SplashActivity.this, "security_code", "");
            } else {
                edtTextUsername.setText(Utils.getSharePreferenceValue(SplashActivity.this, "username", ""));
                edtTextPass.setText(Utils.getSharePreferenceValue(SplashActivity.this, "password", ""));
                edtTextCode.setText(Utils.getSharePreferenceValue(SplashActivity.this, "security_code", ""));
            }

            // Extras from the launching intent override the restored values one field at a time,
            // and a missing extra leaves that field alone. The server address falls back to the
            // base_url string when neither an extra nor a preference supplies one.
            Intent intent = getIntent();
            if (intent != null){
                if(intent.getStringExtra("username") != null){
                    edtTextUsername.setText(intent.getStringExtra("username"));
                }

                if (intent.getStringExtra("password") != null) {
                    edtTextPass.setText(intent.getStringExtra("password"));
                }

                if (intent.getStringExtra("security_code") != null) {
                    edtTextCode.setText(intent.getStringExtra("security_code"));
                }
                if(intent.getStringExtra("server_url") != null){
                    serverUrl = intent.getStringExtra("server_url");
                } else {
                    serverUrl = Utils.getSharePreferenceValue(SplashActivity.this, "server_url", getString(R.string.base_url));
                }
            } else {
                serverUrl = Utils.getSharePreferenceValue(SplashActivity.this, "server_url", getString(R.string.base_url));
            }
        }

        // Read after restoring, so it reflects the preference, record or intent value. An empty
        // code stops here, autoLogin never runs, and the form stays visible with code_empty_error.
        String securityCode = edtTextCode.getText().toString();
        if (securityCode.isEmpty()) {
            llLogin.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            tvError.setText(getString(R.string.code_empty_error));
            return;
        }

        //resetBackgroundData
        Utils.bitmapBackground = null;
        Utils.bitmapLogo = null;

        // The code is saved as soon as any response body arrives, whether or not it is accepted.
        XtreamAPI.getSecurityOption(securityCode, new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                Utils.setSharePreferenceValue(SplashActivity.this, "security_code", securityCode);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // token must equal "OK", ignoring case. Any other value, including an absent
                    // key that optString reports as "", shows bad_code_error.
                    if (responseObject.optString("token") != null && responseObject.optString("token").equalsIgnoreCase("OK")) {
                        Utils.securityInfo = new SecurityInfo();
                        Utils.securityInfo.token = responseObject.optString("token");
                        Utils.securityInfo.servers = responseObject.optString("servers");
                        Utils.securityInfo.message = responseObject.optString("message");
                        Utils.securityInfo.packageName = responseObject.optString("package");
                        Utils.securityInfo.backgroundUrl = responseObject.optString("background");
                        Utils.securityInfo.logoUrl = responseObject.optString("logo");
                        Utils.securityInfo.introYoutubeUrl = responseObject.optString("intro");
                        Utils.securityInfo.helpYoutubeUrl = responseObject.optString("help");
                        Utils.securityInfo.estate = responseObject.optString("estate");

                        // The servers value plus "/" replaces any address from the intent.
                        // processLogin reads this preference.
                        Utils.setSharePreferenceValue(SplashActivity.this, "server_url", Utils.securityInfo.servers + "/");

                        // A background URL ending in "gif" is downloaded as bytes and played in
                        // the GIF view, which hides the image view. Animation starts only when
                        // Utils.bIsFireStick is false. The background load never triggers login;
                        // only the logo load does.
                        if (Utils.securityInfo.backgroundUrl.endsWith("gif")) {
                            new GifDataDownloader() {
                                @Override
                                protected void onPostExecute(byte[] bytesarray) {
                                    Utils.gifBackground = bytesarray;
                                    GifImageView gifImageView = (GifImageView) findViewById(R.id.ID_GIF_BACKGROUND);
                                    gifImageView.setVisibility(View.VISIBLE);
                                    gifImageView.setBytes(Utils.gifBackground);
                                    if (!Utils.bIsFireStick) {
                                        gifImageView.startAnimation();
                                    }
                                    ivBack.setVisibility(View.GONE);
                                }
                            }.execute(Utils.securityInfo.backgroundUrl);
                        } else {
                            // The Picasso Target is kept in CHANNEL_IMAGE_TARGET_CACHE, keyed by
                            // URL, because Picasso holds targets weakly. The entry is removed when
                            // the load succeeds or fails.
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(Utils.securityInfo.backgroundUrl, new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(Utils.securityInfo.backgroundUrl, bitmap);
                                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                                    Utils.bitmapBackground = drawable;
                                    ivBack.setVisibility(View.VISIBLE);
                                    // The loaded bitmap is also kept in Utils.bitmapBackground and
                                    // CHANNEL_IMAGE_CACHE, and the image view replaces the GIF
                                    // view.
                                    ivBack.setBackground(Utils.bitmapBackground);
                                    GifImageView gifImageView = (GifImageView) findViewById(R.id.ID_GIF_BACKGROUND);
                                    gifImageView.setVisibility(View.GONE);
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.backgroundUrl);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.backgroundUrl);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                            // With no background URL, the target is discarded without loading, and
                            // the drawable set in initControl stays.
                            if (Utils.securityInfo.backgroundUrl != null && !Utils.securityInfo.backgroundUrl.isEmpty()) {
                                Utils.loadImageNoResizeInto(SplashActivity.this, Utils.securityInfo.backgroundUrl, AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(Utils.securityInfo.backgroundUrl));
                            } else {
                                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.backgroundUrl);
                            }
                        }

                        // Every logo branch ends in autoLogin: GIF bytes delivered, bitmap loaded,
                        // bitmap failed, or no logo URL. Login therefore waits for the logo but
                        // still proceeds when the image fails.
                        if (Utils.securityInfo.logoUrl.endsWith("gif")) {
                            new GifDataDownloader() {
                                @Override
                                protected void onPostExecute(byte[] bytesarray) {
                                    Utils.gifLogo = bytesarray;
                                    autoLogin();
                                }
                            }.execute(Utils.securityInfo.logoUrl);
                        } else {
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(Utils.securityInfo.logoUrl, new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(Utils.securityInfo.logoUrl, bitmap);
                                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                                    // The logo is kept in Utils.bitmapLogo. Its cache target is
                                    // removed before autoLogin so the entry does not outlive the
                                    // load.
                                    Utils.bitmapLogo = (BitmapDrawable) drawable;
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.logoUrl);
                                    autoLogin();
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.logoUrl);
                                    autoLogin();
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                            if (Utils.securityInfo.logoUrl != null && !Utils.securityInfo.logoUrl.isEmpty()) {
                                Utils.loadImageNoResizeInto(SplashActivity.this, Utils.securityInfo.logoUrl, AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(Utils.securityInfo.logoUrl));
                            } else {
                                // With an empty logo URL there is nothing to wait for, so login
                                // proceeds at once.
                                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.logoUrl);
                                autoLogin();
                            }
                        }

                    } else {
                        llLogin.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        tvError.setText(getString(R.string.bad_code_error));
                    }
                } catch (JSONException e) {
                    llLogin.setVisibility(View.VISIBLE);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    tvError.setText(getString(R.string.response_error));
                }
            }

            @Override
            public void onError(Object error) {
                llLogin.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                tvError.setText(getString(R.string.server_error));
            }
        });
    }
}
