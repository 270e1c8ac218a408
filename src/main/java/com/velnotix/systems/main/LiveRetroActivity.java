/*
 * Runs a live-TV screen: it downloads categories, an XML programme guide and the live stream list,
 * merges them into channel items whose programme lists are gap-filled, shows them in an EPGView
 * grid and plays the chosen channel. The "is_exo_player" preference is read on each use: 1 selects
 * ExoPlayer, 0 IjkVideoView, any other value (default "2") LibVLC. Loading is a chain,
 * getLiveCategory to getAllEpgData to getChannelData to updateEpg and buildLive, writing static
 * AppConstants lists shared with other screens. Channel changes compare streamUrl with the new URL
 * before pairing releasePlayer with initializePlayer, and Handler tasks time number entry, panel
 * hiding, the clock and an inactivity check.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.ContextMenuAdapter;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.ijkmedia.TableLayoutBinder;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;
import com.velnotix.systems.view.VerticalTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

/**
 * Implements the LibVLC vout callbacks and event listener so the VLC backend reports layout
 * changes and playback events to this activity. The ExoPlayer backend reports through
 * PlayerEventListener instead, and the Ijk backend through the listeners set in initializePlayer.
 */
public class LiveRetroActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    /**
     * Video container: a click on it toggles the guide, and its width and height feed the VLC
     * window size and aspect ratio.
     */
    RelativeLayout rlVideo;
    private DrawerLayout drawerLayout;
    private LinearLayout llHeader;
    private LinearLayout llDetailsContent;
    private LinearLayout llDetails;
    private LinearLayout llCategories;
    private EditText edtSearch;
    private ListView lvCategoryList;
    private EPGView epgView;
    private LinearLayout llLoadingLayout;
    private TextView tvLoading;
    private TextView tvCurrentTime;
    private TextView tvSelectedChannelNumber;
    private TextView tvTopicName;
    private TextView tvTopicDescription;
    private TextView tvTopicPlayTime;
    private TextView tvChannelNumber;
    private TextView tvChannelName;
    private ImageView ivChannel;
    private LinearLayout llDetailsBottom;
    private ImageView ivChannelBottom;
    private TextView tvTopicNameBottom;
    private TextView tvTopicDescriptionBottom;
    private TextView tvChannelNumberBottom;
    private TextView tvChannelNameBottom;
    private TextView tvTopicPlayTimeBottom;
    private ImageView ivPlayBtn;
    private MenuListAdapter liveMenuAdapter;
    /**
     * Inactivity warning dialog, kept in a field so continuePlayRunnable can dismiss it if the
     * user never answers.
     */
    private AlertDialog dialog;
    /**
     * Category id unlocked by the parental password. Only one category is unlocked at a time, and
     * choosing a channel outside the parental list resets it to null, so coming back to a locked
     * category asks for the password again.
     */
    private String padUnlockedCategory;
    /**
     * Ijk backend view, looked up only when is_exo_player is 0; it stays null in the other two
     * modes.
     */
    private IjkVideoView mVideoView;

    /**
     * URL of the stream being played.
     */
    private String streamUrl;
    /**
     * Retries playback 5 seconds after an error or stop. The Ijk error listener,
     * onPlayerStateChanged and onPlayerError post it, and releasePlayer removes any pending post.
     */
    protected Handler reconnectHandler = new Handler();
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the window index makes initializePlayer skip seekTo, so the retry rejoins
            // the stream at its live position instead of seeking to an old offset in the same URL.
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1;
            initializePlayer();
        }
    };

    /**
     * ExoPlayer objects, created in initializePlayer only when is_exo_player is 1 and set back to
     * null by releasePlayer.
     */
    protected DefaultTrackSelector trackSelector;
    protected SimpleExoPlayer player;
    protected DataSource.Factory mediaDataSourceFactory;
    /**
     * Play-when-ready flag handed to a new ExoPlayer; releasePlayer copies the old player's flag
     * here so a recreated player resumes in the same play or pause state.
     */
    protected boolean shouldAutoPlay;
    protected BandwidthMeter bandwidthMeter;
    protected PlayerView playerView;

    /**
     * ExoPlayer resume point: updateStartPosition fills these from the live player,
     * onSaveInstanceState stores them and onCreate restores them. C.INDEX_UNSET in currentWindow
     * means initializePlayer does not seek.
     */
    protected Timeline.Window window;
    protected long playbackPosition;
    protected int currentWindow;
    protected boolean playWhenReady;

    /**
     * Bundle keys for the three resume values above; onCreate must read with the same keys
     * onSaveInstanceState writes.
     */
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";

    /**
     * Channel number shown while the user types digits or steps with up/down;
     * selectChannelRunnable empties it after each run.
     */
    private String selectedChannelNumber = "";
    /**
     * Channel waiting to be tuned once the 2-second entry delay passes; null means nothing is
     * pending, or the typed number matched no channel whose category is in CHANNEL_CATEGORY_LIST.
     */
    private ChannelItem selectedChannelItem;
    private Handler selectChannelHandler = new Handler();
    /**
     * Runs 2 seconds after the last number or up/down key and tunes selectedChannelItem, asking
     * for the parental password first when its category is locked and not yet unlocked.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty entry leaves nothing to tune and nothing to reset.
            if (selectedChannelNumber.isEmpty())
                return;

            if (selectedChannelItem != null) {
                // Locked categories are listed by id in AppConstants.LIVE_PARENTAL_CONTROL.
                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(selectedChannelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        String selectedStreamUrl = Utils.makeStreamURL(LiveRetroActivity.this, selectedChannelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(selectedChannelItem);

                        // The first tune starts a player. A different URL, compared ignoring case,
                        // releases the old player and starts fresh; the same URL leaves playback
                        // as it is.
                        if (streamUrl == null) {
                            streamUrl = selectedStreamUrl;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(selectedStreamUrl)) {
                            streamUrl = selectedStreamUrl;
                            // Release must come before the position reset, because releasePlayer
                            // calls updateStartPosition, which would otherwise overwrite the reset
                            // values with the old stream's position.
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                        // The pending channel is consumed, so a later run does nothing until a new
                        // key press sets one again.
                        selectedChannelItem = null;
                    } else {
                        // Password prompt built from the parental_dialog layout, used here for
                        // verification only.
                        LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialog = new Dialog(LiveRetroActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(view);

                        TextView tvHeader = view.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = view.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = view.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        // Verification needs a single field, so the confirmation field is hidden.
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView text_btn_set = view.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        tvHeader.setText(getString(R.string.confirm_password));
                        text_btn_set.setText(getString(R.string.confirm_password));

                        text_btn_set.setOnClickListener(view1 -> {
                            String password = edtPassword.getText().toString();

                            // The typed text must equal the parental_password preference exactly;
                            // a mismatch only shows a toast and keeps the dialog open for another
                            // try.
                            if (!password.equals(Utils.getSharePreferenceValue(LiveRetroActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveRetroActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                // A correct password unlocks the whole category, so later channels
                                // in it tune without asking.
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;
                                String selectedStreamUrl = Utils.makeStreamURL(LiveRetroActivity.this, selectedChannelItem.m_sStreamID);
                                epgView.setPlayingChannelItem(selectedChannelItem);

                                // Besides the first-tune case, ExoPlayer mode with no live player,
                                // for example after releasePlayer, also gets a fresh
                                // initializePlayer even when the URL is unchanged.
                                if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "2")) == 1 && player == null) || streamUrl == null) {
                                    streamUrl = selectedStreamUrl;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(selectedStreamUrl)) {
                                    streamUrl = selectedStreamUrl;
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                }
                                // Dismissing fires the listener below, which clears the pending
                                // channel.
                                dialog.dismiss();
                            }
                        });

                        // However the dialog closes, the pending channel is dropped, so a
                        // cancelled prompt never tunes later.
                        dialog.setOnDismissListener(dialogInterface -> {
                            selectedChannelItem = null;
                        });
                        dialog.show();
                    }
                } else {
                    // Tuning a channel outside the parental list relocks whatever category was
                    // unlocked.
                    padUnlockedCategory = null;
                    String selectedStreamUrl = Utils.makeStreamURL(LiveRetroActivity.this, selectedChannelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(selectedChannelItem);

                    if (streamUrl == null) {
                        streamUrl = selectedStreamUrl;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(selectedStreamUrl)) {
                        streamUrl = selectedStreamUrl;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                    selectedChannelItem = null;
                }
            }

            // The entry is cleared after every run, tuned or not, even while the password dialog
            // is still open; the dialog keeps working from selectedChannelItem.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // With the guide hidden, the bottom details strip was shown during entry; it is
            // scheduled to hide 5 seconds later.
            if (llHeader.getVisibility() != View.VISIBLE) {
                detailHandler.postDelayed(detailRunnable, 5000);
            }
        }
    };

    /**
     * Hides the bottom info strip and the caption and audio buttons, then gives focus back to the
     * video frame so its key listener receives remote keys again. Posted 5 seconds after those
     * controls appear.
     */
    private Handler detailHandler = new Handler();
    private Runnable detailRunnable = new Runnable() {
        public void run() {
            llDetailsBottom.setVisibility(View.GONE);
            if (btnCloseCaption != null) {
                btnCloseCaption.setVisibility(View.GONE);
            }
            if (btnAudioTrack != null) {
                btnAudioTrack.setVisibility(View.GONE);
            }
            mVideoSurfaceFrame.requestFocus();
        }
    };

    /**
     * Drives runnableUpdateTime, which refreshes the clock every AppConstants.UPDATE_TIME_DELAY
     * milliseconds.
     */
    private Handler m_timeHandler = new Handler();
    /**
     * LibVLC backend state; these stay null unless is_exo_player is neither 0 nor 1 and a stream
     * has been started.
     */
    private SurfaceView mVideoSurface = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * mRunnable re-fits the VLC picture; mHandler posts it when the video container's bounds
     * change, dropping any still-pending post first so only one refit runs per change burst.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = () -> updateVideoSurfaces();
    /**
     * Created on the first VLC start and reused; releasePlayer detaches it and sets it back to
     * null.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Frame that owns remote-key handling during full-screen playback; it stays hidden until
     * updateEpg has channel data.
     */
    private LinearLayout mVideoSurfaceFrame = null;

    /**
     * Sets up the layout and listeners, then either reuses a category list already held in
     * AppConstants or starts the network loading chain, and finally starts the clock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_retro);

        // Keeps the display awake for the whole time this screen is shown, independent of player
        // state.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ExoPlayer resume state: a fresh start plays from window 0 at position 0, while a
        // recreated activity restores what onSaveInstanceState stored.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (savedInstanceState == null) {
                playWhenReady = true;
                currentWindow = 0;
                playbackPosition = 0;
            } else {
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            }

            shouldAutoPlay = true;
            // The bandwidth meter is also passed as the data source's TransferListener so it sees
            // every transfer it measures.
            bandwidthMeter = new DefaultBandwidthMeter();
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            window = new Timeline.Window();
        }

        initControl();
        setEventListener();

        // Branding logo: a static bitmap in Utils takes precedence over a GIF, and the GIF
        // animates only when Utils.bIsFireStick is false.
        if (Utils.bitmapLogo != null) {
            ImageView logo = findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.GONE);
            if (logo != null) {
                logo.setImageDrawable(Utils.bitmapLogo);
            }
        } else if (Utils.gifLogo != null) {
            ImageView logo = findViewById(R.id.ID_IMG_LOGO);
            logo.setVisibility(View.GONE);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.VISIBLE);
            gifLogo.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick) {
                gifLogo.startAnimation();
            }

        }

        // A non-empty category list means an earlier load already filled AppConstants, so only the
        // guide is rebuilt; otherwise the full chain starting at getLiveCategory runs.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            updateEpg();
        } else {
            getLiveCategory();
        }

        // First clock refresh comes after one delay; the runnable then reposts itself.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }

    /**
     * When true, the next back press leaves the screen; during playback with the guide hidden a
     * first press sets it for only 2 seconds.
     */
    private Boolean	doubleBackToExitPressedOnce = false;
    private Handler userInteractionHandler = new Handler();
    /**
     * Fires 4 hours after the last user interaction while something is playing; it shows a warning
     * and gives the user 2 minutes to dismiss it before continuePlayRunnable stops playback.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LiveRetroActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });

            dialog = builder.create();
            // Any dismissal, including the OK button or a cancel, removes the pending stop; only
            // leaving the dialog untouched lets continuePlayRunnable run.
            dialog.setOnDismissListener(dialog1 -> continuePlayHandler.removeCallbacks(continuePlayRunnable));
            dialog.show();
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button is restyled and centred after show(), since
            // AlertDialog.getButton returns the button only once the dialog is shown.
            btn.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btn.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            btn.setLayoutParams(layoutParams);
            // 1000 * 60 * 2 = 120,000 ms, two minutes.
            continuePlayHandler.postDelayed(continuePlayRunnable, 1000 * 60 * 2);
        }
    };

    private Handler continuePlayHandler = new Handler();
    /**
     * Stops the active backend, then asks whether to continue: yes restarts the same streamUrl and
     * rearms the 4-hour check, no closes the activity.
     */
    private Runnable continuePlayRunnable = () -> {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Stopping without releasing lets the yes path reuse the existing ExoPlayer; in VLC mode
        // initializePlayer releases and rebuilds its player anyway.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                player.stop();
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.skin_confirm_dialog, null, false);
        // This local Dialog shadows the dialog field, so the buttons below close only the
        // confirmation and leave the field pointing at the warning.
        final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
        dialog.setContentView(view);

        TextView tvDescription = dialog.findViewById(R.id.tvDescription);
        tvDescription.setText(getString(R.string.user_interaction_check_play_continue));
        TextView btnOk = dialog.findViewById(R.id.ID_BUTTON_OK);
        btnOk.setText(getString(R.string.yes));
        btnOk.setOnClickListener(view1 -> {
            initializePlayer();
            // 1000 * 60 * 60 * 4 = 14,400,000 ms, four hours, well inside int range.
            userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
            dialog.dismiss();
        });
        TextView btnCancel = dialog.findViewById(R.id.ID_BUTTON_CANCEL);
        btnCancel.setText(getString(R.string.no));
        btnCancel.setOnClickListener(view12 -> {
            finish();
            dialog.dismiss();
        });
        dialog.show();
    };

    /**
     * Back handling in order: close an open drawer; allow exit when loading shows and nothing
     * plays; allow exit when playing with the guide visible; otherwise, during playback with the
     * guide hidden, the first press only shows a toast and a second press within 2 seconds exits.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        // While the loading overlay shows and nothing plays, exiting cancels the requests tagged
        // for the three loads and empties the category list, so the next onCreate reloads from the
        // network instead of reusing a partial list.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && player == null) ||
                    ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && !mVideoView.isPlaying())) ||
                    (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 1 && mMediaPlayer != null && !mMediaPlayer.isPlaying())) {
                AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
                AppConstants.CHANNEL_CATEGORY_LIST.clear();
                doubleBackToExitPressedOnce = true;
            }
        }
        // Playing with the guide on screen: back exits directly.
        if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && player != null && playerView != null && playerView.getVisibility() == View.VISIBLE) ||
            (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 1 && mMediaPlayer != null && mMediaPlayer.isPlaying())) {
            if (llHeader != null && llHeader.getVisibility() == View.VISIBLE) {
                doubleBackToExitPressedOnce = true;
            }
        }

        if (!doubleBackToExitPressedOnce) {
            // Playing with the guide hidden: this press only warns. The flag stays true for 2
            // seconds, so a second press in that window skips this block and exits.
            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && player != null && playerView != null && playerView.getVisibility() == View.VISIBLE) ||
                    (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                    (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 1 && mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                if (llHeader != null && llHeader.getVisibility() != View.VISIBLE) {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
                    // Example: presses at 0 s and 1.5 s exit; presses at 0 s and 2.5 s show the
                    // toast twice and stay.
                    new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
                    return;
                }
            }
        }

        // Exit path: clear the guide selection and stop the clock and inactivity timers before the
        // default back action finishes the activity.
        doubleBackToExitPressedOnce = true;
        epgView.clearSelection();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        super.onBackPressed();
    }

    /**
     * On API levels above M the player follows onStart and onStop; at M and below it follows
     * onResume and onPause. Either way it restarts only when a stream was chosen before.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (streamUrl != null && !streamUrl.isEmpty())
                initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (streamUrl != null && !streamUrl.isEmpty())
                initializePlayer();
        }
    }

    /**
     * Reminders are written as JSON to preferences on every pause, whatever the API level.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
        Utils.setSharePreferenceValue(this, "ReminderArray", new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    /**
     * Stops the self-reposting clock and the inactivity timer; the player itself is released in
     * onPause or onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
    }

    /**
     * updateStartPosition runs first so the saved values reflect the live player rather than the
     * last release.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Every touch or key restarts the 4-hour inactivity countdown, but only while the active
     * backend is playing; when stopped, the countdown stays off.
     */
    @Override
    public void onUserInteraction() {
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                if (player.getPlayWhenReady()) {
                    userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
                }
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            if (mVideoView != null) {
                if (mVideoView.isPlaying()) {
                    userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
                }
            }
        } else {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
                }
            }
        }

        super.onUserInteraction();
    }

    /**
     * Copies position, window and play flag from the live ExoPlayer. With no ExoPlayer, as in the
     * Ijk and VLC modes, it returns and leaves the stored values unchanged.
     */
    protected void updateStartPosition() {
        if (player == null) {
            return;
        }
        
        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    /**
     * Binds views and picks the background: skin index 0 gets the default drawable, a bitmap in
     * Utils replaces any background, and a GIF in Utils makes the root transparent and shows the
     * animated view.
     */
    @Override
    protected void initControl() {
        super.initControl();
        drawerLayout = findViewById(R.id.ID_DRAWER_LAYOUT);
        FrameLayout rootView = findViewById(R.id.ID_FL_ROOT);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", String.valueOf(0))) == 0) {
            rootView.setBackgroundResource(R.drawable.background);
        }

        if (Utils.bitmapBackground != null) {
            rootView.setBackground(Utils.bitmapBackground);
            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.VISIBLE);
            gifBackground.setBytes(Utils.gifBackground);
            if (!Utils.bIsFireStick) {
                gifBackground.startAnimation();
            }

        }

        llDetailsContent = findViewById(R.id.ID_LL_DETAIL_CONTENT);
        llHeader = findViewById(R.id.ID_LL_HEADER);
        llDetails = findViewById(R.id.ID_LL_DETAILS);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);
        llCategories = findViewById(R.id.ID_LL_CATEGORIES);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        lvCategoryList = findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        // Single choice mode keeps one category row marked as chosen.
        lvCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The adapter wraps the shared AppConstants.CHANNEL_CATEGORY_LIST, so changes to that list
        // appear only after notifyDataSetChanged.
        liveMenuAdapter = new MenuListAdapter(this, AppConstants.CHANNEL_CATEGORY_LIST);
        lvCategoryList.setAdapter(liveMenuAdapter);
        epgView = findViewById(R.id.ID_LIVE_GUIDE);
        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);
        llDetailsBottom = findViewById(R.id.ID_LL_DETAILS_BOTTOM);
        ivChannelBottom = findViewById(R.id.ID_IMG_CHANNEL_BOTTOM);
        tvTopicNameBottom = findViewById(R.id.ID_TEXT_TOPIC_NAME_BOTTOM);
        tvTopicDescriptionBottom = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION_BOTTOM);
        tvChannelNumberBottom = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER_BOTTOM);
        tvChannelNameBottom = findViewById(R.id.ID_TEXT_CHANNEL_NAME_BOTTOM);
        tvTopicPlayTimeBottom = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME_BOTTOM);

        // Only the view for the selected backend is looked up and made visible; the fields for the
        // other two stay null.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
            playerView.setVisibility(View.VISIBLE);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
            mVideoView.setVisibility(View.VISIBLE);
        } else {
            mVideoSurface = findViewById(R.id.video_surface);
            mVideoSurface.setVisibility(View.VISIBLE);
        }
        rlVideo = findViewById(R.id.ID_RL_VIDEO);
        // Tapping the video toggles the guide, but only while the active backend is playing; when
        // stopped, taps do nothing.
        rlVideo.setOnClickListener(v -> {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                if (llHeader != null && llHeader.getVisibility() == View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    hideGuide();
                    return;
                }
                if (llHeader != null && llHeader.getVisibility() != View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    showGuide();
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                if (llHeader != null && llHeader.getVisibility() == View.VISIBLE && mVideoView != null && mVideoView.isPlaying()) {
                    hideGuide();
                    return;
                }
                if (llHeader != null && llHeader.getVisibility() != View.VISIBLE && mVideoView != null && mVideoView.isPlaying()) {
                    showGuide();
                }
            } else {
                if (llHeader != null && llHeader.getVisibility() == View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    hideGuide();
                    return;
                }
                if (llHeader != null && llHeader.getVisibility() != View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    showGuide();
                }
            }
        });
        // Hidden until updateEpg has data, so remote keys aimed at the video have no effect before
        // channels exist.
        mVideoSurfaceFrame = findViewById(R.id.ID_LL_VIDEO_SURFACE);
        mVideoSurfaceFrame.setVisibility(View.GONE);

        // Shown after a live pause; pressing it restarts the stream.
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    /**
     * Wires all input: remote keys on the video frame, search text, the category drawer, guide
     * grid callbacks, the play button and the caption and audio track buttons.
     */
    private void setEventListener() {
        // Remote keys while the video frame has focus. Forward delete acts on key down and the
        // other keys on key up, so each press is handled once; any other action returns false so
        // the system can handle it.
        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) -> {
            int action = event.getAction();
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (action == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    if (action == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (action == KeyEvent.ACTION_UP) {
                        // Left shows the bottom info for the playing channel together with the
                        // caption and audio buttons, and restarts the 5-second auto-hide.
                        if (llHeader != null && llHeader.getVisibility() != View.VISIBLE &&
                                ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) ||
                                        (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                        (mMediaPlayer != null && mMediaPlayer.isPlaying()))) {
                            llDetailsBottom.setVisibility(View.VISIBLE);
                            if (epgView != null && epgView.getPlayingChannelItem() != null) {
                                showSelectedTopicInfo(epgView.getPlayingChannelItem());
                            }
                            if (btnCloseCaption != null) {
                                btnCloseCaption.setVisibility(View.VISIBLE);
                                btnCloseCaption.requestFocus();
                            }
                            if (btnAudioTrack != null) {
                                btnAudioTrack.setVisibility(View.VISIBLE);
                            }
                            detailHandler.removeCallbacks(detailRunnable);
                            detailHandler.postDelayed(detailRunnable, 5000);
                        }

                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (action == KeyEvent.ACTION_UP) {
                        // Right either stops playback as a live pause, when enable_live_pause is
                        // true, and focuses the play button, or opens the media and network info
                        // dialog.
                        if (llHeader != null && llHeader.getVisibility() != View.VISIBLE &&
                                ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) ||
                                        (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                        (mMediaPlayer != null && mMediaPlayer.isPlaying()))) {

                            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "enable_live_pause", String.valueOf(false)))) {
                                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) {
                                    player.stop();
                                } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                                    mVideoView.stopPlayback();
                                } else {
                                    mMediaPlayer.stop();
                                }

                                ivPlayBtn.setVisibility(View.VISIBLE);
                                ivPlayBtn.requestFocus();
                            } else {
                                showMediaInfo();
                            }
                        }

                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (action == KeyEvent.ACTION_UP) {
                        // Centre opens the guide over playing video.
                        if (llHeader != null && llHeader.getVisibility() != View.VISIBLE &&
                                ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) ||
                                (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                (mMediaPlayer != null && mMediaPlayer.isPlaying()))) {
                            showGuide();
                        }

                        return true;
                    }
                    return false;
            }
            return false;
        });

        // Each character change refilters the guide by channel name.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchChannel(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        llCategories.setOnClickListener(v -> {
            drawerLayout.openDrawer(Gravity.START);
        });

        // Tints the vertical categories label with the accent colour while the tab has focus and
        // back to white when it loses it.
        llCategories.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                VerticalTextView tvTitle = v.findViewById(R.id.ID_TEXT_CATEGORIES);
                tvTitle.setTextColor(getResources().getColor(R.color.colorAccent));
            }else {
                VerticalTextView tvTitle = v.findViewById(R.id.ID_TEXT_CATEGORIES);
                tvTitle.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        // Resets every visible row to scale 1 and enlarges the selected row to 1.1 over 200 ms,
        // giving a focus zoom.
        lvCategoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                for (int i = 0; i < lvCategoryList.getChildCount(); i ++)
                    lvCategoryList.getChildAt(i).animate().scaleX(1).scaleY(1).setDuration(200);

                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Entering the list moves the selection to the active category.
        lvCategoryList.setOnFocusChangeListener((v, hasFocus) -> {
            lvCategoryList.setSelection(liveMenuAdapter.getActiveMenuIndex());
        });

        // Choosing a category marks it active, closes the drawer and rebuilds the guide for it.
        lvCategoryList.setOnItemClickListener((parent, view, position, id) -> {
            liveMenuAdapter.setActiveMenuIndex(position);
            liveMenuAdapter.notifyDataSetChanged();
            drawerLayout.closeDrawers();

            filterChannel(position);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {
                lvCategoryList.requestFocus();
            }

            // After closing, focus goes to the guide if it has channels, otherwise back to the
            // categories tab so focus never rests on an empty grid.
            @Override
            public void onDrawerClosed(View view) {
                if (AppConstants.EPG_FILTERED_DATA.size() == 0) {
                    llCategories.requestFocus();
                } else {
                    epgView.requestFocus();
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        // Guide grid callbacks. A channel click follows the same parental and URL rules as
        // selectChannelRunnable, except that clicking the channel already playing hides the guide.
        epgView.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int index, ChannelItem channelItem) {
                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(channelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        String selectedStreamUrl = Utils.makeStreamURL(LiveRetroActivity.this, channelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(channelItem);

                        if (streamUrl == null) {
                            streamUrl = selectedStreamUrl;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(selectedStreamUrl)) {
                            streamUrl = selectedStreamUrl;
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        } else {
                            hideGuide();
                        }
                    } else {
                        LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialog = new Dialog(LiveRetroActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(view);

                        TextView tvHeader = view.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = view.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = view.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView text_btn_set = view.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        tvHeader.setText(getString(R.string.confirm_password));
                        text_btn_set.setText(getString(R.string.confirm_password));

                        text_btn_set.setOnClickListener(view1 -> {
                            String password = edtPassword.getText().toString();

                            if (!password.equals(Utils.getSharePreferenceValue(LiveRetroActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveRetroActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                padUnlockedCategory = channelItem.m_sCategory_ID;
                                String selectedStreamUrl = Utils.makeStreamURL(LiveRetroActivity.this, channelItem.m_sStreamID);
                                epgView.setPlayingChannelItem(channelItem);

                                if (streamUrl == null) {
                                    streamUrl = selectedStreamUrl;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(selectedStreamUrl)) {
                                    streamUrl = selectedStreamUrl;
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                } else {
                                    hideGuide();
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                } else {
                    padUnlockedCategory = null;
                    String selectedStreamUrl = Utils.makeStreamURL(LiveRetroActivity.this, channelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(channelItem);

                    if (streamUrl == null) {
                        streamUrl = selectedStreamUrl;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(selectedStreamUrl)) {
                        streamUrl = selectedStreamUrl;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    } else {
                        hideGuide();
                    }
                }
            }

            // Favorites are stored by channel number, so channels sharing a number share favorite
            // status; category counts are recomputed after every toggle.
            @Override
            public void onFavoriteClicked(int index, ChannelItem channelItem) {
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.remove(channelItem.m_sTvNum);
                } else {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.add(channelItem.m_sTvNum);
                }

                calculateCountForCategory();
                liveMenuAdapter.notifyDataSetChanged();
            }

            // Long press opens a context menu for the channel at index in EPG_FILTERED_DATA and
            // the pressed programme.
            @Override
            public void onLongClicked(int index, ItemTopic itemTopic) {
                LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.context_menu_dialog, null, false);
                final Dialog dialog = new Dialog(LiveRetroActivity.this, R.style.Theme_CustomDialog);
                dialog.setContentView(view);

                ListView mListView = view.findViewById(R.id.ID_CONTEXT_MENU);
                ArrayList<String> menus = new ArrayList<>();
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(AppConstants.EPG_FILTERED_DATA.get(index).m_sTvNum)) {
                    menus.add(getString(R.string.remove_from_favorite));
                } else {
                    menus.add(getString(R.string.add_to_favorite));
                }

                // Finds the position of a stored reminder that matches this programme according to
                // IsSameWith; -1 means none.
                int reminder = -1;
                for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i ++) {
                    ItemTopic topic = AppConstants.REMINDER_TOPIC_ARRAY.get(i);
                    if (topic.IsSameWith(itemTopic)) {
                        reminder = i;
                        break;
                    }
                }
                // Copied into an effectively final variable so the click lambda can use it.
                int finalReminder = reminder;
                if (finalReminder != -1) {
                    menus.add(getString(R.string.remove_from_reminder));
                } else {
                    // A reminder can be added only when the programme has a start time later than
                    // the current time; undated placeholders never qualify.
                    if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.after(Utils.CurrentTime())) {
                        menus.add(getString(R.string.add_to_reminder));
                    }
                }

                mListView.setAdapter(new ContextMenuAdapter(LiveRetroActivity.this, menus));
                mListView.setOnItemClickListener((parent, view1, pos, id) -> {
                    // The action is chosen by comparing the row text with the string resources, so
                    // menu labels and these checks must come from the same strings.
                    TextView text = view1.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    if (text.getText().toString().equals(getString(R.string.remove_from_favorite)) ||
                            text.getText().toString().equals(getString(R.string.add_to_favorite))) {
                        onFavoriteClicked(index, AppConstants.EPG_FILTERED_DATA.get(index));
                    } else {
                        if (text.getText().toString().equals(getString(R.string.add_to_reminder))) {
                            AppConstants.REMINDER_TOPIC_ARRAY.add(itemTopic);
                        } else {
                            // Removes by the index found before the menu opened.
                            AppConstants.REMINDER_TOPIC_ARRAY.remove(finalReminder);
                        }
                    }
                    dialog.dismiss();
                });

                dialog.show();
            }

            // Refreshes the top info panel for the newly focused programme.
            @Override
            public void onEventClicked(int channelIndex, int eventIndex, ItemTopic itemTopic) {
                updateSelectedTopicInfo();
            }

            @Override
            public void onSelectedChannelByNumber(int number) {
                // The number is passed on as a key code, so it must be a KeyEvent code for
                // selectChannelByNumber's switch to act on it.
                selectChannelByNumber(number);
            }

            @Override
            public void onResetButtonClicked() {
                epgView.recalculateAndRedraw(true);
            }
        });

        // Restarts the stopped stream after a live pause and hands focus back to the video frame
        // for remote keys.
        ivPlayBtn.setOnClickListener(view -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });

        // Subtitle chooser, split by backend like the rest of the player code.
        if (btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(v -> {
                // ExoPlayer: subTitleTrackList begins with the disable entry added in
                // onTracksChanged, so more than one entry means at least one language. Codes are
                // shown as the language's own name with the first letter upper-cased, for example
                // "fr" becomes "Français".
                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                    if (subTitleTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popupMenu = new PopupMenu(ctw, btnCloseCaption);
                        for (String language : subTitleTrackList) {
                            if (language == null || language.isEmpty()) {
                                continue;
                            }

                            if (language.equals(getString(R.string.disable))) {
                                popupMenu.getMenu().add(getString(R.string.disable));
                            } else {
                                Locale locale = new Locale(language);
                                String lang = locale.getDisplayLanguage(locale);
                                lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                                popupMenu.getMenu().add(lang);
                            }
                        }
                        // The chosen title is mapped back by rebuilding the same display name from
                        // each code; the first match becomes the preferred text language and shows
                        // the subtitle view, while disable only hides that view.
                        popupMenu.setOnMenuItemClickListener(item -> {
                            if (trackSelector != null) {
                                for (String language : subTitleTrackList) {
                                    if (language == null || language.isEmpty()) {
                                        continue;
                                    }

                                    if (!language.equals(getString(R.string.disable))) {
                                        Locale locale = new Locale(language);
                                        String lang = locale.getDisplayLanguage(locale);
                                        lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                                        if (lang.equals(item.getTitle().toString())) {
                                            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(language));
                                            playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                            break;
                                        }
                                    } else {
                                        if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                            playerView.getSubtitleView().setVisibility(View.GONE);
                                            break;
                                        }
                                    }
                                }
                            }
                            return true;
                        });
                        popupMenu.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                    // Ijk: the menu holds disable plus one entry per timed-text track; with no
                    // such track no menu appears.
                    if (mVideoView == null)
                        return;


                    if (mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo trackInfo[] = mVideoView.getTrackInfo();

                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popupMenu = new PopupMenu(ctw, btnCloseCaption);

                        int trackCount = 0;
                        popupMenu.getMenu().add(R.string.disable);
                        for (int i = 0; i < trackInfo.length; ++i) {
                            if (trackInfo[i] == null)
                                continue;
                            int trackType = trackInfo[i].getTrackType();
                            if (trackType == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                Locale locale = new Locale(trackInfo[i].getLanguage());
                                String lang = locale.getDisplayLanguage(locale);
                                lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                                popupMenu.getMenu().add(lang);

                                trackCount++;
                            }
                        }

                        if (trackCount == 0)
                            return;

                        // currentSubTitleIndex holds the selected index into trackInfo, -1 meaning
                        // none; choosing the track already selected makes no call.
                        popupMenu.setOnMenuItemClickListener(item -> {
                            if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                if (currentSubTitleIndex > -1) {
                                    mVideoView.deselectTrack(currentSubTitleIndex);
                                }
                                currentSubTitleIndex = -1;
                            } else {
                                for (int i = 0; i < trackInfo.length; ++i) {
                                    if (trackInfo[i] == null)
                                        continue;
                                    int trackType = trackInfo[i].getTrackType();
                                    if (trackType == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                        Locale locale = new Locale(trackInfo[i].getLanguage());
                                        String lang = locale.getDisplayLanguage(locale);
                                        lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                                        if (lang.equals(item.getTitle().toString())) {
                                            if (currentSubTitleIndex != i) {
                                                currentSubTitleIndex = i;
                                                mVideoView.selectTrack(i);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            return true;
                        } );
                        popupMenu.show();
                    }
                } else {
                    // VLC: a menu appears only with at least two subtitle entries, and its items
                    // are the track names LibVLC reports.
                    if (mMediaPlayer == null || mMediaPlayer.getSpuTracksCount() <= 1)
                        return;

                    final MediaPlayer.TrackDescription[] spuTracks = mMediaPlayer.getSpuTracks();

                    PopupMenu popupMenu = new PopupMenu(this, btnCloseCaption);
                    for (MediaPlayer.TrackDescription spuTrack : spuTracks)
                        popupMenu.getMenu().add(spuTrack.name);

                    // The first track whose name matches the chosen title, ignoring case, is
                    // applied by its id.
                    popupMenu.setOnMenuItemClickListener(item -> {
                        int i = 0;
                        for (; i < spuTracks.length; i++) {
                            if (spuTracks[i].name.equalsIgnoreCase(item.getTitle().toString())) {
                                break;
                            }
                        }

                        mMediaPlayer.setSpuTrack(spuTracks[i].id);
                        return true;
                    } );
                    popupMenu.show();
                }
            });
        }

        if (btnAudioTrack != null) {
            // Audio chooser with the same three-way split; unlike the subtitle list,
            // audioTrackList holds no disable entry, so ExoPlayer needs two languages before a
            // menu appears.
            btnAudioTrack.setOnClickListener(v -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                    if (audioTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popupMenu = new PopupMenu(ctw, btnAudioTrack);
                        for (String language : audioTrackList) {
                            if (language == null || language.isEmpty()) {
                                continue;
                            }

                            Locale locale = new Locale(language);
                            String lang = locale.getDisplayLanguage(locale);
                            lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                            popupMenu.getMenu().add(lang);
                        }
                        popupMenu.setOnMenuItemClickListener(item -> {
                            if (trackSelector != null) {
                                for (String language : audioTrackList) {
                                    if (language == null || language.isEmpty()) {
                                        continue;
                                    }

                                    Locale locale = new Locale(language);
                                    String lang = locale.getDisplayLanguage(locale);
                                    lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                                    if (lang.equals(item.getTitle().toString())) {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(language));
                                        break;
                                    }
                                }
                            }
                            return true;
                        });
                        popupMenu.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                    if (mVideoView == null)
                        return;

                    if (mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo trackInfo[] = mVideoView.getTrackInfo();
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popupMenu = new PopupMenu(ctw, btnAudioTrack);

                        // Ijk: audio tracks are counted while the menu is built, and fewer than
                        // two give no menu.
                        int trackCount = 0;
                        for (int i = 0; i < trackInfo.length; ++i) {
                            if (trackInfo[i] == null)
                                continue;
                            int trackType = trackInfo[i].getTrackType();
                            if (trackType == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                Locale locale = new Locale(trackInfo[i].getLanguage());
                                String lang = locale.getDisplayLanguage(locale);
                                lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                                popupMenu.getMenu().add(lang);

                                trackCount++;
                            }
                        }

                        if (trackCount < 2)
                            return;

                        popupMenu.setOnMenuItemClickListener(item -> {
                            for (int i = 0; i < trackInfo.length; ++i) {
                                if (trackInfo[i] == null)
                                    continue;
                                int trackType = trackInfo[i].getTrackType();
                                if (trackType == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                    Locale locale = new Locale(trackInfo[i].getLanguage());
                                    String lang = locale.getDisplayLanguage(locale);
                                    lang = lang.substring(0, 1).toUpperCase() + lang.substring(1);
                                    if (lang.equals(item.getTitle().toString())) {
                                        // currentAudioTrackIndex holds the trackInfo index last
                                        // chosen; choosing it again does nothing.
                                        if (currentAudioTrackIndex != i) {
                                            currentAudioTrackIndex = i;
                                            mVideoView.selectTrack(i);
                                        }
                                        break;
                                    }
                                }
                            }

                            return true;
                        });
                        popupMenu.show();
                    }
                } else {
                    // VLC: at least two audio entries are needed before a menu appears.
                    if (mMediaPlayer == null || mMediaPlayer.getAudioTracksCount() <= 1)
                        return;

                    final MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();

                    PopupMenu popupMenu = new PopupMenu(this, btnAudioTrack);
                    for (MediaPlayer.TrackDescription audioTrack : audioTracks)
                        popupMenu.getMenu().add(audioTrack.name);

                    popupMenu.setOnMenuItemClickListener(item -> {
                        int i = 0;
                        for (; i < audioTracks.length; i++) {
                            if (audioTracks[i].name.equalsIgnoreCase(item.getTitle().toString())) {
                                break;
                            }
                        }

                        mMediaPlayer.setAudioTrack(audioTracks[i].id);
                        return true;
                    });
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Fills the bottom info strip for a channel: its icon, name, number and the programme at the
     * index getCurrentTopicIndex returns.
     */
    private void showSelectedTopicInfo(ChannelItem channelItem) {
        // Icons are cached as bitmaps in CHANNEL_IMAGE_CACHE keyed by icon URL. On a miss the load
        // runs asynchronously, and the Target is held in CHANNEL_IMAGE_TARGET_CACHE under the same
        // key so it stays referenced until a callback runs.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            ivChannelBottom.setBackground(background);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The bitmap is cached before display, so the next call for this icon
                        // takes the synchronous branch above.
                        AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                        ivChannelBottom.setBackground(background);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure a fallback is cached under the failed URL so later calls skip
                        // the network: the bundled logo scaled to the 170dp by 45dp slot, or
                        // Utils.bitmapLogo when present. The view is not updated on this call.
                        if (Utils.bitmapLogo == null) {
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            // Each axis is scaled on its own. At density 2 the slot is 340 x 90
                            // px, so a 680 x 90 logo gets scaleWidth 0.5 and scaleHeight 1.0 and
                            // may change aspect ratio.
                            float scaleWidth = ((float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / bmp.getWidth();
                            float scaleHeight = ((float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / bmp.getHeight();
                            // CREATE A MATRIX FOR THE MANIPULATION
                            Matrix matrix = new Matrix();
                            // RESIZE THE BIT MAP
                            matrix.postScale(scaleWidth, scaleHeight);

                            // "RECREATE" THE NEW BITMAP
                            Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, resizedBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                        } else {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                // The request starts only for a non-empty icon URL.
                if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(LiveRetroActivity.this, channelItem.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
                }
            }
        }

        tvChannelNameBottom.setText(channelItem.m_sTvName);
        tvChannelNumberBottom.setText(channelItem.m_sTvNum);
        ItemTopic selectedTopic = channelItem.m_arrItemTopic.get(channelItem.getCurrentTopicIndex());
        tvTopicNameBottom.setText(selectedTopic.m_sTitle);

        // Undated placeholder programmes, made for channels without guide data, show the unlimited
        // text instead of a time range.
        if (selectedTopic.m_dateTopicStart != null && selectedTopic.m_dateTopicEnd != null) {
            String topicTime = Utils.getShortTime(this, selectedTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, selectedTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTimeBottom.setText(topicTime);
        } else {
            tvTopicPlayTimeBottom.setText(R.string.unlimited);
        }
        tvTopicDescriptionBottom.setText(selectedTopic.m_sDescription);
    }

    /**
     * Fills the top info panel from the guide's selected channel and programme indices, which
     * index into EPG_FILTERED_DATA; with no data or no selection every field is blanked and the
     * icon removed.
     */
    private void updateSelectedTopicInfo() {
        if (epgView == null || AppConstants.EPG_FILTERED_DATA.size() == 0 || epgView.getSelectedChannelIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelName.setText("");
            tvChannelNumber.setText("");

            return;
        }

        // The view's indices are read against the current filtered list, so the list and the view
        // must describe the same data.
        ChannelItem channelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
        if (epgView.getSelectedTopicIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelName.setText("");
            tvChannelNumber.setText("");

            return;
        }

        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            ivChannel.setBackground(background);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(background);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (Utils.bitmapLogo == null) {
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            float scaleWidth = ((float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / bmp.getWidth();
                            float scaleHeight = ((float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / bmp.getHeight();
                            // CREATE A MATRIX FOR THE MANIPULATION
                            Matrix matrix = new Matrix();
                            // RESIZE THE BIT MAP
                            matrix.postScale(scaleWidth, scaleHeight);

                            // "RECREATE" THE NEW BITMAP
                            Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, resizedBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                        } else {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(LiveRetroActivity.this, channelItem.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
                }
            }
        }

        tvChannelName.setText(channelItem.m_sTvName);
        tvChannelNumber.setText(channelItem.m_sTvNum);
        // Unlike the bottom strip, this panel uses the focused programme, not the one airing now.
        ItemTopic selectedTopic = channelItem.m_arrItemTopic.get(epgView.getSelectedTopicIndex());
        tvTopicName.setText(selectedTopic.m_sTitle);

        if (selectedTopic.m_dateTopicStart != null && selectedTopic.m_dateTopicEnd != null) {
            String topicTime = Utils.getShortTime(this, selectedTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, selectedTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTime.setText(topicTime);
        } else {
            tvTopicPlayTime.setText(R.string.unlimited);
        }
        tvTopicDescription.setText(selectedTopic.m_sDescription);
    }

    /**
     * Rebuilds EPG_FILTERED_DATA from every channel in EPGDATA whose name contains keyword,
     * ignoring case; an empty keyword keeps all. The active category is not applied. With
     * is_all_channels false, channels holding a single programme entry, such as the lone
     * placeholder, are left out.
     */
    private void searchChannel(String keyword) {
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();

        for (ChannelItem item : AppConstants.EPGDATA) {
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(item.m_sTvName,keyword) || keyword.isEmpty()) {
                    AppConstants.EPG_FILTERED_DATA.add(item);
                }
            } else {
                if (item.m_arrItemTopic.size() > 1 && (StringUtils.containsIgnoreCase(item.m_sTvName,keyword) || keyword.isEmpty())) {
                    AppConstants.EPG_FILTERED_DATA.add(item);
                }
            }
        }

        // buildLive trims each programme list to the present and resets EARLIEST_DATE before the
        // guide's time range is set from it.
        buildLive();

        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Rebuilds EPG_FILTERED_DATA for the category at position in CHANNEL_CATEGORY_LIST. The
     * synthetic ids "-1" and "0" from getLiveCategory are turned into the favorites and
     * all-channels strings, which then select favorite numbers or every channel.
     */
    public void filterChannel(int position) {
        if (epgView == null) {
            return;
        }
        // Clearing the search box can fire the TextWatcher and run searchChannel; the loop below
        // then replaces EPG_FILTERED_DATA, so the category filter is what remains.
        edtSearch.setText("");
        String category = AppConstants.CHANNEL_CATEGORY_LIST.get(position).category_id;
        if (category.equalsIgnoreCase("-1")) {
            category = getString(R.string.favorite_category);
        } else if(category.equalsIgnoreCase("0")) {
            category = getString(R.string.all_channels);
        }
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem item : AppConstants.EPGDATA) {
            if (category.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(item.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(item);
                    } else {
                        if (item.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(item);
                        }
                    }
                }
            } else if ((item.m_sCategory_ID != null && item.m_sCategory_ID.equalsIgnoreCase(category)) || category.equals(getString(R.string.all_channels))) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    AppConstants.EPG_FILTERED_DATA.add(item);
                } else {
                    if (item.m_arrItemTopic.size() > 1) {
                        AppConstants.EPG_FILTERED_DATA.add(item);
                    }
                }
            }
        }

        buildLive();

        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Updates the clock and reposts itself; only removeCallbacks in onBackPressed or onDestroy end
     * the cycle.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run()
        {
            setTimeInfo();
            m_timeHandler.postDelayed(this,AppConstants.UPDATE_TIME_DELAY);
        }
    };

    /**
     * Formats the current time by the is_time_format_24 preference: a time of 14:05 shows as
     * "14:05" when true and "2:05 PM" otherwise, with the AM/PM text taken from the default
     * locale.
     */
    private void setTimeInfo() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;

        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false))))
            df = new SimpleDateFormat("HH:mm");
        else
            df = new SimpleDateFormat("h:mm a");

        String formattedDate = df.format(c.getTime());
        tvCurrentTime.setText(formattedDate);
    }

    /**
     * Cancels any pending auto-hide, shows header, grid, details and categories, indents the
     * details by 15dp and hides the bottom strip; the video frame stops taking clicks and focus
     * moves to the grid.
     */
    public void showGuide() {
        detailHandler.removeCallbacks(detailRunnable);
        if (llHeader != null) {
            llHeader.setVisibility(View.VISIBLE);
            epgView.setVisibility(View.VISIBLE);
            llDetailsContent.setVisibility(View.VISIBLE);
            llCategories.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llDetails.getLayoutParams();
            params.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.margin_15dp));
            llDetails.setLayoutParams(params);

            llDetailsBottom.setVisibility(View.GONE);

        }

        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(false);
        }
        epgView.requestFocus();
    }

    /**
     * Hides the guide parts and resets the details margin to 0, then makes the video frame
     * clickable again; focus and the bottom strip are left as they are.
     */
    public void hideGuide() {
        if (llHeader != null) {
            llHeader.setVisibility(View.GONE);
            epgView.setVisibility(View.GONE);
            llDetailsContent.setVisibility(View.GONE);
            llCategories.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llDetails.getLayoutParams();
            params.setMarginStart(0);
            llDetails.setLayoutParams(params);
        }

        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(true);
        }
    }

    /**
     * First step of the loading chain: parses the category array, marks parental categories as
     * locked, adds the all-channels and favorites entries at the front and calls getAllEpgData. A
     * parse or network error hides the overlay and ends the chain there.
     */
    private void getLiveCategory() {
        llLoadingLayout.setVisibility(View.VISIBLE);

        AppConstants.CHANNEL_CATEGORY_LIST.clear();

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        XtreamAPI.getLiveCategory(username, password, serverUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray arrCategory = new JSONArray(result);
                    for (int i = 0; i < arrCategory.length(); ++i) {
                        JSONObject jsonCategory = arrCategory.getJSONObject(i);
                        CategoryItem categoryItem = new CategoryItem();
                        // Missing fields default to an empty string, or -1 for parent_id, instead
                        // of throwing.
                        categoryItem.category_id = (jsonCategory.has("category_id")) ? jsonCategory.getString("category_id") : "";
                        categoryItem.category_name = (jsonCategory.has("category_name")) ? jsonCategory.getString("category_name") : "";
                        categoryItem.parent_id = (jsonCategory.has("parent_id")) ? jsonCategory.getInt("parent_id") : -1;

                        if (AppConstants.LIVE_PARENTAL_CONTROL.contains(categoryItem.category_id)) {
                            categoryItem.locked = true;
                        }

                        AppConstants.CHANNEL_CATEGORY_LIST.add(categoryItem);
                    }
                    // Both entries are inserted at index 0, favorites first, so the final order is
                    // all channels (id "0"), favorites (id "-1"), then the server's categories;
                    // filterChannel relies on these ids and selectChannelByNumber on index 0.
                    CategoryItem categoryItem = new CategoryItem();
                    categoryItem.category_id = "-1";
                    categoryItem.category_name = getString(R.string.favorite_category);
                    categoryItem.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, categoryItem);

                    categoryItem = new CategoryItem();
                    categoryItem.category_id = "0";
                    categoryItem.category_name = getString(R.string.all_channels);
                    categoryItem.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, categoryItem);

                    llLoadingLayout.setVisibility(View.GONE);

                    getAllEpgData();
                } catch (JSONException e) {
                    Log.e("Response Error", result);
                    llLoadingLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                Log.e("Server Error", result.toString());
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Second step: downloads the XML guide, fills EPG_MAP with one ChannelItem per channel element
     * keyed by its id and attaches each valid programme element to its channel. Success, parse
     * failure and network error all go on to getChannelData, so streams load even without a guide.
     */
    private void getAllEpgData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);

        AppConstants.EPG_MAP.clear();

        XtreamAPI.getAllEpgData(username, password, serverUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Parsing runs on a new thread; the overlay change and the next step are sent back
                // to the UI thread with runOnUiThread.
                new Thread(() -> {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    try {
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document doc = dBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        doc.getDocumentElement().normalize();

                        NodeList nList = doc.getElementsByTagName("channel");
                        for (int temp = 0; temp < nList.getLength(); temp++) {
                            Node nNode = nList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;

                                ChannelItem channelItem = new ChannelItem();
                                channelItem.m_sEPGChannelID = eElement.getAttribute("id");
                                // Only channel elements with child nodes are stored; display-name
                                // and the icon's src fill the name and icon when present.
                                if (eElement.hasChildNodes()) {
                                    NodeList nodeList = eElement.getElementsByTagName("display-name");
                                    if (nodeList != null && nodeList.getLength() > 0) {
                                        channelItem.m_sTvName = nodeList.item(0).getTextContent();
                                    }

                                    nodeList = eElement.getElementsByTagName("icon");
                                    if (nodeList != null && nodeList.getLength() > 0) {
                                        Element iconElement = (Element) eElement.getElementsByTagName("icon").item(0);
                                        channelItem.m_sStreamIcon = iconElement.getAttribute("src");
                                    }

                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }

                        nList = doc.getElementsByTagName("programme");
                        for (int temp = 0; temp < nList.getLength(); temp++) {
                            Node nNode = nList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;

                                ItemTopic topic = new ItemTopic();
                                topic.m_sChannelID = eElement.getAttribute("channel");
                                topic.m_sTitle = Utils.getChildText(eElement, "title");
                                topic.m_sDescription = Utils.getChildText(eElement, "desc");

                                // The start and stop attributes pass through
                                // DateUtil.UTCStringToLocalString and are then parsed with
                                // "yyyyMMddHHmmss Z": fourteen digits of date and time, a space
                                // and a zone offset.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    topic.m_dateTopicStart = sdf.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("start")));
                                    topic.m_dateTopicEnd = sdf.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("stop")));
                                    // EARLIEST_DATE and LATEST_DATE only widen here, ending up as
                                    // the span covered by every parsed programme.
                                    if (AppConstants.EARLIEST_DATE.after(topic.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(topic.m_dateTopicStart.getTime());
                                    }
                                    if (AppConstants.LATEST_DATE.before(topic.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(topic.m_dateTopicEnd.getTime());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                ChannelItem channelItem = AppConstants.EPG_MAP.get(topic.m_sChannelID);
                                // A programme is kept only when its channel exists, it ends
                                // strictly after it starts, and duplicatedTimeRange reports no
                                // clash with the topics already stored.
                                if (channelItem != null && !topic.m_dateTopicEnd.equals(topic.m_dateTopicStart) && topic.m_dateTopicEnd.after(topic.m_dateTopicStart)) {
                                    if (!channelItem.m_arrItemTopic.duplicatedTimeRange(topic)) {
                                        channelItem.m_arrItemTopic.add(topic);
                                    }
                                }
                            }
                        }

                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });
                    } catch (Exception e) {
                        // Any failure still continues the chain with whatever EPG_MAP holds so
                        // far.
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });

                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                llLoadingLayout.setVisibility(View.GONE);
                getChannelData();
            }
        });
    }

    /**
     * Third step: loads the live stream list, merges each stream with its guide channel, fills
     * programme gaps with placeholders, then sorts channels by number and publishes them to
     * EPGDATA before calling updateEpg.
     */
    private void getChannelData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);

        // Both lists are emptied at once, so the screen has no channels until the callback
        // finishes.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(username, password, serverUrl, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                // Captured on the UI thread before parsing so every catch-up check uses the same
                // instant.
                Date currentTime = Utils.CurrentTime();
                new Thread(() -> {
                    ArrayList<ChannelItem> channels = new ArrayList<>();
                    try {
                        JSONArray arrChannel = new JSONArray(result);
                        for (int i = 0; i < arrChannel.length(); ++i) {
                            JSONObject jsonChannel = arrChannel.getJSONObject(i);
                            String EPGChannelID = (jsonChannel.has("epg_channel_id")) ? jsonChannel.getString("epg_channel_id") : "";
                            // Missing, empty or literal "null" ids are normalised before the
                            // EPG_MAP lookup.
                            if (EPGChannelID == null || EPGChannelID.isEmpty() || EPGChannelID.equalsIgnoreCase("null")) {
                                EPGChannelID = "";
                            }
                            ChannelItem channelItem = AppConstants.EPG_MAP.get(EPGChannelID);
                            if (channelItem == null) {
                                channelItem = new ChannelItem();
                            } else {
                                // The guide item is used directly the first time; once a stream
                                // has set its number, later streams with the same epg id get a
                                // copy from the ChannelItem copy constructor, so each stream keeps
                                // its own number, id and name.
                                if (AppConstants.EPG_MAP.get(EPGChannelID) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(EPGChannelID)).m_sTvNum != null) {
                                    channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(EPGChannelID)));
                                } else {
                                    channelItem = AppConstants.EPG_MAP.get(EPGChannelID);
                                }
                            }

                            // Fields from the stream JSON replace those from the guide; missing
                            // keys become empty strings.
                            channelItem.m_sTvName = (jsonChannel.has("name")) ? jsonChannel.getString("name") : "";
                            channelItem.m_sEPGChannelID = (jsonChannel.has("epg_channel_id")) ? jsonChannel.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = (jsonChannel.has("num")) ? jsonChannel.getString("num") : "";
                            channelItem.m_sStreamType = (jsonChannel.has("stream_type")) ? jsonChannel.getString("stream_type") : "";
                            channelItem.m_sStreamID = (jsonChannel.has("stream_id")) ? jsonChannel.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = (jsonChannel.has("stream_icon")) ? jsonChannel.getString("stream_icon") : "";
                            channelItem.m_sAdded = (jsonChannel.has("added")) ? jsonChannel.getString("added") : "";
                            channelItem.m_sCategory_ID = (jsonChannel.has("category_id")) ? jsonChannel.getString("category_id") : "";
                            // Streams without a usable category are dropped before being added, so
                            // they never reach EPGDATA.
                            if (channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null"))
                                continue;
                            channelItem.m_sCustomSID = (jsonChannel.has("custom_sid")) ? jsonChannel.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = (jsonChannel.has("tv_archive")) ? jsonChannel.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = (jsonChannel.has("direct_source")) ? jsonChannel.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = (jsonChannel.has("tv_archive_duration")) ? jsonChannel.getString("tv_archive_duration") : "";

                            channels.add(channelItem);

                            // Every programme is stamped with its channel's number.
                            for (ItemTopic topic : channelItem.m_arrItemTopic) {
                                topic.m_sChannelNumber = channelItem.m_sTvNum;
                            }

                            // Catch-up list: archive-enabled channels with more than one programme
                            // whose first programme has already started at currentTime.
                            if (channelItem.m_sTVArchive.equals("1")) {
                                if (channelItem.m_arrItemTopic.size() > 1 && channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null && !channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(currentTime)) {
                                    AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                                }
                            }

                            // A channel without guide data gets one undated placeholder, so every
                            // channel in EPGDATA has at least one programme entry.
                            if (channelItem.m_arrItemTopic.size() == 0) {
                                ItemTopic selectedTopic = new ItemTopic();
                                selectedTopic.m_sTitle = "Program information not available";
                                selectedTopic.m_dateTopicStart = null;
                                selectedTopic.m_dateTopicEnd = null;
                                selectedTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                channelItem.m_arrItemTopic.add(selectedTopic);
                            } else {
                                // Sorted by start so gaps can be found between neighbours; every
                                // parsed programme has a start time, which TopicComparator needs.
                                Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());

                                ArrayItemTopic arrItem = channelItem.m_arrItemTopic;
                                // Example: A ends at minute 60 and B starts at minute 90, so a
                                // placeholder for minutes 60 to 90 is inserted at B's old index
                                // and the extra increment steps past both, resuming with B and its
                                // successor.
                                for (int iTopic = 1; iTopic < arrItem.size(); iTopic++) {
                                    if (!arrItem.get(iTopic - 1).m_dateTopicEnd.equals(arrItem.get(iTopic).m_dateTopicStart) && arrItem.get(iTopic - 1).m_dateTopicEnd.before(arrItem.get(iTopic).m_dateTopicStart)) {
                                        ItemTopic selectedTopic = new ItemTopic();
                                        selectedTopic.m_sTitle = "Program information not available";
                                        selectedTopic.m_dateTopicStart = new Date(arrItem.get(iTopic - 1).m_dateTopicEnd.getTime());
                                        selectedTopic.m_dateTopicEnd = new Date(arrItem.get(iTopic).m_dateTopicStart.getTime());
                                        selectedTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                        arrItem.add(iTopic, selectedTopic);
                                        iTopic += 1;
                                    }
                                }

                                // A leading placeholder runs from EARLIEST_DATE to the first
                                // programme, so rows start together in the grid.
                                Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (arrItem.get(0).m_dateTopicStart != null && arrItem.get(0).m_dateTopicStart.after(earliestDate)) {
                                    ItemTopic selectedTopic = new ItemTopic();
                                    selectedTopic.m_sTitle = "Program information not available";
                                    selectedTopic.m_dateTopicStart = new Date(earliestDate.getTime());
                                    selectedTopic.m_dateTopicEnd = new Date(arrItem.get(0).m_dateTopicStart.getTime());
                                    selectedTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                    arrItem.add(0, selectedTopic);
                                }

                                Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                // A trailing placeholder runs from the last programme's end to
                                // LATEST_DATE, so rows also end together.
                                if (arrItem.get(0).m_dateTopicEnd != null && arrItem.get(arrItem.size() - 1).m_dateTopicEnd.before(latestDate)) {
                                    ItemTopic selectedTopic = new ItemTopic();
                                    selectedTopic.m_sTitle = "Program information not available";
                                    selectedTopic.m_dateTopicStart = new Date(arrItem.get(arrItem.size() - 1).m_dateTopicEnd.getTime());
                                    selectedTopic.m_dateTopicEnd = new Date(latestDate.getTime());
                                    selectedTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                    arrItem.add(selectedTopic);
                                }
                            }

                        }

                        // Channels are sorted by number on the worker thread, while EPGDATA itself
                        // is filled on the UI thread.
                        Collections.sort(channels, new ChannelComparator());
                        runOnUiThread(() -> {
                            AppConstants.EPGDATA.addAll(channels);
                            llLoadingLayout.setVisibility(View.GONE);
                            updateEpg();
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                        });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Recomputes channelCount for every category. Example: two channels in category "5" and one in
     * "7" with is_all_channels true give 2, 1 and 3 for all channels; with it false a channel with
     * one programme entry is not counted. Favorites count channels whose number is in
     * FAVORITE_CHANNEL_ARRAY.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> countHashMap = new HashMap<>();

        for (ChannelItem channelItem: AppConstants.EPGDATA) {
            // The first channel of a category starts its counter at 0.
            if (countHashMap.get(channelItem.m_sCategory_ID) == null) {
                countHashMap.put(channelItem.m_sCategory_ID, 0);
            }
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                countHashMap.put(channelItem.m_sCategory_ID, countHashMap.get(channelItem.m_sCategory_ID) + 1);
            } else {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    countHashMap.put(channelItem.m_sCategory_ID, countHashMap.get(channelItem.m_sCategory_ID) + 1);
                }
            }
        }

        for (CategoryItem item : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (item.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    item.channelCount = AppConstants.EPGDATA.size();
                } else {
                    item.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            item.channelCount++;
                        }
                    }
                }
            } else if(item.category_id.equalsIgnoreCase("-1")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    item.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                            item.channelCount++;
                        }
                    }
                } else {
                    item.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                            if (channelItem.m_arrItemTopic.size() > 1) {
                                item.channelCount++;
                            }
                        }
                    }
                }
            } else {
                // Categories with no channels in EPGDATA keep the count they already had.
                if (countHashMap.get(item.category_id) != null) {
                    item.channelCount = countHashMap.get(item.category_id);
                }
            }
        }
    }

    /**
     * Final step of the chain and the cached-data path: refreshes the category list, copies
     * EPGDATA (or channels with more than one programme) into EPG_FILTERED_DATA, trims it with
     * buildLive, recounts, hands it to the guide and shows the video frame.
     */
    private void updateEpg() {
        liveMenuAdapter.notifyDataSetChanged();

        AppConstants.EPG_FILTERED_DATA.clear();

        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        } else {
            for (ChannelItem item : AppConstants.EPGDATA) {
                if (item.m_arrItemTopic.size() > 1) {
                    AppConstants.EPG_FILTERED_DATA.add(item);
                }
            }
        }

        buildLive();
        calculateCountForCategory();

        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        // The guide receives the shared list itself, so later edits to EPG_FILTERED_DATA reach it
        // at the next recalculateAndRedraw.
        epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);

        mVideoSurfaceFrame.setVisibility(View.VISIBLE);
        llCategories.requestFocus();

        // When the launching intent carries reminder_channel_number, the guide jumps to that
        // channel and queues it for tuning.
        if (getIntent().getStringExtra("reminder_channel_number") != null && !getIntent().getStringExtra("reminder_channel_number").isEmpty()) {
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
        }
    }

    /**
     * Replaces each filtered channel with a copy whose programmes start at the one airing now,
     * then aligns every row to start 30 minutes before now: EARLIEST_DATE becomes now minus 30
     * minutes, 30 * 60 * 1000 = 1,800,000 ms.
     */
    private void buildLive() {
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            final Date earliestTime = new Date(System.currentTimeMillis() - 30 * 60 * 1000);

            ArrayChannelItem arrFiltered = new ArrayChannelItem();
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                ChannelItem newChannelItem = new ChannelItem(channelItem);
                int selectedTopicIndex = newChannelItem.getCurrentTopicIndex();
                newChannelItem.m_arrItemTopic.clear();
                // Keeps programmes from the current one onward; when the current index is the last
                // entry or beyond, the whole list is kept.
                if (selectedTopicIndex < channelItem.m_arrItemTopic.size() - 1) {
                    for (int iTopic = selectedTopicIndex; iTopic < channelItem.m_arrItemTopic.size(); ++iTopic) {
                        ItemTopic newTopic = new ItemTopic(channelItem.m_arrItemTopic.get(iTopic));
                        newChannelItem.m_arrItemTopic.add(newTopic);
                    }
                } else {
                    for (int iTopic = 0; iTopic < channelItem.m_arrItemTopic.size(); ++iTopic) {
                        ItemTopic newTopic = new ItemTopic(channelItem.m_arrItemTopic.get(iTopic));
                        newChannelItem.m_arrItemTopic.add(newTopic);
                    }
                }

                arrFiltered.add(newChannelItem);
            }

            AppConstants.EPG_FILTERED_DATA.clear();
            // EARLIEST_DATE is overwritten here, not widened, for every later reader.
            AppConstants.EARLIEST_DATE.setTime(earliestTime.getTime());

            for (ChannelItem item : arrFiltered) {
                ArrayItemTopic arrItem = item.m_arrItemTopic;
                // Example: a first programme starting 10 minutes ago gets a placeholder from 30 to
                // 10 minutes ago in front of it; one that started 90 minutes ago has its start
                // moved to 30 minutes ago.
                if (arrItem.get(0).m_dateTopicStart != null && arrItem.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                    ItemTopic selectedTopic = new ItemTopic();
                    selectedTopic.m_sTitle = "Program information not available";
                    selectedTopic.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                    selectedTopic.m_dateTopicEnd = new Date(arrItem.get(0).m_dateTopicStart.getTime());
                    selectedTopic.m_sChannelNumber = item.m_sTvNum;
                    arrItem.add(0, selectedTopic);
                } else if (arrItem.get(0).m_dateTopicStart != null && arrItem.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE)) {
                    arrItem.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
                }
            }
            AppConstants.EPG_FILTERED_DATA.addAll(arrFiltered);
        }
    }

    /**
     * Handles number-pad style channel selection. Digits build a number, up and down step one row,
     * forward delete drops a digit; each case shows the channel in the guide and bottom strip and
     * queues it in selectedChannelItem for selectChannelRunnable 2 seconds later.
     */
    private void selectChannelByNumber(int keyCode) {
        boolean bIsProgramInfoAvailable = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Digit key codes are consecutive, so KEYCODE_7 - KEYCODE_0 gives 7; pressing 1
                // then 2 builds "12".
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                if (selectedChannelNumber.isEmpty())
                    return;

                int categoryPosition = 0;
                // Finds a channel with exactly this number whose category id appears in
                // CHANNEL_CATEGORY_LIST, remembering that category's index; a match at index 0
                // does not end the outer search.
                for (ChannelItem channelItem: AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i ++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelItem = channelItem;
                                categoryPosition = i;
                                break;
                            }
                        }
                        if (categoryPosition != 0) {
                            break;
                        }
                    }
                }

                if (selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(categoryPosition);
                    liveMenuAdapter.notifyDataSetChanged();

                    // Switches the guide to that category, then finds the channel's row; if
                    // filtering left it out, the bottom strip shows its info from the unfiltered
                    // item instead.
                    filterChannel(categoryPosition);
                    int position = 0;
                    bIsProgramInfoAvailable = false;
                    for (ChannelItem channelItem: AppConstants.EPG_FILTERED_DATA) {
                        if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            bIsProgramInfoAvailable = true;
                            if (epgView != null) {
                                epgView.setCurrentChannel(position);
                            }
                            break;
                        }
                        position++;
                    }
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    if (!bIsProgramInfoAvailable) {
                        showSelectedTopicInfo(selectedChannelItem);
                    }
                } else {
                    llDetailsBottom.setVisibility(View.GONE);
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                // Each key restarts the 2-second timer, so tuning happens 2 seconds after the last
                // key.
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Up moves one row toward the top and stops at row 0; the new row becomes the
                // pending channel after the same 2-second delay.
                if (epgView.getSelectedChannelIndex() > 0) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() - 1);
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()));
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());

                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Down moves one row and stops at the last row of EPG_FILTERED_DATA.
                if (epgView.getSelectedChannelIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() + 1);
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()));
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());

                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            // Forward delete drops the last digit, so "123" becomes "12" and is looked up again;
            // deleting the only digit returns with the timer already removed, so nothing is tuned.
            case KeyEvent.KEYCODE_FORWARD_DEL:
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (selectedChannelNumber.isEmpty())
                    return;
                if (selectedChannelNumber.length() == 1) {
                    selectedChannelNumber = "";
                } else {
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }
                if (selectedChannelNumber.isEmpty())
                    return;

                selectedChannelItem = null;
                categoryPosition = 0;
                for (ChannelItem channelItem: AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i ++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelItem = channelItem;
                                categoryPosition = i;
                                break;
                            }
                        }
                        if (categoryPosition != 0) {
                            break;
                        }
                    }
                }

                if (selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(categoryPosition);
                    liveMenuAdapter.notifyDataSetChanged();

                    filterChannel(categoryPosition);
                    int position = 0;
                    bIsProgramInfoAvailable = false;
                    for (ChannelItem channelItem: AppConstants.EPG_FILTERED_DATA) {
                        if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            bIsProgramInfoAvailable = true;
                            if (epgView != null) {
                                epgView.setCurrentChannel(position);
                            }
                            break;
                        }
                        position++;
                    }
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    if (!bIsProgramInfoAvailable) {
                        showSelectedTopicInfo(selectedChannelItem);
                    }
                } else {
                    llDetailsBottom.setVisibility(View.GONE);
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
        }
    }

    /**
     * Lets other components move focus to the categories tab; before initControl runs it does
     * nothing.
     */
    public void setFocusOnCategory() {
        if (llCategories != null)
            llCategories.requestFocus();
    }

    /**
     * Starts playback of streamUrl on the backend chosen by is_exo_player. ExoPlayer is created
     * once and reused, while the VLC player and its LibVLC instance are rebuilt on every call.
     */
    private void initializePlayer() {
        Log.e("Stream URL : ", streamUrl);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {
                trackSelector = new DefaultTrackSelector();
                // Track selection is forced to the lowest bitrate when a stream offers several.
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setForceLowestBitrate(true).build());
                // Buffering: at least 60 s and at most 90 s ahead, playback starts once 2.5 s is
                // buffered, and the library default applies after a rebuffer.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(60000,
                                90000,
                                2500,
                                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                        .createDefaultLoadControl();

                player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);
                player.addListener(new PlayerEventListener());

                playerView.setPlayer(player);
                playerView.hideController();
                // The controller hides 1 second after it appears.
                playerView.setControllerShowTimeoutMs(1000);
                player.setPlayWhenReady(shouldAutoPlay);

                SubtitleView subtitleView = playerView.getSubtitleView();
                if (subtitleView != null) {
                    // Subtitle size in sp from preferred_font_size, default 12, drawn as white
                    // text without background, window or edge.
                    int textSize = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }
            // The player can exist without a stream; nothing is prepared until streamUrl is set.
            if (streamUrl == null || streamUrl.isEmpty())
                return;

            // URLs ending in .m3u8 use the HLS source and any other URL the extractor source; both
            // pass through Utils.makeAvaiableUrl first.
            BaseMediaSource mediaSource = streamUrl.endsWith(".m3u8") ? new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl))) : new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));

            // A window index other than C.INDEX_UNSET means a saved position to resume from.
            boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(currentWindow, playbackPosition);
            }

            // The track lists are cleared so onTracksChanged, which fills them only when the audio
            // list is empty, rebuilds them for this stream.
            audioTrackList.clear();
            subTitleTrackList.clear();
            // resetPosition false keeps the seek made just above.
            player.prepare(mediaSource, false, false);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            mVideoView.setVisibility(View.VISIBLE);
            // Ijk errors hide the overlay, show tvLoading and retry after 5 seconds; returning
            // true marks the error as handled.
            mVideoView.setOnErrorListener((mp, what, extra) -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                return true;
            });

            mVideoView.setOnPreparedListener(mp -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            });

            IjkMediaPlayer.loadLibrariesOnce(null);

            if (streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();

                // The loading overlay stays up until the prepared listener hides it.
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mVideoSurface.setVisibility(View.VISIBLE);

            // LibVLC options: Android display output, verbose logging, HTTP reconnect and a
            // subtitle font size in pixels. Example: 12 sp on a display whose scaled density is 2
            // gives 24 px.
            final ArrayList<String> args = new ArrayList<>();
            int textSize = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
            int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
            args.add("--vout=android-display");
            args.add("-vvv");
            args.add("--http-reconnect");
            args.add(String.format("--freetype-fontsize=%d",fontSize));

            // Any earlier VLC player and its LibVLC instance are released first, since a new pair
            // is built below.
            if (mMediaPlayer != null)
                releasePlayer();
            mLibVLC = new LibVLC(this, args);
            mMediaPlayer = new MediaPlayer(mLibVLC);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mVideoSurface);
            vout.attachViews(this);
            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.setEventListener(LiveRetroActivity.this);

            final Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            mMediaPlayer.setMedia(media);
            media.addOption(":fill-screen");
            media.release();

            // The layout listener is created once and registered on each start; releasePlayer
            // removes it.
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Only real bound changes post a refit; an unchanged layout pass does nothing.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                };
            }
            rlVideo.addOnLayoutChangeListener(mOnLayoutChangeListener);

            // Initial aspect ratio is taken from the container, for example 1920 x 1080 gives
            // "1920:1080"; later layout changes refine it through updateVideoSurfaces.
            int width = rlVideo.getWidth();
            int height = rlVideo.getHeight();
            mMediaPlayer.setAspectRatio(width + ":" + height);

            mMediaPlayer.play();
        }
    }

    /**
     * Stops whichever backend is active and cancels any pending reconnect. ExoPlayer saves its
     * position and play flag first, then player and trackSelector become null so initializePlayer
     * builds new ones; VLC also drops its layout listener and pending refit.
     */
    private void releasePlayer() {
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                updateStartPosition();
                // Remembered so a recreated ExoPlayer starts in the same play or pause state.
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                player = null;
                trackSelector = null;
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            updateStartPosition();
            if (mOnLayoutChangeListener != null) {
                rlVideo.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }
            mHandler.removeCallbacks(mRunnable);

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.release();
                mLibVLC.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Fits the VLC picture into displayW by displayH. Rotated tracks swap width and height and the
     * pixel aspect ratio widens the width. Example: 720 x 576 with SAR 16:15 becomes 768 wide; on
     * 1920 x 1080 the width fit of 2.5 would give 1440 rows, so the height fit 1080 / 576 = 1.875
     * is used.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        Media.VideoTrack videoTrack = mMediaPlayer.getCurrentVideoTrack();
        if (videoTrack == null)
            return;

        boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
        int sarDen = videoTrack.sarDen;
        int sarNum = videoTrack.sarNum;
        int videoW = videoTrack.width;
        int videoH = videoTrack.height;

        // LeftBottom and RightTop orientations are quarter turns, so the displayed width is the
        // stored height.
        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        if (sarNum != sarDen)
            videoW = videoW * sarNum / sarDen;

        float scale;
        // Fit by the tighter side: first try the side the aspect comparison suggests, then fall
        // back to the other when the picture would overflow.
        if (((float) displayW / displayH) >= ((float) videoW / videoH)) {
            scale = (float) displayW / videoW;
            if (scale * videoH > displayH) {
                scale = (float) displayH / videoH;
            }
        } else {
            scale = (float) displayH / videoH;
            if (scale * videoW > displayW) {
                scale = (float) displayW / videoW;
            }
        }

        // A zero-sized track has no meaningful scale, so none is applied.
        if (videoW != 0 && videoH != 0) {
            mMediaPlayer.setScale(scale);
        }

        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);
    }

    /**
     * Resizes the VLC output window to the container and refits the picture; a container of zero
     * width or height has not been laid out yet.
     */
    private void updateVideoSurfaces() {
        int sw = rlVideo.getWidth();
        int sh = rlVideo.getHeight();

        // Test for 0 for the case of getView() doesn't return null but returns 0 for width.
        if (sw * sh == 0)
            return;

        // The output window is sized to the whole container before the scale is worked out.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);
        changeMediaPlayerLayout(sw, sh);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * Each new video layout from LibVLC refits the picture; surface creation and destruction need
     * no handling.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        updateVideoSurfaces();
    }

    /**
     * Maps VLC events to the overlays: buffering shows the loading layout, time and position
     * changes hide it, and an error shows a toast; opening, playing and end of stream change
     * nothing.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                break;
            case MediaPlayer.Event.Buffering:
                onBuffering();
                break;
            case MediaPlayer.Event.Playing:
                break;
            case MediaPlayer.Event.EndReached:
                // End of File
                break;
            case MediaPlayer.Event.EncounteredError:
                onEncounteredError();
                break;
            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;
            case MediaPlayer.Event.PositionChanged:
                onPositionChanged();
                break;
            default:
                break;
        }
    }

    private void onBuffering() {
        tvLoading.setVisibility(View.GONE);
        llLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * VLC errors show a toast but post no reconnect, unlike the ExoPlayer and Ijk paths.
     */
    private void onEncounteredError() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);

        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Time or position updates mean playback is progressing, so the loading layout is hidden.
     */
    private void onPositionChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    private void onTimeChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Receives ExoPlayer events: builds the audio and subtitle language lists used by the track
     * buttons, drives the loading overlay and screen wake state, and posts reconnects.
     */
    protected class PlayerEventListener implements Player.EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Runs only while the audio list is empty, which initializePlayer ensures before each
            // prepare, so the first track report for a stream fills both lists.
            if (audioTrackList.size() == 0) {
                subTitleTrackList.clear();
                subTitleTrackList.add(getString(R.string.disable));
                for (int i = 0; i < trackGroups.length; ++i) {
                    // Only the first format of each group is inspected; groups without a MIME type
                    // are skipped.
                    if (trackGroups.get(i) == null || trackGroups.get(i).length == 0 || trackGroups.get(i).getFormat(0).sampleMimeType == null)
                        continue;
                    // Audio groups with a non-empty language join audioTrackList; repeated
                    // languages are not filtered out here.
                    if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("audio") && trackGroups.get(i).getFormat(0).language != null && !Objects.requireNonNull(trackGroups.get(i).getFormat(0).language).isEmpty()) {
                        audioTrackList.add(trackGroups.get(i).getFormat(0).language);
                    }
                    // Groups with an "application" MIME type are treated as subtitles, each
                    // non-empty language added once after the leading disable entry.
                    if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("application")) {
                        if (!subTitleTrackList.contains(trackGroups.get(i).getFormat(0).language) && trackGroups.get(i).getFormat(0).language != null && !trackGroups.get(i).getFormat(0).language.isEmpty()) {
                            subTitleTrackList.add(trackGroups.get(i).getFormat(0).language);
                        }
                    }
                }
            }
        }

        /**
         * Buffering shows the loading layout and ready hides it.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_ENDED || !playWhenReady) {
                playerView.setKeepScreenOn(false);
                runOnUiThread(() -> {
                    llLoadingLayout.setVisibility(View.GONE);
                    tvLoading.setVisibility(View.VISIBLE);
                });
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
            } else {
                // Remaining states, such as idle while playWhenReady is true, keep the screen on.
                playerView.setKeepScreenOn(true);
            }
        }

        /**
         * Connectivity is checked on a worker thread and the UI updated on the main thread; with
         * no network the player stops and its view is hidden. A retry is scheduled in 5 seconds
         * either way.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            new Thread(() -> {
                if (Utils.getConnectivityStatus(LiveRetroActivity.this) == Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        Toast.makeText(LiveRetroActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        if (player != null) {
                            player.stop();
                        }
                        playerView.setVisibility(View.INVISIBLE);
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                } else {
                    runOnUiThread(() -> {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                }
            }).start();
            reconnectHandler.postDelayed(reconnectRunnable, 5000);
        }
    }

    /**
     * Jumps the guide to a full channel number, used for the reminder intent: finds the channel
     * and its category as the digit keys do, filters to that category, focuses the row, shows its
     * info and queues it for tuning 2 seconds later.
     */
    public void goToChannel(String channel) {
        selectedChannelItem = null;
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        selectedChannelNumber = channel;
        if (selectedChannelNumber.isEmpty())
            return;

        int categoryPosition = 0;
        for (ChannelItem item: AppConstants.EPGDATA) {
            if (item.m_sTvNum.equals(selectedChannelNumber)) {
                for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i ++) {
                    if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(item.m_sCategory_ID)) {
                        selectedChannelItem = item;
                        categoryPosition = i;
                        break;
                    }
                }
                if (categoryPosition != 0) {
                    break;
                }
            }
        }

        if (selectedChannelItem != null) {
            liveMenuAdapter.setActiveMenuIndex(categoryPosition);
            liveMenuAdapter.notifyDataSetChanged();

            filterChannel(categoryPosition);
            int position = 0;
            for (ChannelItem channelItem: AppConstants.EPG_FILTERED_DATA) {
                if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                    if (epgView != null) {
                        epgView.setCurrentChannel(position);
                    }
                    break;
                }
                position++;
            }
            if (selectedChannelItem != null) {
                showSelectedTopicInfo(selectedChannelItem);
            }
            // The bottom strip is shown only when the guide is hidden, since the guide has its own
            // details panel.
            if (llHeader.getVisibility() != View.VISIBLE) {
                llDetailsBottom.setVisibility(View.VISIBLE);
            }
        } else {
            llDetailsBottom.setVisibility(View.GONE);
        }

        tvSelectedChannelNumber.setText(selectedChannelNumber);
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
    }

    /**
     * Builds the media and network information dialog with TableLayoutBinder: a player and media
     * section per backend, one section per track, then network details.
     */
    public void showMediaInfo() {
        TableLayoutBinder builder = new TableLayoutBinder(this);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            // Resolution is shown only once the player knows a video format.
            if (player.getVideoFormat() != null) {
                builder.appendRow2(R.string.mi_resolution, player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            }
            // Live streams have no fixed length, so a placeholder is shown.
            builder.appendRow2(R.string.mi_length, "--:--");

            TrackGroupArray trackGroups = player.getCurrentTrackGroups();
            // Each track group is described by its first format; audio and video groups get the
            // same set of rows.
            for (int i = 0; i < trackGroups.length; ++i) {
                if (trackGroups.get(i) == null || trackGroups.get(i).length == 0 || trackGroups.get(i).getFormat(0).sampleMimeType == null)
                    continue;
                if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    builder.appendRow2(R.string.mi_type, trackGroups.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroups.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroups.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroups.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroups.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroups.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackGroups.get(i).getFormat(0).bitrate + "kb/s");
                }

                if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("video")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    builder.appendRow2(R.string.mi_type, trackGroups.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroups.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroups.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroups.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroups.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroups.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackGroups.get(i).getFormat(0).bitrate + "kb/s");
                }
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());

            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

            // Ijk: section headings are chosen by position in the track array, with index 1
            // labelled video, 2 audio, 4 subtitle and others by index alone.
            ITrackInfo trackInfo[] = mVideoView.getTrackInfo();
            if (trackInfo != null) {
                int index = -1;
                for (ITrackInfo ti : trackInfo) {
                    index += 1;

                    int trackType = ti.getTrackType();
                    if (index == 1) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                    } else if (index == 2) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                    } else if (index == 4) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                    } else {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index));
                    }
                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(trackType));
                    builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(ti.getLanguage()));
                    IMediaFormat mediaFormat = ti.getFormat();
                    // Detail rows need an IjkMediaFormat; video and audio tracks get codec,
                    // profile and rate rows, other types only type and language.
                    if (mediaFormat instanceof IjkMediaFormat) {
                        switch (trackType) {
                            case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                                builder.appendRow2(R.string.mi_codec, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                                builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI));
                                builder.appendRow2(R.string.mi_pixel_format, mediaFormat.getString(IjkMediaFormat.KEY_IJK_PIXEL_FORMAT_UI));
                                builder.appendRow2(R.string.mi_resolution, mediaFormat.getString(IjkMediaFormat.KEY_IJK_RESOLUTION_UI));
                                builder.appendRow2(R.string.mi_frame_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_FRAME_RATE_UI));
                                builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                                break;
                            case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                                builder.appendRow2(R.string.mi_codec, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                                builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI));
                                builder.appendRow2(R.string.mi_sample_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_SAMPLE_RATE_UI));
                                builder.appendRow2(R.string.mi_channels, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CHANNEL_UI));
                                builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } else {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));

            builder.appendSection(R.string.mi_media);
            if (mMediaPlayer.getCurrentVideoTrack() != null) {
                builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
            }
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));

            // VLC: tracks come from the current Media; unknown tracks are skipped, audio and video
            // get detail rows and any other type is headed as subtitle.
            for (int i = 0; i < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); i++) {
                if (mMediaPlayer.getMedia().getTrack(i).type == Media.Track.Type.Unknown) {
                    continue;
                }

                if (mMediaPlayer.getMedia().getTrack(i).type == Media.Track.Type.Audio) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    Media.AudioTrack audioTrack = (Media.AudioTrack) mMediaPlayer.getMedia().getTrack(i);
                    if (audioTrack != null) {
                        builder.appendRow2(R.string.mi_type, audioTrack.codec != null ? audioTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, audioTrack.language != null ? audioTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, audioTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, audioTrack.level + "");
                        builder.appendRow2(R.string.mi_bit_rate, audioTrack.bitrate + "");
                    }
                } else if (mMediaPlayer.getMedia().getTrack(i).type == Media.Track.Type.Video) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    Media.VideoTrack videoTrack = (Media.VideoTrack) mMediaPlayer.getMedia().getTrack(i);
                    if (videoTrack != null) {
                        builder.appendRow2(R.string.mi_type, videoTrack.codec != null ? videoTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, videoTrack.language != null ? videoTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, videoTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, videoTrack.level + "");
                        builder.appendRow2(R.string.mi_resolution, videoTrack.width + " * " + videoTrack.height);
                        builder.appendRow2(R.string.mi_frame_rate, videoTrack.frameRateNum + "");
                        builder.appendRow2(R.string.mi_bit_rate, videoTrack.bitrate + "");
                    }
                } else {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));
                    Media.Track track = mMediaPlayer.getMedia().getTrack(i);
                    if (track != null) {
                        builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                        builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                    }
                }
            }
        }

        // Network section from the active connection; on Wi-Fi the IP comes from WifiManager, on
        // Ethernet from getLocalIpAddress.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        Log.e("netInfo", String.valueOf(netInfo));

        builder.appendSection(R.string.network_information);
        if (netInfo == null) {
            // No active network: shown as disconnected
            builder.appendRow2(R.string.network_state, NetworkInfo.DetailedState.DISCONNECTED.toString());
        } else {
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());

            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // formatIpAddress turns the integer address from WifiInfo into dotted text.
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                builder.appendRow2(R.string.network_ip, ip);
            }
            if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                String ip = getLocalIpAddress();
                if (ip != null) {
                    builder.appendRow2(R.string.network_ip, ip);
                }
            }

            // Downstream bandwidth from NetworkCapabilities is added only on API levels above M.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                builder.appendRow2(R.string.network_speed, cm.getNetworkCapabilities(cm.getActiveNetwork()).getLinkDownstreamBandwidthKbps() + " kb/s");
            }
        }

        AlertDialog.Builder dlgBuilder = builder.buildAlertDialogBuilder();
        dlgBuilder.setTitle(R.string.media_network_status);
        dlgBuilder.setNegativeButton(R.string.close, null);
        dlgBuilder.show();
    }

    /**
     * Returns the host address of the first non-loopback address on any network interface, IPv4 or
     * IPv6 as enumeration order gives it; null when none exists or the lookup throws.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Orders programmes by start time, earliest first; both start dates must be non-null.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        public int compare(ItemTopic o1, ItemTopic o2) {
            return Long.compare(o1.m_dateTopicStart.getTime(), o2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Orders channels by number: empty numbers come first, others compare as integers, so "9"
     * sorts before "10" unlike a string compare. Non-empty numbers are passed to Integer.parseInt
     * and must be decimal integers.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        public int compare(ChannelItem o1, ChannelItem o2) {
            if (o1.m_sTvNum.isEmpty())
                return o2.m_sTvNum.isEmpty() ? 0 : -1;

            if (o2.m_sTvNum.isEmpty())
                return 1;

            return Integer.compare(Integer.parseInt(o1.m_sTvNum), Integer.parseInt(o2.m_sTvNum));
        }
    }
}
