/*
 * Runs a live-TV screen that pairs one full-screen player with a programme guide, a category
 * drawer, name search, remote-number channel entry and a parental-password gate. Data loads as a
 * chain: categories first, then the guide XML, parsed on a worker thread into EPG_MAP, then the
 * stream list, merged with that guide into EPGDATA. When a previous visit left the categories
 * loaded, updateEpg redraws straight from the static AppConstants lists instead. Category, search
 * and number selections all rebuild the shared EPG_FILTERED_DATA and pass it through buildLive
 * before the guide redraws. The "is_exo_player" preference chooses the player: 1 for ExoPlayer, 0
 * for IjkVideoView and any other value for LibVLC. Many methods read it again and branch three
 * ways, while main-thread handlers run the clock, the 2000 ms channel commit, the 5000 ms detail
 * hide, the four-hour inactivity check and the 5000 ms reconnect.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import javax.xml.parsers.ParserConfigurationException;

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
 * The activity registers itself with LibVLC as the vout callback, the new-video-layout listener
 * and the media event listener. These callbacks only fire in the LibVLC mode, where
 * initializePlayer attaches them and releasePlayer detaches the vout callback again.
 */
public class LiveSimpleActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener,
        MediaPlayer.EventListener {
    /**
     * Bundle keys for the ExoPlayer resume state. onSaveInstanceState writes them and onCreate
     * reads them back only when "is_exo_player" is 1, so the other two player modes keep no resume
     * state across recreation.
     */
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    protected PlayerView playerView;
    /**
     * Shared by all three players for delayed reconnects. The IjkVideoView error listener and the
     * ExoPlayer state and error callbacks each post reconnectRunnable 5000 ms ahead, and
     * releasePlayer removes any pending one first so a stream that was just released is not
     * restarted behind its back.
     */
    protected Handler reconnectHandler = new Handler();
    /**
     * Reconnect resets the window to C.INDEX_UNSET and the position to -1, so
     * initializePlayer prepares the live stream without seeking to an old position.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1;
            initializePlayer();
        }
    };
    /**
     * Root frame of the screen. initControl paints the background on it, and the LibVLC path reads
     * its width and height for the aspect ratio and window size and listens to its layout changes.
     */
    FrameLayout flRoot;
    private DrawerLayout drawerLayout;
    private LinearLayout llLoadingLayout;
    private TextView tvLoading;
    private TextView tvCurrentTime;
    private LinearLayout llContent;
    private ListView lvCategoryList;
    private LinearLayout llCategories;
    private EditText edtSearch;
    private MenuListAdapter liveMenuAdapter;
    private EPGView epgView;
    private TextView tvSelectedChannelNumber;
    private ChannelItem selectedChannelItem;
    /**
     * Category ID whose parental password was entered most recently. A channel in that same locked
     * category plays without asking again, while any other locked category prompts. Tuning to a
     * channel in an unlocked category resets this to null, so the next locked channel prompts
     * again.
     */
    private String padUnlockedCategory;
    /**
     * Digits typed on the remote so far, e.g. "1" and then "12" after two keys.
     * selectChannelByNumber appends to or trims it, and selectChannelRunnable empties it once the
     * selection is committed.
     */
    private String selectedChannelNumber = "";
    private Handler selectChannelHandler = new Handler();
    /**
     * Commit step for remote channel selection. It runs 2000 ms after the last digit, delete or
     * up/down key, because each of those keys removes and re-posts it. It tunes to
     * selectedChannelItem through the same three-way logic as a guide click: a password dialog for
     * a locked category not yet unlocked, otherwise a direct switch. The stream only restarts when
     * the new URL differs from the current one, ignoring case.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing typed since the last commit, so there is no selection to act on and the
            // number label keeps its text.
            if (selectedChannelNumber.isEmpty()) return;
            if (selectedChannelItem != null) {
                // Locked categories are those listed in LIVE_PARENTAL_CONTROL; the dialog is only
                // skipped when this exact category was unlocked before.
                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(selectedChannelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory == null || !padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog dialog = new Dialog(LiveSimpleActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(view);

                        TextView tvTitle = view.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = view.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = view.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        // The shared parental layout also serves for setting a password; hiding
                        // the confirm field and retitling the button turns it into a single-field
                        // check.
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView txtBtnConfirmPassword = view.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        tvTitle.setText(getString(R.string.confirm_password));
                        txtBtnConfirmPassword.setText(getString(R.string.confirm_password));
                        txtBtnConfirmPassword.setOnClickListener(v -> {
                            // The typed text must equal the stored "parental_password" preference
                            // exactly, case included. A mismatch only shows a toast and leaves the
                            // dialog open for another try.
                            if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveSimpleActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;
                                String streamUrl = Utils.makeStreamURL(LiveSimpleActivity.this, selectedChannelItem.m_sStreamID);
                                epgView.setPlayingChannelItem(selectedChannelItem);
                                // In ExoPlayer mode a released player (player == null, e.g. after
                                // onStop) forces a fresh start even when the URL is unchanged, so
                                // retyping the current channel's number brings playback back.
                                if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1 && player == null)
                                        || LiveSimpleActivity.this.streamUrl == null) {
                                    LiveSimpleActivity.this.streamUrl = streamUrl;
                                    initializePlayer();
                                } else if (!LiveSimpleActivity.this.streamUrl.equalsIgnoreCase(streamUrl)) {
                                    LiveSimpleActivity.this.streamUrl = streamUrl;
                                    // The release comes before the position reset because
                                    // releasePlayer calls updateStartPosition, which would
                                    // otherwise overwrite the reset values with the old stream's
                                    // window and position. C.INDEX_UNSET then makes
                                    // initializePlayer skip the seek, so the new live stream
                                    // starts at its default point.
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                }
                                dialog.dismiss();
                            }
                        });
                        // Clearing here covers both outcomes, a correct password and a cancel, so
                        // a later run of the commit step cannot tune to this channel without a
                        // fresh selection.
                        dialog.setOnDismissListener(dialog1 -> {
                            selectedChannelItem = null;
                        });
                        dialog.show();
                    } else {
                        String streamUrl = Utils.makeStreamURL(LiveSimpleActivity.this, selectedChannelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(selectedChannelItem);
                        if (LiveSimpleActivity.this.streamUrl == null) {
                            LiveSimpleActivity.this.streamUrl = streamUrl;
                            initializePlayer();
                        } else if (!LiveSimpleActivity.this.streamUrl.equalsIgnoreCase(streamUrl)) {
                            LiveSimpleActivity.this.streamUrl = streamUrl;
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                        // The selection is consumed here, so the next run of the commit step does
                        // nothing unless a new key press sets a channel again.
                        selectedChannelItem = null;
                    }
                } else {
                    // Leaving for an unlocked category forgets the unlock, so returning to a
                    // locked one asks for the password again.
                    padUnlockedCategory = null;
                    String streamUrl = Utils.makeStreamURL(LiveSimpleActivity.this, selectedChannelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(selectedChannelItem);
                    if (LiveSimpleActivity.this.streamUrl == null) {
                        LiveSimpleActivity.this.streamUrl = streamUrl;
                        initializePlayer();
                    } else if (!LiveSimpleActivity.this.streamUrl.equalsIgnoreCase(streamUrl)) {
                        LiveSimpleActivity.this.streamUrl = streamUrl;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                    selectedChannelItem = null;
                }
            }
            // The typed number is reset after every commit, even when no channel matched, so the
            // next digit starts a new number rather than extending the old one.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // With the guide hidden, the bottom detail strip is scheduled to close 5000 ms later
            // through detailRunnable.
            if (llContent.getVisibility() != View.VISIBLE) {
                detailHandler.postDelayed(detailRunnable, 5000);
            }
        }
    };
    private LinearLayout llDetailsBottom;
    private ImageView ivChannelBottom;
    private TextView tvTopicNameBottom, tvTopicDescriptionBottom, tvTopicPlayTimeBottom;
    private TextView tvChannelNumberBottom, tvChannelNameBottom;
    private Handler detailHandler = new Handler();
    /**
     * Closes the bottom information strip along with its caption and audio buttons, which may be
     * null, and moves focus back to the video frame so the D-pad key listener on that frame gets
     * the next key. It is posted 5000 ms after the strip is shown, and showGuide removes it.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            llDetailsBottom.setVisibility(View.GONE);
            if (btnCloseCaption != null) {
                btnCloseCaption.setVisibility(View.GONE);
            }
            if(btnAudioTrack != null) {
                btnAudioTrack.setVisibility(View.GONE);
            }
            mVideoSurfaceFrame.requestFocus();
        }
    };
    private ImageView ivPlayBtn;

    /**
     * Drives the clock; runnableUpdateTime re-posts itself on this handler every
     * AppConstants.UPDATE_TIME_DELAY.
     */
    private Handler m_timeHandler = new Handler();

    /**
     * LibVLC-mode fields. mVideoSurface is found only when "is_exo_player" is neither 1 nor 0, and
     * mLibVLC and mMediaPlayer are created anew on every initializePlayer call in that mode and
     * released together in releasePlayer.
     */
    private  SurfaceView mVideoSurface = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * IjkVideoView, found only when "is_exo_player" is 0; in the other modes it stays null.
     */
    private IjkVideoView mVideoView;

    private TextView tvChannelName, tvChannelNumber;

    private final Handler mHandler = new Handler();
    /**
     * Recomputes the LibVLC video layout. The layout-change listener removes and re-posts it, so a
     * burst of layout changes leads to a single recompute on the next loop pass.
     */
    private final Runnable mRunnable = () -> updateVideoSurfaces();

    protected BandwidthMeter bandwidthMeter;
    protected boolean shouldAutoPlay;

    /**
     * Built in onCreate only in ExoPlayer mode and handed by initializePlayer to the HLS or
     * extractor source factory; in the other modes it stays null.
     */
    protected DataSource.Factory mediaDataSourceFactory;
    protected boolean playWhenReady;
    /**
     * ExoPlayer resume point. initializePlayer seeks to (currentWindow, playbackPosition) unless
     * currentWindow is C.INDEX_UNSET, which the channel-switch and reconnect paths set together
     * with a position of -1.
     */
    protected int currentWindow;
    protected long playbackPosition;

    protected Timeline.Window window;
    protected DefaultTrackSelector trackSelector;

    /**
     * Exists only between initializePlayer and releasePlayer in ExoPlayer mode; several checks use
     * player == null to mean released or not yet started.
     */
    protected SimpleExoPlayer player;

    /**
     * URL of the channel currently chosen for playback. It stays null until the first channel is
     * picked, which is why onStart and onResume only restart a player when it is set. Channel
     * switches compare new URLs against it, ignoring case.
     */
    private String streamUrl;

    /**
     * Kept in a field so releasePlayer can detach the exact listener from flRoot and null it,
     * letting the next LibVLC start create and add a fresh one.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private LinearLayout mVideoSurfaceFrame = null;
    /**
     * The four-hour inactivity warning, held here so continuePlayRunnable can close it when its
     * timeout fires.
     */
    private AlertDialog dialog;
    /**
     * True for 2000 ms after the first back press while watching full screen, and a second press
     * inside that window exits. The loading and fall-through paths of onBackPressed also set it
     * right before leaving.
     */
    private Boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_simple);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only ExoPlayer mode needs the resume state, the bandwidth meter and the data source
        // factory; the other players take the URL directly.
        if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1) {
            if (savedInstanceState != null) {
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            } else {
                playWhenReady = true;
                // A fresh start uses window 0 at position 0, so the first initializePlayer seeks
                // there explicitly instead of skipping the seek as a channel switch does.
                currentWindow = 0;
                playbackPosition = 0;
            }
            shouldAutoPlay = true;
            bandwidthMeter = new DefaultBandwidthMeter();
            // The bandwidth meter is cast to TransferListener so it observes the transfers of this
            // factory's data sources. The user agent is built from the app and the
            // "mediaPlayerSample" label.
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            window = new Timeline.Window();
        }

        // initControl has to run before setEventListener, because the listeners are attached to
        // the views it looks up.
        initControl();
        setEventListener();

        // A non-empty category list means an earlier visit already loaded everything into
        // AppConstants, so the guide is redrawn from those static lists without network traffic.
        // Otherwise the full load chain starts with the categories.
        if(AppConstants.CHANNEL_CATEGORY_LIST.size() > 0)
            updateEpg();
        else getLiveCategory();
        // Starts the clock refresh. It re-posts itself until onBackPressed or onDestroy removes it.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }


    @Override
    public void onBackPressed() {
        // An open category drawer consumes the back press before any exit logic is considered.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        // Still loading with nothing playing in the active player mode: the three tagged requests
        // are cancelled and the category list is emptied. onCreate therefore reloads from the
        // network on the next visit instead of redrawing half-loaded data, and the activity then
        // closes below.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE
                && ((Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1 && player == null)
                || (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0 && mVideoView != null && !mVideoView.isPlaying())
                || (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) != 1
                && Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) != 0
                && mMediaPlayer != null && !mMediaPlayer.isPlaying()))) {
            AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
            AppController.getInstance().cancelPendingRequests("GET ALL EPG");
            AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
            AppConstants.CHANNEL_CATEGORY_LIST.clear();
            doubleBackToExitPressedOnce = true;
        } else {
            // Something is playing (the ExoPlayer view is visible, or IjkVideoView or LibVLC is
            // playing) and the guide is open, so back only hides the guide and keeps the activity.
            if (((Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1 && player != null && playerView != null && playerView.getVisibility() == View.VISIBLE)
                    || (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying())
                    || (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) != 1
                    && Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) != 0
                    && mMediaPlayer != null && mMediaPlayer.isPlaying()))
                    && llContent != null && llContent.getVisibility() == View.VISIBLE) {
                hideGuide();
                return;
            }
            // Playing full screen with the guide hidden: the first press only shows a toast and
            // arms a 2000 ms window, whose lambda clears the flag. A second press inside that
            // window skips this block and exits.
            if (!doubleBackToExitPressedOnce
                    && ((Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1 && player != null && playerView != null && playerView.getVisibility() == View.VISIBLE)
                    || (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying())
                    || (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) != 1
                    && Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) != 0
                    && mMediaPlayer != null && mMediaPlayer.isPlaying()))
                    && llContent != null && llContent.getVisibility() != View.VISIBLE) {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(LiveSimpleActivity.this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                return;
            }
            // Any other case, e.g. nothing playing and nothing loading, closes on the first press.
            doubleBackToExitPressedOnce = true;
        }
        // The clock and inactivity timers are stopped here as well as in onDestroy, so neither
        // fires while the activity is finishing.
        epgView.clearSelection();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        super.onBackPressed();
    }

    /**
     * On API levels above M the player starts in onStart and is released in onStop; on M and below
     * the pair is onResume and onPause. Either way it only restarts once a channel URL has been
     * chosen.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: on M and below the player is released as soon as the activity pauses.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
        // Reminders are written as JSON in onPause on every API level, so changes made from the
        // long-press menu are stored each time the activity leaves the foreground.
        Utils.setSharePreferenceValue(this, "ReminderArray", new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without these removals the clock would keep re-posting itself on the main looper, and
        // the inactivity check and its stop timer could fire after the activity is gone.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        continuePlayHandler.removeCallbacks(continuePlayRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // updateStartPosition refreshes the saved fields from a live player. When the player was
        // already released, the values releasePlayer stored are the ones written.
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the inactivity check; onUserInteraction removes and re-posts it, and onBackPressed and
     * onDestroy remove it.
     */
    private Handler userInteractionHandler = new Handler();

    /**
     * Inactivity check, re-armed four hours ahead by onUserInteraction while playing. When it
     * fires it shows a warning and starts a 120000 ms (two-minute) timer, and if the warning is
     * still up when that timer ends, continuePlayRunnable stops playback.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(LiveSimpleActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });
            // Stored in the field so continuePlayRunnable can dismiss it. The dismiss listener
            // below cancels that pending stop, so tapping OK within the two minutes keeps playback
            // going.
            dialog = builder.create();
            dialog.setOnDismissListener(dialog -> {
                continuePlayHandler.removeCallbacks(continuePlayRunnable);
            });
            dialog.show();
            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button is styled after show because AlertDialog.getButton only returns the
            // button once the dialog has been shown.
            btnPositive.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnPositive.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            btnPositive.setLayoutParams(layoutParams);


            continuePlayHandler.postDelayed(continuePlayRunnable, 120000);
        }
    };

    /**
     * Runs the two-minute stop timer; its callback is removed when the warning is dismissed and in
     * onDestroy.
     */
    private Handler continuePlayHandler = new Handler();

    /**
     * Timeout after an ignored warning. It closes the warning if still shown, stops whichever
     * player the mode uses and asks whether to continue: Yes restarts the current stream and
     * re-arms the check, No finishes the activity. The dialog checked on the first line is the
     * field, not the local declared further down.
     */
    private Runnable continuePlayRunnable = () -> {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null)
                player.stop();
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            if(mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } else {
            if (mMediaPlayer != null)
                mMediaPlayer.stop();
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.skin_confirm_dialog, null, false);
        Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
        dialog.setContentView(view);
        ((TextView)dialog.findViewById(R.id.tvDescription)).setText(getString(R.string.user_interaction_check_play_continue));
        ((TextView)dialog.findViewById(R.id.ID_BUTTON_OK)).setText(getString(R.string.yes));
        dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            initializePlayer();
            // 1000 * 60 * 60 * 4 = 14,400,000 ms, i.e. four hours until the next inactivity check.
            userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
            dialog.dismiss();
        });
        ((TextView)dialog.findViewById(R.id.ID_BUTTON_CANCEL)).setText(getString(R.string.no));
        dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            finish();
            dialog.dismiss();
        });
        dialog.show();
    };

    @Override
    public void onUserInteraction() {
        // Every key or touch pushes the check four hours ahead, but it is only re-armed while the
        // active player is playing, so a stopped stream never triggers the warning.
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1) {
            if((player != null) && player.getPlayWhenReady())
                userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0) {
            if ((mVideoView != null) && (mVideoView.isPlaying()))
                userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
        } else {
            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying()))
                userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
        }
        super.onUserInteraction();
    }

    /**
     * Copies the ExoPlayer position, window and play flag into the resume fields. It does nothing
     * when no ExoPlayer exists, which includes both other player modes.
     */
    protected void updateStartPosition() {
        if (player == null) {
            return;
        }
        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    @Override
    protected void initControl() {
        super.initControl();
        drawerLayout = findViewById(R.id.ID_DRAWER_LAYOUT);
        flRoot = findViewById(R.id.ID_FL_ROOT);
        // Skin index 0 gets the default drawable. A cached bitmap background then replaces it and
        // hides the GIF view; otherwise cached GIF bytes play over a transparent root, without
        // animation when Utils.bIsFireStick is set.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", String.valueOf(0))) == 0)
            flRoot.setBackgroundResource(R.drawable.background);
        if (Utils.bitmapBackground != null) {
            flRoot.setBackground(Utils.bitmapBackground);
            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            flRoot.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.VISIBLE);
            gifBackground.setBytes(Utils.gifBackground);
            if (!Utils.bIsFireStick)
                gifBackground.startAnimation();
        }
        llContent = findViewById(R.id.ID_LL_CONTENT);

        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);

        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);

        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);

        llCategories = findViewById(R.id.ID_LL_CATEGORIES);

        lvCategoryList = findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        lvCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The adapter wraps the shared static category list, so adding to or clearing
        // AppConstants.CHANNEL_CATEGORY_LIST and then calling notifyDataSetChanged is enough to
        // refresh the drawer.
        liveMenuAdapter = new MenuListAdapter(LiveSimpleActivity.this, AppConstants.CHANNEL_CATEGORY_LIST);
        lvCategoryList.setAdapter(liveMenuAdapter);

        epgView = findViewById(R.id.ID_LIVE_GUIDE);

        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);

        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);

        llDetailsBottom = findViewById(R.id.ID_LL_DETAILS_BOTTOM);
        ivChannelBottom = findViewById(R.id.ID_IMG_CHANNEL_BOTTOM);
        tvTopicNameBottom = findViewById(R.id.ID_TEXT_TOPIC_NAME_BOTTOM);
        tvTopicDescriptionBottom = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION_BOTTOM);
        tvChannelNumberBottom = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER_BOTTOM);
        tvChannelNameBottom = findViewById(R.id.ID_TEXT_CHANNEL_NAME_BOTTOM);
        tvTopicPlayTimeBottom = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME_BOTTOM);

        // Only the view for the selected player mode is looked up; the other two player fields
        // stay null.
        if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        } else if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0) {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
        } else {
            mVideoSurface = findViewById(R.id.video_surface);
        }
        mVideoSurfaceFrame = findViewById(R.id.ID_LL_VIDEO_SURFACE);
        // Kept hidden until updateEpg makes it visible after the data is loaded.
        mVideoSurfaceFrame.setVisibility(View.GONE);
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    private void setEventListener() {
        // Tapping the video while the guide is hidden opens it; showGuide makes the frame
        // non-clickable until hideGuide restores it.
        mVideoSurfaceFrame.setOnClickListener(v -> {
            Log.e("onClickEvent", "passed");
            showGuide();
        });
        // Remote keys while watching full screen. Digits, arrows and center act on ACTION_UP and
        // delete acts on ACTION_DOWN; the handled action returns true, and the other action of the
        // same key falls through to return false.
        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) -> {
            switch (event.getKeyCode()) {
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
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (llContent != null && llContent.getVisibility() != View.VISIBLE) {
                            // True when nothing is playing: ExoPlayer absent or not set to play,
                            // IjkVideoView absent or stopped, and LibVLC absent or stopped. The
                            // key is then swallowed without showing anything.
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 1 || playerView == null || !player.getPlayWhenReady()) && (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 0 || mVideoView == null || !mVideoView.isPlaying()) && (mMediaPlayer == null || !mMediaPlayer.isPlaying())) {
                                return true;
                            }
                            // Left shows the strip for the playing channel plus the caption and
                            // audio buttons, focuses the caption button and restarts the 5000 ms
                            // auto-hide.
                            llDetailsBottom.setVisibility(View.VISIBLE);
                            if(epgView != null && epgView.getPlayingChannelItem() != null) {
                                showSelectedTopicInfo(epgView.getPlayingChannelItem());
                            }
                            if(btnCloseCaption != null) {
                                btnCloseCaption.setVisibility(View.VISIBLE);
                                btnCloseCaption.requestFocus();
                            }
                            if(btnAudioTrack != null) {
                                btnAudioTrack.setVisibility(View.VISIBLE);
                            }
                            detailHandler.removeCallbacks(detailRunnable);
                            detailHandler.postDelayed(detailRunnable, 5000);
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (llContent != null && llContent.getVisibility() != View.VISIBLE) {
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 1 || playerView == null || !player.getPlayWhenReady()) && (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 0 || mVideoView == null || !mVideoView.isPlaying()) && (mMediaPlayer == null || !mMediaPlayer.isPlaying())) {
                                return true;
                            }
                            // With "enable_live_pause" on, Right stops the stream and offers the
                            // play button, whose click calls initializePlayer to start it again.
                            // With it off, Right opens the media and network information dialog.
                            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "enable_live_pause", String.valueOf(false)))) {
                                if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) && (playerView != null) && (player.getPlayWhenReady())) {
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
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down step through the filtered guide list; selectChannelByNumber
                    // shows the highlighted channel and commits it 2000 ms after the last step.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Center opens the guide, but only while the guide is hidden and something
                        // is playing.
                        if (llContent != null && llContent.getVisibility() != View.VISIBLE) {
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 1 || playerView == null || !player.getPlayWhenReady()) && (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) != 0 || mVideoView == null || !mVideoView.isPlaying()) && (mMediaPlayer == null || !mMediaPlayer.isPlaying())) {
                                return true;

                            }
                            showGuide();
                        }
                        return true;
                    }
                    break;
            }
            return false;
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters all channels by name, replacing whatever category
                // filter was active.
                searchChannel(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The vertical categories strip opens the drawer on click and shows its label in the
        // accent color while focused.
        llCategories.setOnClickListener(v->drawerLayout.openDrawer(GravityCompat.START));
        llCategories.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                ((VerticalTextView)v.findViewById(R.id.ID_TEXT_CATEGORIES)).setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                ((VerticalTextView)v.findViewById(R.id.ID_TEXT_CATEGORIES)).setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        lvCategoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected row scales to 1.1 over 200 ms after every visible row is reset to
                // 1, so only one row appears enlarged.
                for (int i = 0; i < lvCategoryList.getChildCount(); i++)
                    lvCategoryList.getChildAt(i).animate().scaleX(1).scaleY(1).setDuration(200);
                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        lvCategoryList.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus entering the list jumps to the active category, so the D-pad starts from the
            // current filter rather than from the last selected row.
            lvCategoryList.setSelection(liveMenuAdapter.getActiveMenuIndex());
        });

        // A click makes the row the active category, closes the drawer and rebuilds the guide for
        // that category.
        lvCategoryList.setOnItemClickListener((parent, view, position, id) -> {
            liveMenuAdapter.setActiveMenuIndex(position);
            liveMenuAdapter.notifyDataSetChanged();
            drawerLayout.closeDrawers();
            filterChannel(position);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                lvCategoryList.requestFocus();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // After the drawer closes, focus goes to the guide when the filter left channels
                // to show, otherwise back to the categories strip.
                if(AppConstants.EPG_FILTERED_DATA.size() == 0)
                    llCategories.requestFocus();
                else epgView.requestFocus();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        epgView.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int position, ChannelItem channelItem) {
                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(channelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory == null || !padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.parental_dialog, null, false);

                        Dialog dialog = new Dialog(LiveSimpleActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(view);

                        TextView tvTitle = view.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = view.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = view.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView txtBtnConfirmPassword = view.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        tvTitle.setText(getString(R.string.confirm_password));
                        txtBtnConfirmPassword.setText(getString(R.string.confirm_password));
                        txtBtnConfirmPassword.setOnClickListener(v -> {
                            if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveSimpleActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                padUnlockedCategory = channelItem.m_sCategory_ID;

                                String streamUrl = Utils.makeStreamURL(LiveSimpleActivity.this, channelItem.m_sStreamID);
                                epgView.setPlayingChannelItem(channelItem);
                                hideGuide();
                                if (LiveSimpleActivity.this.streamUrl == null) {
                                    LiveSimpleActivity.this.streamUrl = streamUrl;
                                    initializePlayer();
                                } else if (!LiveSimpleActivity.this.streamUrl.equalsIgnoreCase(streamUrl)) {
                                    LiveSimpleActivity.this.streamUrl = streamUrl;
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                }
                                dialog.dismiss();
                            }
                        });
                        // No dismiss listener is needed here, since channelItem is a parameter and
                        // leaves no selection behind.
                        dialog.show();
                    } else {
                        String streamUrl = Utils.makeStreamURL(LiveSimpleActivity.this, channelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(channelItem);
                        hideGuide();
                        if (LiveSimpleActivity.this.streamUrl == null) {
                            LiveSimpleActivity.this.streamUrl = streamUrl;
                            initializePlayer();
                        } else if (!LiveSimpleActivity.this.streamUrl.equalsIgnoreCase(streamUrl)) {
                            LiveSimpleActivity.this.streamUrl = streamUrl;
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                    }
                } else {
                    padUnlockedCategory = null;
                    String streamUrl = Utils.makeStreamURL(LiveSimpleActivity.this, channelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(channelItem);
                    hideGuide();
                    if (LiveSimpleActivity.this.streamUrl == null) {
                        LiveSimpleActivity.this.streamUrl = streamUrl;
                        initializePlayer();
                    } else if (!LiveSimpleActivity.this.streamUrl.equalsIgnoreCase(streamUrl)) {
                        LiveSimpleActivity.this.streamUrl = streamUrl;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                }
            }

            @Override
            public void onFavoriteClicked(int position, ChannelItem channelItem) {
                // Favorites are stored by channel number, so the toggle covers every channel
                // sharing that m_sTvNum. Only the drawer counts are refreshed here.
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.remove(channelItem.m_sTvNum);
                } else {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.add(channelItem.m_sTvNum);
                }
                calculateCountForCategory();
                liveMenuAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLongClicked(int position, ItemTopic itemTopic) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.context_menu_dialog, null, false);
                Dialog dialog = new Dialog(LiveSimpleActivity.this, R.style.Theme_CustomDialog);
                dialog.setContentView(view);
                ListView lvMenus = view.findViewById(R.id.ID_CONTEXT_MENU);
                ArrayList<String> menus = new ArrayList<>();
                int index = -1;
                // The channel is looked up by row position in EPG_FILTERED_DATA, which has to be
                // the list the guide is drawing.
                if(AppConstants.FAVORITE_CHANNEL_ARRAY.contains(AppConstants.EPG_FILTERED_DATA.get(position).m_sTvNum)) {
                    menus.add(getString(R.string.remove_from_favorite));
                } else {
                    menus.add(getString(R.string.add_to_favorite));
                }
                for(int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                    if(AppConstants.REMINDER_TOPIC_ARRAY.get(i).IsSameWith(itemTopic)) {
                        index = i;
                        break;
                    }
                }
                if(index != -1) {
                    menus.add(getString(R.string.remove_from_reminder));
                } else if(itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.after(Utils.CurrentTime())) {
                    menus.add(getString(R.string.add_to_reminder));
                }
                lvMenus.setAdapter(new ContextMenuAdapter(LiveSimpleActivity.this, menus));
                // Copied into an effectively final local so the click lambda can capture it.
                int finalIndex = index;
                lvMenus.setOnItemClickListener((parent, view1, position1, id) -> {
                    TextView tvMenuText = view1.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    // Entries are told apart by their displayed text. The final else can only be
                    // the remove-reminder entry, which exists only when finalIndex is a valid
                    // reminder position.
                    if(tvMenuText.getText().toString().equals(getString(R.string.remove_from_favorite)) || tvMenuText.getText().toString().equals(getString(R.string.add_to_favorite))) {
                        onFavoriteClicked(position, AppConstants.EPG_FILTERED_DATA.get(position));
                    } else if(tvMenuText.getText().toString().equals(getString(R.string.add_to_reminder))) {
                        AppConstants.REMINDER_TOPIC_ARRAY.add(itemTopic);
                    } else {
                        AppConstants.REMINDER_TOPIC_ARRAY.remove(finalIndex);
                    }
                    dialog.dismiss();
                });
                dialog.show();
            }

            @Override
            public void onEventClicked(int position, int eventPosition, ItemTopic itemTopic) {
                // Refreshes the channel name and number header for the newly highlighted event.
                updateSelectedTopicInfo();
            }

            @Override
            public void onSelectedChannelByNumber(int keyCode) {
                selectChannelByNumber(keyCode);
            }

            @Override
            public void onResetButtonClicked() {
                epgView.recalculateAndRedraw(true);
            }
        });

        // Restart after a live pause: initializePlayer prepares the current URL again, and focus
        // returns to the video frame so remote keys work.
        ivPlayBtn.setOnClickListener(v -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });

        // The caption button lists subtitle choices per player mode and applies the pick through
        // that player's own track API.
        if(btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(view -> {
                if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1) {
                    // subTitleTrackList always holds "Disable" first, so more than one entry means
                    // at least one subtitle language exists. Each language code is shown by its
                    // own name with the first letter upper-cased, e.g. "fr" becomes "Français".
                    if (subTitleTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnCloseCaption);
                        for (String subtitle : subTitleTrackList) {
                            if (subtitle != null && !subtitle.isEmpty()) {
                                if (subtitle.equals(getString(R.string.disable)))
                                    popup.getMenu().add(getString(R.string.disable));
                                else {
                                    Locale loc = new Locale(subtitle);
                                    String languageName = loc.getDisplayLanguage(loc);
                                    languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                    popup.getMenu().add(languageName);
                                }
                            }
                        }
                        // The clicked title is mapped back to a code by rebuilding the same
                        // display names. A language match sets the preferred text language and
                        // shows the subtitle view, while Disable only hides the view and leaves
                        // the track selection as it was.
                        popup.setOnMenuItemClickListener(item -> {
                            if (trackSelector != null) {
                                for (String strLanguage : subTitleTrackList) {
                                    if (strLanguage == null || strLanguage.isEmpty()) {
                                        continue;
                                    }
                                    if (!strLanguage.equals(getString(R.string.disable))) {
                                        Locale loc = new Locale(strLanguage);
                                        String languageName = loc.getDisplayLanguage(loc);
                                        languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                        if (languageName.equals(item.getTitle().toString())) {
                                            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(strLanguage));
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
                        popup.show();
                    }
                } else if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0){
                    // IjkVideoView tracks: Disable first, then every timed-text track by language
                    // name. The popup is not shown when there are no such tracks.
                    if(mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo trackInfo[] = mVideoView.getTrackInfo();

                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnCloseCaption);
                        popup.getMenu().add(R.string.disable);
                        int subtitleCount = 0;
                        for (ITrackInfo info : trackInfo) {
                            if (info != null && info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                subtitleCount++;
                                Locale loc = new Locale(info.getLanguage());
                                String languageName = loc.getDisplayLanguage(loc);
                                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                popup.getMenu().add(languageName);
                            }
                        }
                        if(subtitleCount == 0)
                            return;
                        popup.setOnMenuItemClickListener(item -> {
                            if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                if (currentSubTitleIndex > -1) {
                                    mVideoView.deselectTrack(currentSubTitleIndex);
                                }
                                // -1 marks that no subtitle track is selected, so the next Disable
                                // skips deselectTrack.
                                currentSubTitleIndex = -1;
                            } else {
                                // i counts positions in the whole trackInfo array, nulls and
                                // non-text tracks included, because selectTrack and deselectTrack
                                // take that array index. For example, tracks [video, audio, text
                                // "en"] make "English" select index 2, and when two tracks share a
                                // language the first one wins.
                                int i = 0;
                                for (ITrackInfo info : trackInfo) {
                                    if (info == null) {
                                        ++i;
                                        continue;
                                    }

                                    if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                        Locale loc = new Locale(info.getLanguage());
                                        String languageName = loc.getDisplayLanguage(loc);
                                        languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                        if (languageName.equals(item.getTitle().toString())) {
                                            if (currentSubTitleIndex != i) {
                                                currentSubTitleIndex = i;
                                                mVideoView.selectTrack(currentSubTitleIndex);
                                            }
                                            break;
                                        }
                                    }
                                    i++;
                                }
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else {
                    // LibVLC lists every SPU track description by name and needs more than one to
                    // open the menu. A click picks the first description whose name matches,
                    // ignoring case, and passes its id to setSpuTrack.
                    if(mMediaPlayer != null && mMediaPlayer.getSpuTracksCount() > 1) {
                        MediaPlayer.TrackDescription[] trackDescriptions = mMediaPlayer.getSpuTracks();
                        PopupMenu popup = new PopupMenu(LiveSimpleActivity.this, btnCloseCaption);
                        for (MediaPlayer.TrackDescription trackDescription : trackDescriptions) {
                            popup.getMenu().add(trackDescription.name);
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            int position = 0;
                            for(MediaPlayer.TrackDescription trackDescription:trackDescriptions) {
                                if(trackDescription.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    break;
                                }
                                position++;
                            }
                            mMediaPlayer.setSpuTrack(trackDescriptions[position].id);
                            return true;
                        });
                        popup.show();
                    }
                }
            });
        }

        if(btnAudioTrack != null) {
            btnAudioTrack.setOnClickListener(view -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1) {
                    // Audio languages come from onTracksChanged, and the menu opens only with at
                    // least two. A pick sets the preferred audio language on the track selector.
                    if (audioTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);
                        for (String language : audioTrackList) {
                            if (language != null && !language.isEmpty()) {
                                Locale loc = new Locale(language);
                                String languageName = loc.getDisplayLanguage(loc);
                                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                popup.getMenu().add(languageName);
                            }
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            if (trackSelector != null) {
                                for (String strLanguage : audioTrackList) {
                                    if (strLanguage == null || strLanguage.isEmpty()) {
                                        continue;
                                    }
                                    Locale loc = new Locale(strLanguage);
                                    String languageName = loc.getDisplayLanguage(loc);
                                    languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                    if (languageName.equals(item.getTitle().toString())) {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(strLanguage));
                                        break;
                                    }
                                }
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0) {
                    if (mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo[] trackInfo = mVideoView.getTrackInfo();

                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);
                        int audioCount = 0;
                        // Same index rule as for subtitles: i is the position in the full
                        // trackInfo array. The menu only opens with at least two audio tracks, and
                        // the chosen track is selected only when it differs from
                        // currentAudioTrackIndex.
                        for (ITrackInfo info : trackInfo) {
                            if (info != null && info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                audioCount++;
                                Locale loc = new Locale(info.getLanguage());
                                String languageName = loc.getDisplayLanguage(loc);
                                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                popup.getMenu().add(languageName);
                            }
                        }
                        if (audioCount < 2)
                            return;
                        popup.setOnMenuItemClickListener(item -> {
                            int i = 0;
                            for (ITrackInfo info : trackInfo) {
                                if (info == null) {
                                    ++i;
                                    continue;
                                }

                                if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                    Locale loc = new Locale(info.getLanguage());
                                    String languageName = loc.getDisplayLanguage(loc);
                                    languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                    if (languageName.equals(item.getTitle().toString())) {
                                        if (currentAudioTrackIndex != i) {
                                            currentAudioTrackIndex = i;
                                            mVideoView.selectTrack(currentAudioTrackIndex);
                                        }
                                        break;
                                    }
                                }
                                i++;
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else {
                    // LibVLC audio tracks are chosen by the first name matching ignoring case,
                    // then passed by id to setAudioTrack.
                    if (mMediaPlayer != null && mMediaPlayer.getAudioTracksCount() > 1) {
                        MediaPlayer.TrackDescription[] trackDescriptions = mMediaPlayer.getAudioTracks();
                        PopupMenu popup = new PopupMenu(LiveSimpleActivity.this, btnAudioTrack);
                        for (MediaPlayer.TrackDescription trackDescription : trackDescriptions) {
                            popup.getMenu().add(trackDescription.name);
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            int position = 0;
                            for (MediaPlayer.TrackDescription trackDescription : trackDescriptions) {
                                if (trackDescription.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    break;
                                }
                                position++;
                            }
                            mMediaPlayer.setAudioTrack(trackDescriptions[position].id);
                            return true;
                        });
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Fills the bottom strip for a channel: logo, number, name, and the topic at
     * getCurrentTopicIndex with its time slot and description. Logos are shared through
     * CHANNEL_IMAGE_CACHE, keyed by icon URL.
     */
    private void showSelectedTopicInfo(ChannelItem channelItem) {
        if(AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            ivChannelBottom.setBackground(drawable);
        } else if(!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            // The Picasso Target is parked in CHANNEL_IMAGE_TARGET_CACHE so the map holds a
            // reference to it while the image loads, and the callbacks remove it again. A
            // successful load fills the cache and the strip's image view.
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    ivChannelBottom.setBackground(drawable);
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On a failed load the bundled logo is scaled to the img_size_170dp by
                    // img_size_45dp dimensions and cached under the channel's icon URL. When
                    // Utils.bitmapLogo exists, its bitmap is cached instead.
                    if(Utils.bitmapLogo == null) {
                        Bitmap channelLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                        int newWidth = getResources().getDimensionPixelOffset(R.dimen.img_size_170dp);
                        int newHeight = getResources().getDimensionPixelSize(R.dimen.img_size_45dp);
                        // Each axis scales on its own, so the logo may change shape; e.g. a 340 by
                        // 90 px logo into 170 by 45 px gives 0.5 on both axes.
                        float scaleWidth = ((float)newWidth / channelLogo.getWidth());
                        float scaleHeight = ((float)newHeight / channelLogo.getHeight());

                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);

                        Bitmap resizedBitmap = Bitmap.createBitmap(
                                channelLogo, 0, 0, channelLogo.getWidth(), channelLogo.getHeight(), matrix, true);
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
            // A missing or empty icon URL starts no load, so no callback runs for it.
            if (channelItem.m_sStreamIcon != null && (!channelItem.m_sStreamIcon.isEmpty())) {
                // fetch image
                int width = getResources().getDimensionPixelOffset(R.dimen.img_size_170dp);
                int height = getResources().getDimensionPixelSize(R.dimen.img_size_45dp);
                Utils.loadImageInto(this, channelItem.m_sStreamIcon, width, height, AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
            }
        }
        tvChannelNameBottom.setText(channelItem.m_sTvName);
        tvChannelNumberBottom.setText(channelItem.m_sTvNum);

        // Every channel built in getChannelData holds at least one topic, so this list is not
        // empty for those channels.
        ItemTopic item = channelItem.m_arrItemTopic.get(channelItem.getCurrentTopicIndex());
        tvTopicNameBottom.setText(item.m_sTitle);
        // Topics without dates, such as the "Program information not available" placeholder, show
        // the unlimited label instead of a time slot.
        if (item.m_dateTopicStart != null && item.m_dateTopicEnd != null) {
            String timeSlot = Utils.getShortTime(this, item.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, item.m_dateTopicEnd.getTime());
            tvTopicPlayTimeBottom.setText(timeSlot);
        } else {
            tvTopicPlayTimeBottom.setText(R.string.unlimited);
        }
        tvTopicDescriptionBottom.setText(item.m_sDescription);
    }

    private void updateSelectedTopicInfo() {
        // The header is blanked when the guide is empty or has no channel or event selected.
        if(epgView == null || AppConstants.EPG_FILTERED_DATA.size() == 0 || epgView.getSelectedChannelIndex() < 0) {
            tvChannelName.setText("");
            tvChannelNumber.setText("");
            return;
        }
        ChannelItem originItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
        if(epgView.getSelectedTopicIndex() < 0) {
            tvChannelName.setText("");
            tvChannelNumber.setText("");
            return;
        }
        tvChannelName.setText(originItem.m_sTvName);
        tvChannelNumber.setText(originItem.m_sTvNum);
    }

    /**
     * Search always runs over the full EPGDATA, not the current category. Names match
     * case-insensitively and an empty query keeps everything. With "is_all_channels" off, only
     * channels with more than one topic are kept, which drops those holding just the single
     * placeholder getChannelData adds.
     */
    private void searchChannel(String search) {
        epgView.clearSelection();
        if(AppConstants.EPG_FILTERED_DATA != null && AppConstants.EPG_FILTERED_DATA.size() > 0) {
            AppConstants.EPG_FILTERED_DATA.clear();
        }
        for (ChannelItem channelEPGData : AppConstants.EPGDATA) {
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if ((StringUtils.containsIgnoreCase(channelEPGData.m_sTvName, search) || search.isEmpty()))
                    AppConstants.EPG_FILTERED_DATA.add(channelEPGData);
            } else {
                if ((channelEPGData.m_arrItemTopic.size() > 1) && (StringUtils.containsIgnoreCase(channelEPGData.m_sTvName, search) || search.isEmpty()))
                    AppConstants.EPG_FILTERED_DATA.add(channelEPGData);
            }
        }
        // buildLive trims and pads the new list and resets EARLIEST_DATE, so the guide range is
        // set only after it.
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }


    public void filterChannel(final int index) {
        // index has to be a valid position in CHANNEL_CATEGORY_LIST.
        if(epgView == null) return;
        // Empties the search box so the category result is what stays shown; the filtered list is
        // cleared and rebuilt below either way.
        edtSearch.setText("");
        CategoryItem item = AppConstants.CHANNEL_CATEGORY_LIST.get(index);
        String strCategoryID = item.category_id;
        // The pseudo categories added in getLiveCategory use ID "-1" for favorites and "0" for all
        // channels. Mapping them to their display strings lets the loop tell the three cases
        // apart.
        if(strCategoryID.equalsIgnoreCase("-1")) {
            strCategoryID = getString(R.string.favorite_category);
        } else if(strCategoryID.equalsIgnoreCase("0")) strCategoryID = getString(R.string.all_channels);
        epgView.clearSelection();
        if(AppConstants.EPG_FILTERED_DATA != null && AppConstants.EPG_FILTERED_DATA.size() > 0) {
            AppConstants.EPG_FILTERED_DATA.clear();
        }
        for (ChannelItem channelEPGData : AppConstants.EPGDATA) {
            // Favorites match by channel number, real categories by ID ignoring case, and the
            // all-channels case takes every channel. With "is_all_channels" off, more than one
            // topic is again required.
            if (strCategoryID.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelEPGData.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelEPGData);
                    } else {
                        if (channelEPGData.m_arrItemTopic.size() > 1)
                            AppConstants.EPG_FILTERED_DATA.add(channelEPGData);
                    }
                }
            } else if ((channelEPGData.m_sCategory_ID != null && channelEPGData.m_sCategory_ID.equalsIgnoreCase(strCategoryID)) || (strCategoryID.equals(getString(R.string.all_channels)))) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    AppConstants.EPG_FILTERED_DATA.add(channelEPGData);
                } else {
                    if (channelEPGData.m_arrItemTopic.size() > 1)
                        AppConstants.EPG_FILTERED_DATA.add(channelEPGData);
                }
            }
        }
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * 24-hour mode shows 14:05 as "14:05", while the other pattern gives 2:05 followed by the
     * default locale's PM marker. The formatter is rebuilt on every tick.
     */
    private void setTimeInfo() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat formatter;
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)))) {
            formatter = new SimpleDateFormat ("HH:mm");
            String dateString = formatter.format(currentTime.getTime());
            tvCurrentTime.setText(dateString);
        } else {
            formatter = new SimpleDateFormat ("h:mm a");
            String dateString = formatter.format(currentTime.getTime());
            tvCurrentTime.setText(dateString);
        }
    }

    /**
     * Updates the clock and re-posts itself every UPDATE_TIME_DELAY until removed in
     * onBackPressed or onDestroy.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    public void showGuide() {
        // A pending strip auto-hide is cancelled because the strip is hidden here anyway.
        detailHandler.removeCallbacks(detailRunnable);
        if(llContent != null) {
            llContent.setVisibility(View.VISIBLE);
            llCategories.setVisibility(View.VISIBLE);
            llDetailsBottom.setVisibility(View.GONE);
        }
        if(mVideoSurfaceFrame != null) {
            // Non-clickable while the guide is open, so the tap-to-open listener stays idle until
            // hideGuide.
            mVideoSurfaceFrame.setClickable(false);
        }
        // Focus moves into the guide so the remote navigates its rows straight away.
        epgView.requestFocus();
    }

    public void hideGuide() {
        if(llContent != null) {
            llContent.setVisibility(View.GONE);
            llCategories.setVisibility(View.GONE);
        }
        if(mVideoSurfaceFrame != null) {
            // Focus goes back to the video frame, whose key listener handles the remote while
            // watching.
            mVideoSurfaceFrame.setClickable(true);
            mVideoSurfaceFrame.requestFocus();
        }
    }


    /**
     * First step of the load chain: fetches categories with the stored credentials and server URL,
     * then calls getAllEpgData on success. Missing fields default to "" for ID and name and -1 for
     * parent, and categories listed in LIVE_PARENTAL_CONTROL are flagged locked.
     */
    private void getLiveCategory() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String strBaseUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);

        // Cleared before the request, so a failed request leaves the list empty and the next
        // onCreate loads again.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        XtreamAPI.getLiveCategory(username, password, strBaseUrl,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        JSONArray response = null;

                        try {
                            response = new JSONArray(result);

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject curObj = response.getJSONObject(i);
                                CategoryItem categoryItem = new CategoryItem();

                                // The has() checks keep a missing field from throwing and leave
                                // the defaults instead.
                                categoryItem.category_id = (curObj.has("category_id")) ? curObj.getString("category_id") : "";
                                categoryItem.category_name = (curObj.has("category_name")) ? curObj.getString("category_name") : "";
                                categoryItem.parent_id = (curObj.has("parent_id")) ? curObj.getInt("parent_id") : -1;

                                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(categoryItem.category_id)) {
                                    categoryItem.locked = true;
                                }
                                AppConstants.CHANNEL_CATEGORY_LIST.add(categoryItem);
                            }

                            CategoryItem favoriteItem = new CategoryItem();
                            favoriteItem.category_id = "-1";
                            favoriteItem.category_name = getString(R.string.favorite_category);
                            favoriteItem.parent_id = -1;

                            // Both pseudo entries go to index 0, favorites first and all-channels
                            // second, so the final order is All (0), Favorites (1), then the
                            // server's categories. selectChannelByNumber and goToChannel rely on
                            // real categories never sitting at index 0.
                            AppConstants.CHANNEL_CATEGORY_LIST.add(0, favoriteItem);

                            CategoryItem allItem = new CategoryItem();
                            allItem.category_id = "0";
                            allItem.category_name = getString(R.string.all_channels);
                            allItem.parent_id = -1;

                            AppConstants.CHANNEL_CATEGORY_LIST.add(0, allItem);

                            llLoadingLayout.setVisibility(View.GONE);

                            getAllEpgData();

                        } catch (JSONException e) {
                            // A parse error here, like a server error below, ends the chain: the
                            // loading overlay closes and no guide or stream list is requested.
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

    private void getAllEpgData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String strBaseUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);

        // The guide map is cleared before the request. If the request fails, the channels are
        // still requested and have no programme data.
        AppConstants.EPG_MAP.clear();

        // Second step: downloads the guide XML. Parsing runs on a new thread so a large guide does
        // not block the UI, and the chain returns to the UI thread to request the streams.
        XtreamAPI.getAllEpgData(username, password, strBaseUrl,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(final String result) {
                        new Thread(() -> {
                            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                            try {
                                // keep the guide parser from loading external entities and DTDs
                                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                            } catch (ParserConfigurationException ignored) {
                                // the platform parser does not support these features
                            }
                            DocumentBuilder builder;
                            try {
                                builder = documentBuilderFactory.newDocumentBuilder();
                                Document document = builder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                                document.getDocumentElement().normalize();
                                // Only channel elements with child nodes enter EPG_MAP, keyed by
                                // their id attribute.
                                NodeList nList = document.getElementsByTagName("channel");
                                for (int i = 0; i < nList.getLength(); i++) {
                                    Node node = nList.item(i);
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element element = (Element) node;
                                        ChannelItem channelItem = new ChannelItem();
                                        channelItem.m_sEPGChannelID = element.getAttribute("id");
                                        if (element.hasChildNodes()) {
                                            NodeList channelNames = element.getElementsByTagName("display-name");
                                            if(channelNames != null && channelNames.getLength() > 0) {
                                                // getElementsByTagName searches all descendants;
                                                // only the first display-name and the first icon's
                                                // src are used.
                                                channelItem.m_sTvName = channelNames.item(0).getTextContent();
                                            }
                                            NodeList channelIcons = element.getElementsByTagName("icon");
                                            if (channelIcons != null && channelIcons.getLength() > 0) {
                                                Element eNode = (Element) element.getElementsByTagName("icon").item(0);
                                                channelItem.m_sStreamIcon = eNode.getAttribute("src");
                                            }
                                            // Channels without child elements are not mapped, so
                                            // programmes pointing at them are dropped below.
                                            AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                        }
                                    }
                                }

                                nList = document.getElementsByTagName("programme");
                                // Guide times are first passed through
                                // DateUtil.UTCStringToLocalString and then parsed with the pattern
                                // "yyyyMMddHHmmss Z": fourteen digits, a space and a zone offset.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                for (int i = 0; i < nList.getLength(); i++) {
                                    Node node = nList.item(i);
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element element = (Element) node;
                                        ItemTopic topicItem = new ItemTopic();
                                        topicItem.m_sChannelID = element.getAttribute("channel");
                                        topicItem.m_sTitle = Utils.getChildText(element, "title");
                                        topicItem.m_sDescription = Utils.getChildText(element, "desc");
                                        // A programme whose dates fail to parse is skipped.
                                        try {
                                            topicItem.m_dateTopicStart = formatter.parse(DateUtil.UTCStringToLocalString(element.getAttribute("start")));
                                            topicItem.m_dateTopicEnd = formatter.parse(DateUtil.UTCStringToLocalString(element.getAttribute("stop")));
                                            // Every parsed programme widens the global
                                            // EARLIEST_DATE to LATEST_DATE range that
                                            // getChannelData later pads each channel to.
                                            if (AppConstants.EARLIEST_DATE.after(topicItem.m_dateTopicStart))
                                                AppConstants.EARLIEST_DATE.setTime(topicItem.m_dateTopicStart.getTime());
                                            if (AppConstants.LATEST_DATE.before(topicItem.m_dateTopicEnd))
                                                AppConstants.LATEST_DATE.setTime(topicItem.m_dateTopicEnd.getTime());

                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        ChannelItem item = AppConstants.EPG_MAP.get(topicItem.m_sChannelID);
                                        // A programme is kept only when its channel was mapped
                                        // above, it ends strictly after it starts (a 20:00 to
                                        // 20:00 entry is dropped) and the channel's topic list
                                        // reports no duplicated time range for it.
                                        if (item != null && !topicItem.m_dateTopicEnd.equals(topicItem.m_dateTopicStart) && topicItem.m_dateTopicEnd.after(topicItem.m_dateTopicStart) && !item.m_arrItemTopic.duplicatedTimeRange(topicItem)) {
                                            item.m_arrItemTopic.add(topicItem);
                                        }
                                    }
                                }

                                runOnUiThread(() -> {
                                    // Both outcomes continue the chain on the UI thread, because
                                    // getChannelData touches views.
                                    llLoadingLayout.setVisibility(View.GONE);
                                    getChannelData();
                                });
                            } catch (Exception e) {
                                // A guide that fails to parse hides the loading overlay; the
                                // stream list is still requested, with what guide was read.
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
     * Last step: requests every live stream with an empty category, merges each one with its guide
     * channel from EPG_MAP and pads each programme list with placeholders. The sorted result is
     * published to EPGDATA on the UI thread before updateEpg draws it.
     */
    private void getChannelData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String strBaseUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);

        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();

                    XtreamAPI.getLiveStreams(username, password, strBaseUrl, "",
                            new VolleyCallback() {
                                @Override
                                public void onSuccess(final String result) {
                                    // "Now" is taken once on the UI thread and used for every
                                    // channel's catch-up test.
                                    final Date currentTime = Utils.CurrentTime();
                                    new Thread(() -> {
                                        // Channels collect in a local list and reach the shared
                                        // EPGDATA only on the UI thread, so the guide is not
                                        // handed a half-built list.
                                        ArrayList<ChannelItem> channels = new ArrayList<>();
                                        JSONArray response;
                                        try {
                                            response = new JSONArray(result);

                                            for (int i = 0; i < response.length(); i++) {
                                                JSONObject curObj = response.getJSONObject(i);

                                                String strEpgChannelID = (curObj.has("epg_channel_id")) ? curObj.getString("epg_channel_id") : "";
                                                // A missing, empty or literal "null" EPG ID becomes
                                                // "".
                                                if (strEpgChannelID == null || strEpgChannelID.isEmpty() || strEpgChannelID.equalsIgnoreCase("null"))
                                                    strEpgChannelID = "";
                                                ChannelItem channelItem;
                                                // There are three cases. No guide channel gives a
                                                // fresh item. A guide channel already claimed by an
                                                // earlier stream (its m_sTvNum is set) gives a copy
                                                // made with the copy constructor. Otherwise the
                                                // guide item itself is reused with its topics, and
                                                // it becomes claimed when m_sTvNum is assigned
                                                // below, which lets several streams share one guide
                                                // channel.
                                                if (AppConstants.EPG_MAP.get(strEpgChannelID) == null) {
                                                    channelItem = new ChannelItem();
                                                } else if (AppConstants.EPG_MAP.get(strEpgChannelID) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(strEpgChannelID)).m_sTvNum != null) {
                                                    channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(strEpgChannelID)));
                                                } else {
                                                    channelItem = AppConstants.EPG_MAP.get(strEpgChannelID);
                                                }

                                                channelItem.m_sTvName = (curObj.has("name")) ? curObj.getString("name") : "";
                                                channelItem.m_sEPGChannelID = (curObj.has("epg_channel_id")) ? curObj.getString("epg_channel_id") : "";
                                                channelItem.m_sTvNum = (curObj.has("num")) ? curObj.getString("num") : "";
                                                channelItem.m_sStreamType = (curObj.has("stream_type")) ? curObj.getString("stream_type") : "";
                                                channelItem.m_sStreamID = (curObj.has("stream_id")) ? curObj.getString("stream_id") : "";
                                                channelItem.m_sStreamIcon = (curObj.has("stream_icon")) ? curObj.getString("stream_icon") : "";
                                                channelItem.m_sAdded = (curObj.has("added")) ? curObj.getString("added") : "";
                                                channelItem.m_sCategory_ID = (curObj.has("category_id")) ? curObj.getString("category_id") : "";
                                                // Streams without a category are skipped and never
                                                // reach EPGDATA.
                                                if (channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null"))
                                                    continue;

                                                channelItem.m_sCustomSID = (curObj.has("custom_sid")) ? curObj.getString("custom_sid") : "";
                                                channelItem.m_sTVArchive = (curObj.has("tv_archive")) ? curObj.getString("tv_archive") : "";
                                                channelItem.m_sDirectSource = (curObj.has("direct_source")) ? curObj.getString("direct_source") : "";
                                                channelItem.m_sTVArchiveDuration = (curObj.has("tv_archive_duration")) ? curObj.getString("tv_archive_duration") : "";
                                                channels.add(channelItem);

                                                // Each topic is stamped with its channel's number so
                                                // it can be traced back to the channel.
                                                for (ItemTopic topic : channelItem.m_arrItemTopic) {
                                                    topic.m_sChannelNumber = channelItem.m_sTvNum;
                                                }


                                                // Catch-up candidates need the archive flag "1",
                                                // more than one topic and a first topic that has
                                                // started by now. The test runs before the padding
                                                // below.
                                                if (channelItem.m_sTVArchive.equals("1") && channelItem.m_arrItemTopic.size() > 1 && (channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null && !channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(currentTime))) {
                                                    AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                                                }

                                                // A channel without guide data gets one undated
                                                // placeholder, so later code can always read topic
                                                // 0.
                                                if (channelItem.m_arrItemTopic.size() == 0) {
                                                    ItemTopic topicItem = new ItemTopic();
                                                    topicItem.m_sTitle = "Program information not available";
                                                    topicItem.m_dateTopicStart = null;
                                                    topicItem.m_dateTopicEnd = null;
                                                    topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                                    channelItem.m_arrItemTopic.add(topicItem);
                                                } else {
                                                    ArrayItemTopic topics = channelItem.m_arrItemTopic;
                                                    Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                                    // Gap filling, traced: [A 08:00-09:00, B
                                                    // 10:00-11:00] at j=1 inserts a placeholder
                                                    // 09:00-10:00 at index 1. The j++ inside add and the
                                                    // loop's own j++ then move past both the placeholder
                                                    // and B, since B was already compared.
                                                    for (int j = 1; j < topics.size(); j++) {
                                                        if (!topics.get(j - 1).m_dateTopicEnd.equals(topics.get(j).m_dateTopicStart) && topics.get(j - 1).m_dateTopicEnd.before(topics.get(j).m_dateTopicStart)) {
                                                            ItemTopic topicItem = new ItemTopic();
                                                            topicItem.m_sTitle = "Program information not available";
                                                            topicItem.m_dateTopicStart = new Date(topics.get(j - 1).m_dateTopicEnd.getTime());
                                                            topicItem.m_dateTopicEnd = new Date(topics.get(j).m_dateTopicStart.getTime());
                                                            topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                                            topics.add(j++, topicItem);
                                                        }
                                                    }

                                                    // A placeholder from the global EARLIEST_DATE to the
                                                    // first start makes every row begin at the same
                                                    // instant.
                                                    Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                                    if (topics.get(0).m_dateTopicStart != null && topics.get(0).m_dateTopicStart.after(earliestDate)) {
                                                        ItemTopic topicItem = new ItemTopic();
                                                        topicItem.m_sTitle = "Program information not available";
                                                        topicItem.m_dateTopicStart = new Date(earliestDate.getTime());
                                                        topicItem.m_dateTopicEnd = new Date(topics.get(0).m_dateTopicStart.getTime());
                                                        topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                                        topics.add(0, topicItem);
                                                    }

                                                    // Likewise, a trailing placeholder runs from the
                                                    // last end to LATEST_DATE; the guard checks the
                                                    // first topic's end before reading the last one's.
                                                    Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                                    if (topics.get(0).m_dateTopicEnd != null && topics.get(topics.size()-1).m_dateTopicEnd.before(latestDate)) {
                                                        ItemTopic topicItem = new ItemTopic();
                                                        topicItem.m_sTitle = "Program information not available";
                                                        topicItem.m_dateTopicStart = new Date(topics.get(topics.size()-1).m_dateTopicEnd.getTime());
                                                        topicItem.m_dateTopicEnd = new Date(latestDate.getTime());
                                                        topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                                        topics.add(topicItem);
                                                    }
                                                }

                                            }

                                            // Sorted by numeric channel number; see
                                            // ChannelComparator for empty and non-numeric numbers.
                                            Collections.sort(channels, new ChannelComparator());
                                            runOnUiThread(() -> {
                                                AppConstants.EPGDATA.addAll(channels);
                                                llLoadingLayout.setVisibility(View.GONE);
                                                updateEpg();
                                            });
                                        } catch (JSONException e) {
                                            runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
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
     * Recomputes the channel count shown per drawer entry. The map counts channels per real
     * category ID, "0" gets the total and "-1" the favorites present in EPGDATA; with
     * "is_all_channels" off, every count includes only channels with more than one topic.
     * Categories without channels keep their previous count.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> channelCountMap = new HashMap<>();

        for (ChannelItem channelEPGData : AppConstants.EPGDATA) {
            if (channelCountMap.get(channelEPGData.m_sCategory_ID) == null)
                channelCountMap.put(channelEPGData.m_sCategory_ID, 0);
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true))))
                channelCountMap.put(channelEPGData.m_sCategory_ID, channelCountMap.get(channelEPGData.m_sCategory_ID) + 1);
            else {
                if (channelEPGData.m_arrItemTopic.size() > 1)
                    channelCountMap.put(channelEPGData.m_sCategory_ID, channelCountMap.get(channelEPGData.m_sCategory_ID) + 1);
            }
        }

        for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (categoryItem.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true))))
                    categoryItem.channelCount = AppConstants.EPGDATA.size();
                else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem item : AppConstants.EPGDATA) {
                        if (item.m_arrItemTopic.size() > 1)
                            categoryItem.channelCount++;
                    }
                }
            } else if (categoryItem.category_id.equalsIgnoreCase("-1")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    categoryItem.channelCount = 0;
                    for (ChannelItem item : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(item.m_sTvNum))
                            categoryItem.channelCount++;
                    }
                } else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem item : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(item.m_sTvNum) && item.m_arrItemTopic.size() > 1)
                            categoryItem.channelCount++;
                    }
                }
            } else if (channelCountMap.get(categoryItem.category_id) != null) {
                categoryItem.channelCount = channelCountMap.get(categoryItem.category_id);
            }
        }
    }

    /**
     * Redraws the whole guide from EPGDATA. It refills the filtered list, trims it with buildLive,
     * recounts categories, hands the list to the guide view and shows the video frame.
     */
    private void updateEpg() {
        liveMenuAdapter.notifyDataSetChanged();
        if (AppConstants.EPG_FILTERED_DATA != null && AppConstants.EPG_FILTERED_DATA.size() > 0) {
            AppConstants.EPG_FILTERED_DATA.clear();
        }
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        } else {
            for (ChannelItem channelItem : AppConstants.EPGDATA) {
                if (channelItem.m_arrItemTopic.size() > 1)
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
            }
        }
        buildLive();
        calculateCountForCategory();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        // Only updateEpg calls setEPGData; the filter and search methods later refill this same
        // list object and then call only recalculateAndRedraw.
        epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);
        mVideoSurfaceFrame.setVisibility(View.VISIBLE);
        llCategories.requestFocus();
        // A non-empty "reminder_channel_number" extra makes goToChannel select that channel and
        // tune it 2000 ms later.
        if(getIntent().getStringExtra("reminder_channel_number") != null && (!getIntent().getStringExtra("reminder_channel_number").isEmpty())) {
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
        }
    }

    /**
     * Trims each filtered channel to a window starting 30 minutes before now. Topics before the
     * current one are dropped, and the first remaining topic is either clamped to the window start
     * or preceded by a placeholder reaching back to it. The work is done on copies of the
     * channels, which then replace the contents of EPG_FILTERED_DATA.
     */
    private void buildLive() {
        if (AppConstants.EPG_FILTERED_DATA.size() <= 0)
            return;     // can't build EPG_FILTERED_DATA if source data is empty

        // start the guide timeline 30 minutes before now
        Date earliestDate = new Date(System.currentTimeMillis() - (30 * 60 * 1000));

        // delete previous history events and build new virtual timeline that will be used in EPG
        ArrayChannelItem tmpChannels = new ArrayChannelItem();
        for (ChannelItem build_itm : AppConstants.EPG_FILTERED_DATA) {
            ChannelItem clonedBuildItem = new ChannelItem(build_itm);
            int currentTopicIndex = clonedBuildItem.getCurrentTopicIndex();
            clonedBuildItem.m_arrItemTopic.clear();
            // If the current topic is the last one, every topic is kept.
            if (currentTopicIndex < build_itm.m_arrItemTopic.size() - 1) {
                for (int i = currentTopicIndex; i < build_itm.m_arrItemTopic.size(); i++) {
                    clonedBuildItem.m_arrItemTopic.add(new ItemTopic(build_itm.m_arrItemTopic.get(i)));
                }
            } else {
                for (int i = 0; i < build_itm.m_arrItemTopic.size(); i++) {
                    clonedBuildItem.m_arrItemTopic.add(new ItemTopic(build_itm.m_arrItemTopic.get(i)));
                }
            }
            tmpChannels.add(clonedBuildItem);
        }

        AppConstants.EPG_FILTERED_DATA.clear();
        // Resets the shared EARLIEST_DATE to the window start, which callers then pass to
        // setBackForwardMills as the guide's left edge. Example: at 20:10 the window starts at
        // 19:40, so a first topic from 19:00 is clamped to start at 19:40, and one from 20:00 gets
        // a 19:40-20:00 placeholder in front of it.
        AppConstants.EARLIEST_DATE.setTime(earliestDate.getTime());
        for (ChannelItem single_channel : tmpChannels) {
            ArrayItemTopic topicItems = single_channel.m_arrItemTopic;
            if (topicItems.get(0).m_dateTopicStart != null && topicItems.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                ItemTopic topicItem = new ItemTopic();
                topicItem.m_sTitle = "Program information not available";
                topicItem.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                topicItem.m_dateTopicEnd = new Date(topicItems.get(0).m_dateTopicStart.getTime());
                topicItem.m_sChannelNumber = single_channel.m_sTvNum;
                topicItems.add(0, topicItem);
            } else if(topicItems.get(0).m_dateTopicStart != null && topicItems.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE)) {
                topicItems.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
            }
        }
        AppConstants.EPG_FILTERED_DATA.addAll(tmpChannels);
    }

    /**
     * Handles the remote keys that pick a channel without tuning it yet. Each key updates the
     * selection, the strip and the on-screen number, then re-arms selectChannelRunnable to commit
     * after 2000 ms.
     */
    private void selectChannelByNumber(int keyCode) {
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
                // keyCode - KEYCODE_0 turns the key into its digit, e.g. KEYCODE_7 gives 7, so
                // typing 1 and then 2 builds "12".
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                if (selectedChannelNumber.isEmpty()) return;
                int categoryPosition = 0;
                // Finds the first channel whose number matches exactly and whose category is in
                // the drawer list. The outer loop stops once the category index is non-zero, which
                // holds for every real category because index 0 is the all-channels entry; a match
                // whose category is not listed lets the search go on.
                for (ChannelItem item : AppConstants.EPGDATA) {
                    if (item.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            CategoryItem menuItem = AppConstants.CHANNEL_CATEGORY_LIST.get(i);
                            if (menuItem.category_id.equalsIgnoreCase(item.m_sCategory_ID)) {
                                selectedChannelItem = item;
                                categoryPosition = i;
                                break;
                            }
                        }
                        if (categoryPosition != 0)
                            break;
                    }
                }
                if (selectedChannelItem != null) {
                    // Switches the drawer and the guide to the channel's category, then moves the
                    // guide cursor to its row.
                    liveMenuAdapter.setActiveMenuIndex(categoryPosition);
                    liveMenuAdapter.notifyDataSetChanged();
                    filterChannel(categoryPosition);
                    int channelPosition = 0;
                    for (ChannelItem epgDatum : AppConstants.EPG_FILTERED_DATA) {
                        if (epgDatum.m_sTvNum.equals(selectedChannelNumber)) {
                            if(epgView != null) {
                                epgView.setCurrentChannel(channelPosition);
                            }
                            break;
                        }
                        channelPosition++;
                    }

                    // Shown whether or not the guide is open; after the commit, the strip's hide
                    // is scheduled when the guide is hidden.
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(selectedChannelItem);

                } else {
                    llDetailsBottom.setVisibility(View.GONE);
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Deleting cancels the pending commit first; when the number becomes empty it is
                // not re-posted, so nothing is tuned. Otherwise the shortened number is looked up
                // the same way as a typed one.
                if (selectedChannelNumber.isEmpty())
                    return;
                if (selectedChannelNumber.length() == 1)
                    selectedChannelNumber = "";
                else
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                if (selectedChannelNumber.isEmpty())
                    return;

                selectedChannelItem = null;
                int categoryPosition1 = 0;
                for (ChannelItem item : AppConstants.EPGDATA) {
                    if (item.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            CategoryItem menuItem = AppConstants.CHANNEL_CATEGORY_LIST.get(i);
                            if (menuItem.category_id.equalsIgnoreCase(item.m_sCategory_ID)) {
                                selectedChannelItem = item;
                                categoryPosition1 = i;
                                break;
                            }
                        }
                        if (categoryPosition1 != 0)
                            break;
                    }
                }
                if (selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(categoryPosition1);
                    liveMenuAdapter.notifyDataSetChanged();
                    filterChannel(categoryPosition1);
                    int channelPosition = 0;
                    for (ChannelItem epgDatum : AppConstants.EPG_FILTERED_DATA) {
                        if (epgDatum.m_sTvNum.equals(selectedChannelNumber)) {
                            if(epgView != null) {
                                epgView.setCurrentChannel(channelPosition);
                            }
                            break;
                        }
                        channelPosition++;
                    }

                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(selectedChannelItem);
                } else {
                    llDetailsBottom.setVisibility(View.GONE);
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Up stops at the first row and down at the last; at either end the key does
                // nothing and no commit is armed.
                if(epgView.getSelectedChannelIndex() > 0) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() - 1);

                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()));
                    // The number label and selectedChannelItem follow the highlighted row, so the
                    // commit step tunes whichever row is highlighted when the 2000 ms run out.
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if(epgView.getSelectedChannelIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() + 1);

                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()));
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
        }
    }

    public void setFocusOnCategory() {
        if(llCategories != null)
            llCategories.requestFocus();
    }

    /**
     * Starts or restarts playback of streamUrl with the player that "is_exo_player" selects. An
     * existing ExoPlayer is reused, IjkVideoView is given the path again, and LibVLC is torn down
     * and rebuilt on each call.
     */
    private void initializePlayer() {
        Log.e("Stream URL : ",streamUrl);
        if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1) {
            playerView.setVisibility(View.VISIBLE);

            if (player == null) {
                trackSelector = new DefaultTrackSelector();
                DefaultTrackSelector.Parameters trackSelectorParameters = trackSelector.getParameters().buildUpon()
                        .setForceLowestBitrate(true)
                        .build();
                trackSelector.setParameters(trackSelectorParameters);

                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(60000, 90000, 2500, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                        .createDefaultLoadControl();

                player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);
                // Attached once when the player is created; it drives the overlay, the reconnects
                // and the track language lists.
                player.addListener(new PlayerEventListener());

                playerView.setPlayer(player);
                playerView.hideController();
                playerView.setControllerShowTimeoutMs(1000);
                // shouldAutoPlay starts true, and after a release it carries the play flag
                // releasePlayer saved.
                player.setPlayWhenReady(shouldAutoPlay);

                SubtitleView subtitleView = playerView.getSubtitleView();
                if(subtitleView != null) {
                    // Subtitle size comes from "preferred_font_size" in sp, default 12, drawn as
                    // white text on a transparent background with no edge.
                    int fontSize = Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "preferred_font_size", String.valueOf(12)));
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE,
                            Color.TRANSPARENT, Color.TRANSPARENT,
                            CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }
            if (streamUrl != null && !streamUrl.isEmpty()) {
                BaseMediaSource mediaSource;
                // A URL ending in ".m3u8" is played as HLS and anything else through the extractor
                // source; both go through Utils.makeAvaiableUrl first.
                if (streamUrl.endsWith(".m3u8")) {
                    mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                } else {
                    mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                }
                // Seeks only with a saved window; channel switches and reconnects set
                // C.INDEX_UNSET and start at the stream's default position.
                boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
                if (haveStartPosition) {
                    player.seekTo(currentWindow, playbackPosition);
                }
                // Emptied so onTracksChanged, which only fills them while the audio list is empty,
                // refills both for this stream.
                audioTrackList.clear();
                subTitleTrackList.clear();
                // prepare with resetPosition and resetState false keeps the seek made just above.
                player.prepare(mediaSource, false, false);
            }
        } else if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0) {
            mVideoView.setVisibility(View.VISIBLE);
            // An error closes the loading overlay and schedules a full restart through
            // reconnectRunnable 5000 ms later; returning true marks the error as handled.
            mVideoView.setOnErrorListener((iMediaPlayer, i, i1) -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                return true;
            });

            mVideoView.setOnPreparedListener(iMediaPlayer -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            });
            IjkMediaPlayer.loadLibrariesOnce(null);

            if(streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();
                tvLoading.setVisibility(View.GONE);
                // The overlay stays up from start until the prepared listener closes it.
                llLoadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            ArrayList<String> options = new ArrayList<>();
            // The sp font size is converted to px for the freetype option, e.g. 12 sp at a density
            // of 2 gives 24.
            int fontSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "preferred_font_size", String.valueOf(12))), getResources().getDisplayMetrics());

            options.add("--vout=android-display");
            options.add("-vvv");
            options.add("--http-reconnect");
            options.add(String.format("--freetype-fontsize=%d", fontSize));

            // A previous LibVLC player is released first, and then a new LibVLC instance and
            // player are made for this start.
            if (mMediaPlayer != null) {
                releasePlayer();
            }
            mLibVLC = new LibVLC(this, options);
            mMediaPlayer = new MediaPlayer(mLibVLC);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            // The vout draws into mVideoSurface, and attachViews passes this activity as the
            // new-video-layout listener, so onNewVideoLayout fires for this player.
            vout.setVideoView(mVideoSurface);
            vout.attachViews(this);

            mMediaPlayer.getVLCVout().addCallback(this);

            // Callback from libVLC
            mMediaPlayer.setEventListener(this);

            Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            media.addOption(":fill-screen");
            mMediaPlayer.setMedia(media);
            // The local Media reference is released right after setMedia, leaving the player as
            // its holder.
            media.release();

            // The listener reruns the layout fit whenever flRoot's bounds change; releasePlayer
            // removes it and nulls the field.
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                };
            }
            flRoot.addOnLayoutChangeListener(mOnLayoutChangeListener);
            int screenWidth = flRoot.getWidth();
            int screenHeight = flRoot.getHeight();

            // The initial aspect ratio is the root's size, e.g. "1920:1080"; before the first
            // layout it reads "0:0", and updateVideoSurfaces sets it again once sizes are known.
            mMediaPlayer.setAspectRatio(screenWidth + ":" + screenHeight);
            mMediaPlayer.play();
        }
    }

    /**
     * Stops and frees the active player. For ExoPlayer the resume point and the autoplay flag are
     * saved first, so the next initializePlayer can resume.
     */
    private void releasePlayer() {
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                updateStartPosition();
                // Keeps the play or pause intent for the next player created.
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                player = null;
                trackSelector = null;
            }
        } else if(Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "2")) == 0) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            // In this mode updateStartPosition does nothing, since no ExoPlayer exists.
            updateStartPosition();
            if (mOnLayoutChangeListener != null) {
                flRoot.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }
            mHandler.removeCallbacks(mRunnable);
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                // The views are detached and the vout callback removed before both LibVLC objects
                // are released.
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.release();
                mLibVLC.release();
                mMediaPlayer = null;
            }
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * Fits the LibVLC picture into the display: it swaps width and height for rotated tracks,
     * applies the sample aspect ratio, then picks a scale that fits the whole frame. Example:
     * 720x576 with SAR 16:15 becomes 768x576, aspect 1.33. On 1920x1080 (1.78) the width scale 2.5
     * would make it 1440 tall, so the height scale 1080/576 = 1.875 is used.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        if (vtrack == null)
            return;
        final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
        int videoW = vtrack.width;
        int videoH = vtrack.height;

        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        // Integer arithmetic truncates here: 720*16/15 gives exactly 768, but other ratios round
        // down.
        if (vtrack.sarNum != vtrack.sarDen)
            videoW = videoW * vtrack.sarNum / vtrack.sarDen;

        float ar = videoW / (float) videoH;
        float dar = displayW / (float) displayH;

        // fit the whole video inside the display
        float scale;
        if (dar >= ar) {
            scale = displayW / (float) videoW; /* horizontal */
            if (scale * videoH > displayH)
                scale = displayH / (float) videoH;
        } else {
            scale = displayH / (float) videoH; /* vertical */
            if (scale * videoW > displayW)
                scale = displayW / (float) videoW;
        }
        // The scale is only set when both track dimensions are non-zero, while the aspect ratio is
        // always set to the display's.
        if (videoW != 0 && videoH != 0) {
            mMediaPlayer.setScale(scale);
        }
        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);
    }

    /**
     * Tells LibVLC the output window size, makes both the surface and the root fill their parents,
     * then refits the picture.
     */
    private void updateVideoSurfaces() {
        int sw = flRoot.getWidth();
        int sh = flRoot.getHeight();

        // sanity check
        if (sw * sh == 0) {
            // Returns before layout, when either side is 0.
            return;
        }

        // setWindowSize passes flRoot's pixel size to the video output as its drawing area.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoSurface.setLayoutParams(lp);

        lp = flRoot.getLayoutParams();
        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        flRoot.setLayoutParams(lp);

        changeMediaPlayerLayout(sw, sh);
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Called by LibVLC when the video layout changes, so the fit is recomputed for the new
        // track.
        updateVideoSurfaces();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {

        // Maps LibVLC events to the loading overlay. Time or position changes close it, buffering
        // opens it, and an error closes it and shows a toast; in all of these, tvLoading and
        // llLoadingLayout take opposite visibility.
        switch (event.type) {
            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;
            case MediaPlayer.Event.PositionChanged:
                onPositionChanged();
                break;
            case MediaPlayer.Event.Buffering:
                onBuffering();
                break;
            case MediaPlayer.Event.EncounteredError:
                onEncounteredError();
                break;
            default:
                break;
        }

    }

    private void onBuffering() {

        tvLoading.setVisibility(View.GONE);
        llLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void onEncounteredError() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
        Toast.makeText(LiveSimpleActivity.this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    private void onPositionChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    private void onTimeChanged(){
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Orders topics by start time, ascending. Both starts have to be non-null, which holds for the
     * dated guide topics sorted in getChannelData.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic lhs, ItemTopic rhs) {
            return Long.compare(lhs.m_dateTopicStart.getTime(), rhs.m_dateTopicStart.getTime());
        }
    }

    /**
     * Orders channels by number read as an integer, so "9" comes before "10". Empty numbers sort
     * first, and non-numeric text throws NumberFormatException.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem lhs, ChannelItem rhs) {
            if (lhs.m_sTvNum.isEmpty()) {
                return rhs.m_sTvNum.isEmpty() ? 0 : -1;
            } else if (rhs.m_sTvNum.isEmpty()) {
                return 1;
            } else
                return Integer.compare(Integer.parseInt(lhs.m_sTvNum), Integer.parseInt(rhs.m_sTvNum));
        }
    }

    /**
     * Jumps to a complete channel number at once, as for the reminder extra in updateEpg. It uses
     * the same lookup as typed digits, and the commit runs 2000 ms later.
     */
    public void goToChannel(String strChannelNumber) {
        selectedChannelItem = null;
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        selectedChannelNumber = strChannelNumber;
        if (selectedChannelNumber.isEmpty()) return;
        int categoryPosition = 0;
        for (ChannelItem item : AppConstants.EPGDATA) {
            if (item.m_sTvNum.equals(selectedChannelNumber)) {
                for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                    CategoryItem menuItem = AppConstants.CHANNEL_CATEGORY_LIST.get(i);
                    if (menuItem.category_id.equalsIgnoreCase(item.m_sCategory_ID)) {
                        selectedChannelItem = item;
                        categoryPosition = i;
                        break;
                    }
                }
                if (categoryPosition != 0)
                    break;
            }
        }
        if (selectedChannelItem != null) {
            liveMenuAdapter.setActiveMenuIndex(categoryPosition);
            liveMenuAdapter.notifyDataSetChanged();
            filterChannel(categoryPosition);
            int channelPosition = 0;
            for (ChannelItem epgDatum : AppConstants.EPG_FILTERED_DATA) {
                if (epgDatum.m_sTvNum.equals(selectedChannelNumber)) {
                    if(epgView != null) {
                        epgView.setCurrentChannel(channelPosition);
                    }
                    break;
                }
                channelPosition++;
            }
            showSelectedTopicInfo(selectedChannelItem);
            // Within the guide the cursor move is enough; outside it, the strip shows the channel
            // until the commit step schedules its hide.
            if (llContent.getVisibility() != View.VISIBLE) {
                llDetailsBottom.setVisibility(View.VISIBLE);
            }

        } else {
            llDetailsBottom.setVisibility(View.GONE);
        }

        tvSelectedChannelNumber.setText(selectedChannelNumber);
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
    }

    /**
     * Builds the media and network dialog for the active player. Each player fills the player
     * name, resolution, length and per-track sections its own way, and network details follow in
     * all three modes.
     */
    public void showMediaInfo() {
        TableLayoutBinder builder = new TableLayoutBinder(this);
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            if(player.getVideoFormat() != null) {
                builder.appendRow2(R.string.mi_resolution, player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            }
            // ExoPlayer always shows a fixed "--:--" length.
            builder.appendRow2(R.string.mi_length, "--:--");
            TrackGroupArray trackGroups = player.getCurrentTrackGroups();
            for (int i = 0; i < trackGroups.length; i++) {
                // Each track group is described by its first format only, and only groups whose
                // sample MIME type starts with "audio" or "video" are listed.
                if(trackGroups.get(i) != null && trackGroups.get(i).length > 0 && trackGroups.get(i).getFormat(0).sampleMimeType != null && Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    builder.appendRow2(R.string.mi_type, trackGroups.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroups.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroups.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroups.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroups.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroups.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackGroups.get(i).getFormat(0).bitrate + "kb/s");
                }
                if(trackGroups.get(i) != null && trackGroups.get(i).length > 0 && trackGroups.get(i).getFormat(0).sampleMimeType != null && Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("video")) {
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
        } else {
            if(Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                builder.appendSection(R.string.mi_player);
                builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());
                builder.appendSection(R.string.mi_media);
                builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
                builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());
                ITrackInfo[] tracks = mVideoView.getTrackInfo();
                int index = -1;
                if (tracks != null) {
                    for (ITrackInfo info : tracks) {
                        index++;
                        int type = info.getTrackType();

                        // Section labels come from the track's position, not its type: index 1 is
                        // labelled video, 2 audio, 4 subtitle, and every other index gets a plain
                        // heading.
                        if (index == 1) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                        } else if (index == 2) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                        } else if (index == 4) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                        } else {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index));
                        }

                        builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(type));
                        builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(info.getLanguage()));

                        IMediaFormat format = info.getFormat();
                        // Tracks without a format keep only their type and language rows.
                        if (format == null) {
                            continue;
                        } else if (format instanceof IjkMediaFormat) {
                            switch (type) {
                                case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                                    builder.appendRow2(R.string.mi_codec, format.getString("ijk-codec-long-name-ui"));
                                    builder.appendRow2(R.string.mi_profile_level, format.getString("ijk-profile-level-ui"));
                                    builder.appendRow2(R.string.mi_pixel_format, format.getString("ijk-pixel-format-ui"));
                                    builder.appendRow2(R.string.mi_resolution, format.getString("ijk-resolution-ui"));
                                    builder.appendRow2(R.string.mi_frame_rate, format.getString("ijk-frame-rate-ui"));
                                    builder.appendRow2(R.string.mi_bit_rate, format.getString("ijk-bit-rate-ui"));
                                    break;
                                case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                                    builder.appendRow2(R.string.mi_codec, format.getString("ijk-codec-long-name-ui"));
                                    builder.appendRow2(R.string.mi_profile_level, format.getString("ijk-profile-level-ui"));
                                    builder.appendRow2(R.string.mi_sample_rate, format.getString("ijk-sample-rate-ui"));
                                    builder.appendRow2(R.string.mi_channels, format.getString("ijk-channel-ui"));
                                    builder.appendRow2(R.string.mi_bit_rate, format.getString("ijk-bit-rate-ui"));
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
                if(mMediaPlayer.getCurrentVideoTrack() != null) {
                    builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width+" * "+mMediaPlayer.getCurrentVideoTrack().height);
                }
                builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));
                for(int i = 0; i < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); i++) {
                    // Unknown tracks are skipped; audio and video tracks are cast to their
                    // subclasses for codec details, and anything else is listed as a subtitle.
                    if(!(mMediaPlayer.getMedia().getTrack(i).type == Media.VideoTrack.Type.Unknown)) {
                        if (mMediaPlayer.getMedia().getTrack(i).type == Media.AudioTrack.Type.Audio) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                            Media.AudioTrack track = (Media.AudioTrack) mMediaPlayer.getMedia().getTrack(i);
                            if (track != null) {
                                builder.appendRow2(R.string.mi_type, (track.codec != null) ? track.codec : "");
                                builder.appendRow2(R.string.mi_language, (track.language != null) ? track.language : "");
                                builder.appendRow2(R.string.mi_codec, track.codec);
                                builder.appendRow2(R.string.mi_profile_level, "" + track.level);
                                builder.appendRow2(R.string.mi_bit_rate, "" + track.bitrate);
                            }
                        } else if (mMediaPlayer.getMedia().getTrack(i).type == Media.VideoTrack.Type.Video) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                            Media.VideoTrack track = (Media.VideoTrack) mMediaPlayer.getMedia().getTrack(i);
                            if (track != null) {
                                builder.appendRow2(R.string.mi_type, (track.codec != null) ? track.codec : "");
                                builder.appendRow2(R.string.mi_language, (track.language != null) ? track.language : "");
                                builder.appendRow2(R.string.mi_codec, track.codec);
                                builder.appendRow2(R.string.mi_profile_level, "" + track.level);
                                builder.appendRow2(R.string.mi_resolution, track.width + " * " + track.height);
                                builder.appendRow2(R.string.mi_frame_rate, "" + track.frameRateNum);
                                builder.appendRow2(R.string.mi_bit_rate, "" + track.bitrate);
                            }
                        } else {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));
                            Media.Track track = mMediaPlayer.getMedia().getTrack(i);
                            if (track != null) {
                                builder.appendRow2(R.string.mi_type, (track.codec != null) ? track.codec : "");
                                builder.appendRow2(R.string.mi_language, (track.language != null) ? track.language : "");
                            }
                        }
                    }
                }
            }
        }

        // Network Info
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which is shown as
        // disconnected.
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        Log.e("netInfo", String.valueOf(netInfo));
        builder.appendSection(R.string.network_information);
        if(netInfo == null) {
            // No active network: shown as disconnected
            builder.appendRow2(R.string.network_state, NetworkInfo.DetailedState.DISCONNECTED.toString());
        } else {
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());
            // Wi-Fi reports the IP from WifiManager; Ethernet uses getLocalIpAddress and skips the
            // row when it returns null.
            if(netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                builder.appendRow2(R.string.network_ip, Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
            } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                String ethernetIp = getLocalIpAddress();
                if(ethernetIp != null)
                    builder.appendRow2(R.string.network_ip, ethernetIp);
            }
            // Above API M, the active network's estimated downstream bandwidth in kbps is added.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                NetworkCapabilities nc = manager.getNetworkCapabilities(manager.getActiveNetwork());
                int downSpeed = nc.getLinkDownstreamBandwidthKbps();
                builder.appendRow2(R.string.network_speed, downSpeed + " kb/s");
            }
        }

        AlertDialog.Builder adBuilder = builder.buildAlertDialogBuilder();
        adBuilder.setTitle(R.string.media_network_status);
        adBuilder.setNegativeButton(R.string.close, null);
        adBuilder.show();
    }

    /**
     * Returns the first non-loopback address of the first interface that has one, IPv4 or IPv6. It
     * returns null when there is none or the enumeration throws.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) return inetAddress.getHostAddress();
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Drives the loading overlay and the reconnects for ExoPlayer, and collects the track
     * languages that the caption and audio menus offer.
     */
    protected class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Buffering opens the overlay and ready closes it. Of the remaining states, idle while
            // still set to play (as after player.stop(), which leaves playWhenReady unchanged)
            // only keeps the screen on. Ended, or idle with play off, turns screen-on off and
            // reconnects after 5000 ms, restarting the live stream.
            if(playbackState == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY){
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            } else if (playbackState != Player.STATE_ENDED && playWhenReady) {
                playerView.setKeepScreenOn(true);
            } else {
                playerView.setKeepScreenOn(false);
                runOnUiThread(() -> {
                    llLoadingLayout.setVisibility(View.GONE);
                    tvLoading.setVisibility(View.VISIBLE);
                });
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Track lists are filled on each change while no audio language is listed yet (a new
            // stream empties them). The subtitle list is refilled with "Disable" first, so it stays
            // entry 0 and is listed once.
            if(audioTrackList.size() == 0) {
                subTitleTrackList.clear();
                subTitleTrackList.add(getString(R.string.disable));
                for (int i = 0; i < trackGroups.length; i++) {
                    if(trackGroups.get(i) != null && trackGroups.get(i).length > 0 && trackGroups.get(i).getFormat(0).sampleMimeType != null ) {
                        if(Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("audio") && trackGroups.get(i).getFormat(0).language != null && !Objects.requireNonNull(trackGroups.get(i).getFormat(0).language).isEmpty()) {
                            audioTrackList.add((trackGroups.get(i).getFormat(0).language));
                        }
                        if(Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("application") && (!subTitleTrackList.contains(trackGroups.get(i).getFormat(0).language)) && trackGroups.get(i).getFormat(0).language != null && !trackGroups.get(i).getFormat(0).language.isEmpty()) {
                            subTitleTrackList.add(trackGroups.get(i).getFormat(0).language);
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The connectivity check runs off the UI thread and posts its UI updates back. When
            // offline, the player stops and its view is hidden; either way a reconnect runs after
            // 5000 ms, and initializePlayer makes the view visible again.
            new Thread(() -> {
                if(Utils.getConnectivityStatus(LiveSimpleActivity.this) == Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        Toast.makeText(LiveSimpleActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        player.stop();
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
}
