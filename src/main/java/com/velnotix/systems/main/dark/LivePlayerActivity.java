/*
 * Full-screen live TV playback with an on-screen programme guide, channel switching by guide,
 * number keys or up/down keys, and track and media-info menus. The engine is read from the
 * "is_exo_player" preference at each use: 1 selects ExoPlayer, 0 the Ijk video view, and any other
 * value (the default is "2") selects LibVLC, so most playback code branches three ways on that
 * value. Each channel change ends the same way: it builds a stream URL, keeps the player if the
 * URL matches streamUrl ignoring case, and otherwise releases it, clears the start position and
 * calls initializePlayer. Category tabs and the search box rebuild the shared
 * AppConstants.EPG_FILTERED_DATA from AppConstants.EPGDATA, buildLive trims and pads it around a
 * window starting 30 minutes ago, and the guide redraws from it. Handlers share the main thread
 * for the idle warning, the delayed commit of typed channel numbers, hiding the detail overlay and
 * reconnecting 5 seconds after an error.
 */
package com.velnotix.systems.main.dark;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.ijkmedia.TableLayoutBinder;
import com.velnotix.systems.main.BaseActivity;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.DarkEPGView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

/**
 * The activity is itself the LibVLC vout callback, layout listener and event listener, so
 * initializePlayer attaches this instance to each new LibVLC MediaPlayer and releasePlayer
 * detaches it.
 */
public class LivePlayerActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    /**
     * Root layout that takes clicks and remote keys while the guide is closed; hideGuide and
     * detailRunnable hand focus back to it so the key listener keeps receiving events.
     */
    private FrameLayout flRoot;
    /**
     * Container of the guide, search box and category tabs; its visibility decides whether back
     * closes the guide or leaves the screen, and whether up/down keys also show the detail
     * overlay.
     */
    private LinearLayout llContent;
    private ImageView ivSearch;
    private EditText edtSearch;
    private TabLayout tlCategory;
    private DarkEPGView epgView;
    /**
     * Overlay with the logo, number and current programme of the playing or pending channel;
     * initControl hides it, digits and D-pad left show it, and detailRunnable hides it again.
     */
    private LinearLayout llDetails;
    /**
     * Shows the digits typed so far; selectChannelRunnable clears it after committing.
     */
    private TextView tvSelectedChannelNumber;
    private View vDivider;
    private ProgressBar progressBar;
    private ImageView ivChannel;
    private TextView tvTopicName;
    private TextView tvTopicDescription;
    private TextView tvTopicPlayTime;
    private TextView tvChannelNumber;
    private TextView tvChannelName;
    /**
     * Shown after a live pause through D-pad right; clicking it calls initializePlayer for the
     * same streamUrl and hides the button again.
     */
    private ImageView ivPlayBtn;

    /**
     * URL of the channel being played. updateEpg sets it from the intent's streamIndex, and every
     * channel change compares the new URL with it ignoring case to decide whether playback must
     * restart.
     */
    private String streamUrl;

    /**
     * Index into AppConstants.CHANNEL_CATEGORY_LIST of the selected tab; onBackPressed returns it
     * as the "categoryIndex" extra and onLostFocus uses it to focus the matching tab.
     */
    private int currentCategoryIndex;


    /**
     * Digits typed on the remote: number keys append one, forward-delete drops the last, up/down
     * replace it with the neighbouring channel's number, and selectChannelRunnable resets it to
     * empty.
     */
    private String selectedChannelNumber = "";
    /**
     * Channel waiting to be committed by selectChannelRunnable; it is null while the typed digits
     * match no channel number, and the commit then only clears the digits.
     */
    private ChannelItem selectedChannelItem;
    /**
     * The idle warning dialog; continuePlayRunnable dismisses it when its two-minute answer time
     * runs out.
     */
    private AlertDialog dialog;
    /**
     * Runs reconnectRunnable 5 seconds after any engine reports an error; releasePlayer removes a
     * pending run so a released player is not rebuilt by it.
     */
    protected Handler reconnectHandler = new Handler();
    //for vlc player
    private FrameLayout mVideoSurfaceFrame = null;
    /**
     * Surface LibVLC renders into; it is bound only when LibVLC is the engine, and its frame's
     * size is passed to LibVLC as window size.
     */
    private SurfaceView mVideoSurface = null;

    /**
     * A new LibVLC and MediaPlayer pair is made on every initializePlayer call for the LibVLC
     * engine and both are released together in releasePlayer.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Coalesces surface updates: the layout listener removes any pending mRunnable before posting,
     * so several layout changes in one pass lead to a single updateVideoSurfaces call.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = this::updateVideoSurfaces;
    /**
     * Added to the surface frame the first time LibVLC starts; releasePlayer removes it and sets
     * it back to null so the next start adds a new one.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Ijk engine view, bound in initControl only when "is_exo_player" is 0.
     */
    private IjkVideoView mVideoView;
    /**
     * Restarts playback of the current streamUrl after an error. Setting currentWindow to
     * C.INDEX_UNSET makes initializePlayer skip the seek and prepare with reset position, so the
     * live stream starts at its default position instead of the position saved before the failure.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {

            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1;

            initializePlayer();
        }
    };


    //for exo player

    protected PlayerView playerView;
    /**
     * ExoPlayer instance; null until initializePlayer creates it and again after releasePlayer,
     * which several key handlers and menus depend on.
     */
    protected SimpleExoPlayer player;

    /**
     * Passed to setPlayWhenReady when a player is created; releasePlayer copies the old player's
     * playWhenReady into it so a paused state carries over a stop and restart.
     */
    protected boolean shouldAutoPlay;
    /**
     * Created in onCreate only for the ExoPlayer engine and cast to TransferListener so the data
     * source factory reports transfers to it.
     */
    protected BandwidthMeter bandwidthMeter;
    /**
     * Built in onCreate only for the ExoPlayer engine; initializePlayer creates every HLS or
     * extractor media source from it.
     */
    protected DataSource.Factory mediaDataSourceFactory;
    /**
     * Recreated with each new player with lowest bitrate forced; the subtitle and audio menus
     * change its preferred languages, and releasePlayer sets it to null.
     */
    protected DefaultTrackSelector trackSelector;
    protected boolean playWhenReady;

    /**
     * Category ID unlocked with the parental password. Only one category is held: unlocking
     * another locked category replaces it, and tuning to any channel outside the locked categories
     * clears it, so the password is asked again later.
     */
    private String padUnlockedCategory;



    /**
     * Bundle keys for the ExoPlayer start state; onSaveInstanceState and onCreate use them only
     * when ExoPlayer is the engine.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    /**
     * Window index initializePlayer seeks to before preparing; C.INDEX_UNSET means no seek and a
     * reset to the stream's default position.
     */
    protected int currentWindow;
    /**
     * Position within currentWindow for that seek, taken from the player by updateStartPosition;
     * set to -1 whenever the channel changes.
     */
    protected long playbackPosition;
    protected Timeline.Window window;
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";

    /**
     * Set by the first back press while playing; a second press within 2000 ms leaves the screen,
     * and a delayed post clears it after that time.
     */
    private Boolean doubleBackToExitPressedOnce = false;

    // Asks whether the user is still watching after a long time without interaction
    private Handler userInteractionHandler = new Handler();
    /**
     * Posted 4 hours (4 * 60 * 60 * 1000 = 14,400,000 ms) after the last interaction while
     * playing; it shows the warning and starts the two-minute countdown of continuePlayRunnable.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LivePlayerActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
            dialog = builder.create();
            // Dismissing the warning in any way cancels the pending stop, so answering it within
            // two minutes keeps playback running.
            dialog.setOnDismissListener(dialogInterface -> continuePlayHandler.removeCallbacks(continuePlayRunnable));
            dialog.show();
            // The positive button exists only after show(), so the styling comes after the dialog
            // is displayed.
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            btnPositive.setLayoutParams(layoutParams);
            // Two minutes, 2 * 60 * 1000 = 120,000 ms, before playback is stopped for lack of an
            // answer.
            continuePlayHandler.postDelayed(continuePlayRunnable, 2 * 60 * 1000);
        }
    };

    // Stops playback when the warning was not answered and asks whether to continue
    private Handler continuePlayHandler = new Handler();
    /**
     * The engine is stopped but not released, so the yes answer can call initializePlayer on the
     * same streamUrl; the no answer finishes the activity.
     */
    private Runnable continuePlayRunnable = () -> {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Same engine choice as everywhere else: 1 ExoPlayer, 0 the Ijk view, any other value
        // LibVLC.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1) {
            if (player != null)
                player.stop();
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0) {
            if (mVideoView != null)
                mVideoView.stopPlayback();
        } else {
            if (mMediaPlayer != null)
                mMediaPlayer.stop();
        }
        // Reuses the skin confirm layout with its texts replaced, giving a yes/no question.
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.skin_confirm_dialog, null, false);
        final Dialog dialogPopup = new Dialog(LivePlayerActivity.this, R.style.Theme_CustomDialog);
        dialogPopup.setContentView(content);
        ((TextView) dialogPopup.findViewById(R.id.tvDescription)).setText(getString(R.string.user_interaction_check_play_continue));
        ((TextView) dialogPopup.findViewById(R.id.ID_BUTTON_OK)).setText(getString(R.string.yes));
        dialogPopup.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(view -> {
            // For ExoPlayer the stopped player still exists, so this only prepares the stream
            // again; for LibVLC it builds a new player.
            initializePlayer();
            // Arms the next 4-hour check directly, because onUserInteraction re-arms it only while
            // an engine reports that it is playing.
            userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
            dialogPopup.dismiss();
        });
        ((TextView) dialogPopup.findViewById(R.id.ID_BUTTON_CANCEL)).setText(getString(R.string.no));
        dialogPopup.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(view -> {
            finish();
            dialogPopup.dismiss();
        });
        dialogPopup.show();
    };


    /**
     * Restores the ExoPlayer start state and builds its data source factory, then binds views,
     * wires input and loads the guide; updateEpg sets streamUrl, but playback starts only in
     * onStart or onResume depending on API level.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_dark);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1){
            // A fresh start uses window 0 and position 0, so the first prepare seeks to 0 in
            // window 0 rather than resetting; after recreation the saved window and position are
            // reused.
            if (savedInstanceState == null) {
                playWhenReady = true;
                currentWindow = 0;
                playbackPosition = 0;
            } else {
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            }

            // A new activity always starts playing on its own; releasePlayer may change this for
            // later restarts.
            shouldAutoPlay = true;
            bandwidthMeter = new DefaultBandwidthMeter();
            // The user agent passed to the HTTP data sources is built from the app and the given
            // name.
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            window = new Timeline.Window();

        }


        // Views must be bound before setEventListener attaches listeners and before updateEpg
        // fills the guide and tabs.
        initControl();
        setEventListener();
        updateEpg();
    }


    /**
     * Back closes the guide first. Otherwise the screen closes at once when the active engine is
     * not playing, or on a second press within 2 seconds; on leaving it returns
     * currentCategoryIndex with RESULT_OK so the caller can restore the tab.
     */
    @Override
    public void onBackPressed() {
        if (llContent.getVisibility() == View.VISIBLE) {
            hideGuide();
        } else {
            // Not playing means: for ExoPlayer, no player or a hidden player view; for the Ijk
            // view and LibVLC, a missing instance or isPlaying false.
            if (doubleBackToExitPressedOnce ||
                    (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1 && (player == null || playerView == null || playerView.getVisibility() != View.VISIBLE)) ||
                    (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0 && (mVideoView == null || !mVideoView.isPlaying())) ||
                    (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) != 1
                            && Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) != 0
                            && (mMediaPlayer == null || !mMediaPlayer.isPlaying()))) {
                doubleBackToExitPressedOnce = true;
                // Cancels the pending idle check so no warning is queued for a finishing activity.
                userInteractionHandler.removeCallbacks(userInteractionRunnable);
                Intent intent = new Intent();
                intent.putExtra("categoryIndex", currentCategoryIndex);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
                // Clears the first-press flag after 2000 ms, which is the window for the second
                // press.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);

            }
        }


    }

    /**
     * Above API 23 the player lives from onStart to onStop, so it keeps playing while the activity
     * is visible but paused, as in multi-window; at API 23 and below it lives from onResume to
     * onPause. The opposite comparisons make exactly one pair apply.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Nothing is started while streamUrl is null or empty.
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }


    /**
     * Playback start for API 23 and below; the other half of the split made in onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }


    /**
     * Releases the player only at API 23 and below, but stores the reminder list as JSON on every
     * pause so reminders changed through the context menu are kept.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)) {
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
     * Removes the pending idle, stop and channel-commit runs so none of them fires for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        continuePlayHandler.removeCallbacks(continuePlayRunnable);
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
    }

    /**
     * Saves the ExoPlayer start state for recreation. updateStartPosition first reads it from a
     * live player; if the player is already released, the values captured by releasePlayer are
     * saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1) {

            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Each touch or key restarts the 4-hour countdown, but only while the active engine plays;
     * removing first keeps at most one pending run.
     */
    @Override
    public void onUserInteraction() {
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1) {
            if (player != null && player.getPlayWhenReady())
                userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying())
                userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
        } else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
        }
        super.onUserInteraction();
    }

    /**
     * Copies position, window and play state from the ExoPlayer; with no player it returns and
     * leaves the values captured earlier untouched.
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
     * Binds the views. Only the view of the engine selected at this moment is looked up, and the
     * fields of the other engines stay null for the life of the activity.
     */
    @Override
    protected void initControl() {
        super.initControl();
        flRoot = findViewById(R.id.ID_FL_ROOT);
        // Skin index 0, also the default, gets the background drawable; other skins keep the
        // layout's background.
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "current_skin_index", String.valueOf(0))) == 0)
            flRoot.setBackgroundResource(R.drawable.background);
        llContent = findViewById(R.id.ID_LL_CONTENT);
        ivSearch = findViewById(R.id.ID_IMG_SEARCH);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        tlCategory = findViewById(R.id.ID_TAB_LAYOUT);
        epgView = findViewById(R.id.ID_LIVE_GUIDE);
        llDetails = findViewById(R.id.ID_LL_DETAILS);
        llDetails.setVisibility(View.GONE);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);
        progressBar = findViewById(R.id.ID_PROGRESS);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        vDivider = findViewById(R.id.ID_DIVIDER);

        // Picks the engine view by the same preference values used in initializePlayer and
        // releasePlayer.
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        }else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0) {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
        }else{
            mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);
            mVideoSurface = findViewById(R.id.video_surface);
        }
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    /**
     * Wires input: root clicks and keys, the play button, the search box, guide callbacks and the
     * subtitle and audio track buttons when they exist.
     */
    private void setEventListener() {
        flRoot.setOnClickListener(view -> showGuide());
        // Receives keys only while the root has focus, that is while the guide is closed;
        // returning true consumes the event and false lets the system handle it.
        flRoot.setOnKeyListener((view, keyCode, e) -> {
            switch (e.getKeyCode()) {
                // Forward-delete acts on key down, so auto-repeat while the key is held removes
                // several digits.
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (e.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(e.getKeyCode());
                        return true;
                    }
                    break;
                // Digits act on key up, so each press appends exactly one digit.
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
                    if (e.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(e.getKeyCode());
                        return true;
                    }
                    break;
                // D-pad left on key up shows the detail overlay with the subtitle and audio
                // buttons for 5 seconds, but only when neither the overlay nor the guide is
                // already shown and the engine is playing.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (e.getAction() == KeyEvent.ACTION_UP) {
                        if (llDetails != null && llDetails.getVisibility() != View.VISIBLE
                                && llContent.getVisibility() != View.VISIBLE) {
                            // LibVLC counts here only when the preference is exactly 2, and
                            // ExoPlayer counts when it is set to play.
                            if((Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 2 && mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                if (btnCloseCaption != null) {
                                    btnCloseCaption.setVisibility(View.VISIBLE);
                                    btnCloseCaption.requestFocus();
                                }
                                if (btnAudioTrack != null)
                                    btnAudioTrack.setVisibility(View.VISIBLE);
                                llDetails.setVisibility(View.VISIBLE);
                                // Any earlier hide timer is removed before posting so the overlay
                                // stays for a full 5 seconds from this press.
                                detailHandler.removeCallbacks(detailRunnable);
                                detailHandler.postDelayed(detailRunnable, 5000);
                            }
                        }

                        // Key up is consumed even when nothing is shown; key down falls through to
                        // return false.
                        return true;
                    }

                    return false;
                // D-pad right acts on key down; key up returns false. With "enable_live_pause" set
                // it stops the engine and shows the play button, otherwise it opens the media and
                // network info dialog.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (e.getAction() != KeyEvent.ACTION_UP) {
                        if (llDetails != null && llDetails.getVisibility() != View.VISIBLE
                                && llContent.getVisibility() != View.VISIBLE) {
                            if((Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 2 && mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                if(Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "enable_live_pause", String.valueOf(false)))) {
                                    if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1 && playerView != null) {
                                        // ExoPlayer is stopped only when it is set to play.
                                        if(player.getPlayWhenReady())
                                            player.stop();
                                    }else if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0){
                                        mVideoView.stopPlayback();
                                    }else{
                                        mMediaPlayer.stop();
                                    }
                                    // The play button takes focus so the next select key restarts
                                    // the stream through its click listener.
                                    ivPlayBtn.setVisibility(View.VISIBLE);
                                    ivPlayBtn.requestFocus();
                                }
                                else{
                                    showMediaInfo();
                                }
                            }

                        }
                        return true;
                    }
                    return false;
                // Up and down move the guide selection and schedule a commit of the neighbouring
                // channel, on key up only.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (e.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(e.getKeyCode());
                        return true;
                    }
                    break;
            }

            return false;
        });
        // Restarts the current streamUrl after a live pause; an existing ExoPlayer is prepared
        // again with the start position it already holds.
        ivPlayBtn.setOnClickListener(v -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
        });
        // The search box is hidden until the icon is clicked and hides itself again when it loses
        // focus.
        ivSearch.setOnClickListener(view -> {
            edtSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
        });
        // Hiding does not clear the text, so the search result stays until a tab change clears the
        // box.
        edtSearch.setOnFocusChangeListener((view, b) -> {
            if (!b)
                edtSearch.setVisibility(View.GONE);
        });
        // Filters on every text change, including the empty text set by filterChannel.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchChannel(String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Guide callbacks: tuning, favourites, the long-press menu, reset and focus leaving the
        // guide.
        epgView.setEPGClickListener(new DarkEPGView.EPGClickListener() {
            @Override
            public void onSelectedChannelByNumber(int channelNo) {
            }

            @Override
            public void onChannelClicked(int channelPosition, ChannelItem channelItem) {

                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(channelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        String url = Utils.makeStreamURL(LivePlayerActivity.this, channelItem.m_sStreamID);

                        hideGuide();
                        epgView.setPlayingChannelItem(channelItem);
                        showSelectedTopicInfo(channelItem);
                        // With no stream yet nothing needs releasing, so the player is just
                        // started.
                        if (streamUrl == null) {
                            streamUrl = url;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(url)) {
                            streamUrl = url;
                            releasePlayer();
                            // A new channel starts at its default position: C.INDEX_UNSET skips
                            // the seek and -1 replaces the old channel's position.
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                    } else {
                        // Builds the password prompt from the parental dialog layout with its
                        // confirm field hidden, so only one password is asked.
                        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View content = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialogPopup = new Dialog(LivePlayerActivity.this, R.style.Theme_CustomDialog);

                        dialogPopup.setContentView(content);

                        TextView textHeader = content.findViewById(R.id.ID_TEXT_HEADER);

                        EditText passwordEditText = content.findViewById(R.id.ID_EDIT_PASSWORD);

                        EditText confirmPasswordEditText = content.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        confirmPasswordEditText.setVisibility(View.GONE);

                        final TextView btnOk = content.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);


                        textHeader.setText(getString(R.string.confirm_password));
                        btnOk.setText(getString(R.string.confirm_password));

                        btnOk.setOnClickListener(view -> {

                            // The typed text must equal the stored "parental_password" preference;
                            // on a match the channel's category becomes the unlocked one.
                            if (passwordEditText.getText().toString().equals(Utils.getSharePreferenceValue(LivePlayerActivity.this, "parental_password", ""))) {

                                padUnlockedCategory = channelItem.m_sCategory_ID;
                                String url = Utils.makeStreamURL(LivePlayerActivity.this, channelItem.m_sStreamID);

                                hideGuide();
                                epgView.setPlayingChannelItem(channelItem);
                                showSelectedTopicInfo(channelItem);
                                if (streamUrl == null) {
                                    streamUrl = url;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(url)) {
                                    streamUrl = url;
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                }
                                // The prompt closes only on success; a wrong password shows a
                                // toast and leaves the prompt open for another try.
                                dialogPopup.dismiss();
                            } else
                                Toast.makeText(LivePlayerActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        });

                        dialogPopup.show();

                    }
                } else {
                    // Tuning outside the locked categories clears the unlocked category, so
                    // returning to it asks for the password again.
                    padUnlockedCategory = null;
                    String url = Utils.makeStreamURL(LivePlayerActivity.this, channelItem.m_sStreamID);

                    hideGuide();
                    epgView.setPlayingChannelItem(channelItem);
                    showSelectedTopicInfo(channelItem);
                    if (streamUrl == null) {
                        streamUrl = url;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(url)) {
                        streamUrl = url;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                }

            }

            @Override
            public void onEventClicked(int channelPosition, int topicPosition, ItemTopic itemTopic) {

            }

            @Override
            public void onFavoriteClicked(int position, ChannelItem channelItem) {
                // Toggles the channel number in the shared favourites list; toggling twice
                // restores the list.
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.remove(channelItem.m_sTvNum);

                } else {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.add(channelItem.m_sTvNum);
                }

                // Counts are recalculated and only tab 1's label is rewritten, so the favourites
                // category is expected at index 1 of CHANNEL_CATEGORY_LIST; keeping the label
                // equal to name plus count keeps onTabSelected able to match it.
                calculateCountForCategory();
                Objects.requireNonNull(tlCategory.getTabAt(1)).setText(AppConstants.CHANNEL_CATEGORY_LIST.get(1).category_name + " " + AppConstants.CHANNEL_CATEGORY_LIST.get(1).channelCount);
            }

            @Override
            public void onLongClicked(int position, ItemTopic itemTopic) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View content = inflater.inflate(R.layout.context_menu_dialog, null, false);
                final Dialog dialogPopup = new Dialog(LivePlayerActivity.this, R.style.Theme_CustomDialog);

                dialogPopup.setContentView(content);

                ListView lvContextMenu = content.findViewById(R.id.ID_CONTEXT_MENU);

                ArrayList<String> arr = new ArrayList<>();
                int reminderIndex = -1;
                // position indexes EPG_FILTERED_DATA, so it refers to the row in the list
                // currently shown.
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(AppConstants.EPG_FILTERED_DATA.get(position).m_sTvNum)) {
                    arr.add(getString(R.string.remove_from_favorite));
                } else {
                    arr.add(getString(R.string.add_to_favorite));
                }
                for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                    if (AppConstants.REMINDER_TOPIC_ARRAY.get(i).IsSameWith(itemTopic)) {
                        reminderIndex = i;
                        break;
                    }
                }
                // Reminders are matched with IsSameWith, not by reference; the first match's index
                // is kept.
                if (reminderIndex != -1) {
                    arr.add(getString(R.string.remove_from_reminder));
                } else if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.after(Utils.CurrentTime())) {
                    arr.add(getString(R.string.add_to_reminder));
                }
                // An effectively final copy is needed for use inside the click lambda.
                int finalReminderIndex = reminderIndex;
                lvContextMenu.setAdapter(new ContextMenuAdapter(LivePlayerActivity.this, arr));
                lvContextMenu.setOnItemClickListener((adapterView, view, index, l) -> {
                    TextView menu = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    // The action is chosen by comparing the clicked row's text with the string
                    // resources, so these menu labels must stay distinct.
                    if (menu.getText().toString().equals(getString(R.string.remove_from_favorite)) ||
                            menu.getText().toString().equals(getString(R.string.add_to_favorite))) {
                        onFavoriteClicked(position, AppConstants.EPG_FILTERED_DATA.get(position));
                    } else {
                        if (menu.getText().toString().equals(getString(R.string.add_to_reminder))) {
                            AppConstants.REMINDER_TOPIC_ARRAY.add(itemTopic);
                        } else {
                            // Removes by the index found when the menu was built; the list is not
                            // scanned again.
                            AppConstants.REMINDER_TOPIC_ARRAY.remove(finalReminderIndex);
                        }
                    }

                    dialogPopup.dismiss();
                });

                dialogPopup.show();

            }

            @Override
            public void onResetButtonClicked() {
                // Reset redraws the guide with the same data.
                epgView.recalculateAndRedraw(true);

            }

            @Override
            public void onLostFocus() {
                // When focus leaves the guide, it goes back to the tab of the current category.
                // Support library 27's TabLayout.Tab has no public view: the tab views are the children of its strip.
                if (((ViewGroup) tlCategory.getChildAt(0)).getChildAt(currentCategoryIndex) != null) {
                    ((ViewGroup) tlCategory.getChildAt(0)).getChildAt(currentCategoryIndex).requestFocus();
                }

            }
        });
        // The subtitle button may be absent, so its listener is attached only when it is found.
        if(btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(view -> {
                // ExoPlayer subtitles: the menu lists the disable entry and the languages
                // collected by onTracksChanged, and opens only when the list has more than one
                // entry.
                if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1){
                    if(subTitleTrackList.size() > 1) {
                        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(wrapper, btnCloseCaption);
                        for (String language : subTitleTrackList) {
                            if (language == null || language.isEmpty())
                                continue;
                            if(language.equals(getString(R.string.disable)))
                                popup.getMenu().add(getString(R.string.disable));
                            else {
                                // Each language tag is shown by its name in that language with the
                                // first letter upper-cased; for example "fr" gives "français",
                                // listed as "Français".
                                Locale loc = new Locale(language);
                                String str = loc.getDisplayLanguage(loc);

                                str = str.substring(0, 1).toUpperCase() + str.substring(1);
                                popup.getMenu().add(str);
                            }
                        }

                        // Maps the clicked title back by rebuilding the same display name for each
                        // language; disable hides the subtitle view, a language becomes the
                        // preferred text language and shows the view.
                        popup.setOnMenuItemClickListener(menuItem -> {
                            if (trackSelector != null) {
                                for(String language : subTitleTrackList){
                                    if (language == null || language.isEmpty())
                                        continue;
                                    if (language.equals(getString(R.string.disable))){
                                        if(menuItem.getTitle().toString().equals(getString(R.string.disable))){
                                            playerView.getSubtitleView().setVisibility(View.GONE);
                                            return true;
                                        }
                                    }else {
                                        Locale loc = new Locale(language);
                                        String str = loc.getDisplayLanguage(loc);

                                        if ((str.substring(0, 1).toUpperCase() + str.substring(1)).equals(menuItem.getTitle().toString())) {
                                            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(language));
                                            playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                            return true;
                                        }
                                    }

                                }
                            }
                            return true;
                        });

                        popup.show();
                    }
                }
                else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0){
                    // Ijk subtitles: the menu starts with a disable entry and lists each
                    // timed-text track by display language; with no timed-text track it is not
                    // shown.
                    if(mVideoView != null) {
                        if (mVideoView.getTrackInfo().length > 0) {
                            ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                            Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                            PopupMenu popup = new PopupMenu(wrapper, btnCloseCaption);
                            int subtitle_count = 0;

                            popup.getMenu().add(R.string.disable);

                            for (ITrackInfo trackInfo : trackInfos) {
                                if (trackInfo == null) {
                                    continue;
                                }
                                if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                    Locale loc = new Locale(trackInfo.getLanguage());
                                    String str = loc.getDisplayLanguage(loc);

                                    str = str.substring(0, 1).toUpperCase() + str.substring(1);

                                    popup.getMenu().add(str);
                                    subtitle_count++;
                                }
                            }
                            if (subtitle_count == 0)
                                return;
                            // Disable deselects the current subtitle track if one is set; -1 means
                            // none is selected.
                            popup.setOnMenuItemClickListener(menuItem -> {
                                if (menuItem.getTitle().toString().equals(getString(R.string.disable))) {
                                    if (currentSubTitleIndex > -1) {
                                        mVideoView.deselectTrack(currentSubTitleIndex);
                                    }
                                    currentSubTitleIndex = -1;
                                    return true;
                                }
                                // The index counts every entry of the track array, null entries
                                // included, so it matches the position the Ijk view expects in
                                // selectTrack.
                                int index = 0;
                                for (ITrackInfo trackInfo : trackInfos) {
                                    if (trackInfo == null) {
                                        index++;
                                        continue;
                                    }
                                    if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                        Locale loc = new Locale(trackInfo.getLanguage());
                                        String str = loc.getDisplayLanguage(loc);

                                        if ((str.substring(0, 1).toUpperCase() + str.substring(1)).equals(menuItem.getTitle().toString())) {
                                            // Picking the track already selected makes no call.
                                            if (currentSubTitleIndex != index) {
                                                currentSubTitleIndex = index;
                                                mVideoView.selectTrack(currentSubTitleIndex);
                                            }
                                            return true;
                                        }
                                    }
                                    index++;
                                }
                                return true;
                            });

                            popup.show();
                        }
                    }
                } else{
                    // LibVLC subtitles: the menu is shown only when more than one SPU track is
                    // reported and lists LibVLC's own track names.
                    if(mMediaPlayer != null) {
                        if (mMediaPlayer.getSpuTracksCount() > 1) {
                            final MediaPlayer.TrackDescription[] spuTrackDescriptions = mMediaPlayer.getSpuTracks();
                            PopupMenu popup = new PopupMenu(LivePlayerActivity.this, btnCloseCaption);

                            for (MediaPlayer.TrackDescription spuTrackDescription : spuTrackDescriptions) {
                                popup.getMenu().add(spuTrackDescription.name);
                            }
                            // The first description whose name equals the title ignoring case is
                            // used; setSpuTrack takes its id, not its position.
                            popup.setOnMenuItemClickListener(menuItem -> {
                                int spuIndex = 0;
                                for (MediaPlayer.TrackDescription spuTrackDescription : spuTrackDescriptions) {
                                    if (spuTrackDescription.name.equalsIgnoreCase(menuItem.getTitle().toString())) {
                                        mMediaPlayer.setSpuTrack(spuTrackDescriptions[spuIndex].id);
                                        return true;
                                    }
                                    spuIndex++;
                                }
                                return true;
                            });
                            popup.show();
                        }
                    }
                }
            });
        }
        if(btnAudioTrack != null) {
            btnAudioTrack.setOnClickListener(view -> {
                if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1){
                    // ExoPlayer audio: the menu opens only with at least two tagged languages;
                    // onTracksChanged leaves out audio groups without a language.
                    if(audioTrackList.size() > 1) {
                        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(wrapper, btnAudioTrack);
                        for (String language : audioTrackList) {
                            if (language == null || language.isEmpty())
                                continue;
                            // Display names are built the same way as for subtitles, and the click
                            // handler rebuilds them to find the matching language.
                            Locale loc = new Locale(language);
                            String str = loc.getDisplayLanguage(loc);

                            str = str.substring(0, 1).toUpperCase() + str.substring(1);
                            popup.getMenu().add(str);
                        }

                        // A match becomes the preferred audio language of the track selector,
                        // which then picks that track.
                        popup.setOnMenuItemClickListener(menuItem -> {
                            if (trackSelector != null) {
                                for(String language : audioTrackList){
                                    if (language == null || language.isEmpty())
                                        continue;
                                    Locale loc = new Locale(language);
                                    String str = loc.getDisplayLanguage(loc);

                                    if ((str.substring(0, 1).toUpperCase() + str.substring(1)).equals(menuItem.getTitle().toString())) {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(language));
                                        return true;
                                    }
                                }
                            }
                            return true;
                        });

                        popup.show();
                    }
                }
                else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0){
                    // Ijk audio: lists the audio tracks by display language and selects by the
                    // track's position in the full array.
                    if(mVideoView != null && mVideoView.getTrackInfo().length > 0){
                        ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(wrapper, btnAudioTrack);
                        int audiotrack_count = 0;

                        for (ITrackInfo trackInfo : trackInfos) {
                            if (trackInfo == null) {
                                continue;
                            }
                            if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                Locale loc = new Locale(trackInfo.getLanguage());
                                String str = loc.getDisplayLanguage(loc);

                                str = str.substring(0, 1).toUpperCase() + str.substring(1);

                                popup.getMenu().add(str);
                                audiotrack_count++;
                            }
                        }
                        // With fewer than two audio tracks there is nothing to choose, so no menu
                        // is shown.
                        if (audiotrack_count < 2)
                            return;
                        // The index counts every track, null or not, so it matches the Ijk view's
                        // track numbering.
                        popup.setOnMenuItemClickListener(menuItem -> {
                            int index = 0;
                            for (ITrackInfo trackInfo : trackInfos) {
                                if (trackInfo == null) {
                                    index++;
                                    continue;
                                }
                                if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                    Locale loc = new Locale(trackInfo.getLanguage());
                                    String str = loc.getDisplayLanguage(loc);

                                    if ((str.substring(0, 1).toUpperCase() + str.substring(1)).equals(menuItem.getTitle().toString())) {
                                        if (currentAudioTrackIndex != index) {
                                            currentAudioTrackIndex = index;
                                            mVideoView.selectTrack(currentAudioTrackIndex);
                                        }
                                        return true;
                                    }
                                }
                                index++;
                            }

                            return true;
                        });

                        popup.show();
                    }
                }else{
                    // LibVLC audio: shown only when more than one audio track is reported; a click
                    // selects by the matching description's id.
                    if(mMediaPlayer != null && mMediaPlayer.getAudioTracksCount() > 1) {
                        final MediaPlayer.TrackDescription[] audioTrackDescriptions = mMediaPlayer.getAudioTracks();
                        PopupMenu popup = new PopupMenu(LivePlayerActivity.this, btnAudioTrack);

                        for (MediaPlayer.TrackDescription audioTrackDescription : audioTrackDescriptions) {
                            popup.getMenu().add(audioTrackDescription.name);
                        }

                        popup.setOnMenuItemClickListener(menuItem -> {
                            int audioIndex = 0;
                            for (MediaPlayer.TrackDescription audioTrackDescription : audioTrackDescriptions) {
                                if (audioTrackDescription.name.equalsIgnoreCase(menuItem.getTitle().toString())) {
                                    mMediaPlayer.setAudioTrack(audioTrackDescriptions[audioIndex].id);
                                    return true;
                                }
                                audioIndex++;
                            }
                            return true;
                        });

                        popup.show();
                    }
                }
            });
        }

    }




    /**
     * Opens the guide over the video and hides the detail overlay.
     */
    private void showGuide() {
        llDetails.setVisibility(View.GONE);
        llContent.setVisibility(View.VISIBLE);
        // Focus moves into the guide so the D-pad navigates it instead of reaching the root key
        // listener.
        epgView.requestFocus();
    }

    /**
     * Closes the guide; focus returns to the root so remote keys reach its listener again.
     */
    private void hideGuide() {
        llContent.setVisibility(View.GONE);
        flRoot.requestFocus();
    }

    /**
     * Recomputes the count shown on each tab. One pass over EPGDATA counts channels per category
     * ID; then ID "0" gets the total and ID "-1" the number of favourites. With "is_all_channels"
     * false, only channels with more than one topic count: three channels in one category, one of
     * them with a single topic, give a count of 2.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> channelCountInCategory = new HashMap<>();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // Every seen category starts at 0, so a category whose channels are all filtered out
            // shows 0.
            if (channelCountInCategory.get(channelItem.m_sCategory_ID) == null) {
                channelCountInCategory.put(channelItem.m_sCategory_ID, 0);
            }
            // The preference is read for each channel, defaulting to true, which counts every
            // channel.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true))))
                channelCountInCategory.put(channelItem.m_sCategory_ID, channelCountInCategory.get(channelItem.m_sCategory_ID) + 1);
            else {
                if (channelItem.m_arrItemTopic.size() > 1)
                    channelCountInCategory.put(channelItem.m_sCategory_ID, channelCountInCategory.get(channelItem.m_sCategory_ID) + 1);
            }
        }
        // Categories whose ID appears in no channel keep their previous count.
        for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (categoryItem.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true))))
                    categoryItem.channelCount = AppConstants.EPGDATA.size();
                else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (channelItem.m_arrItemTopic.size() > 1)
                            categoryItem.channelCount++;
                    }
                }
            } else if (categoryItem.category_id.equalsIgnoreCase("-1")) {
                // Favourites are counted among EPGDATA channels whose number is in the favourites
                // list, with the same topic rule when "is_all_channels" is false.
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                            categoryItem.channelCount++;
                        }
                    }
                } else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                            if (channelItem.m_arrItemTopic.size() > 1)
                                categoryItem.channelCount++;
                        }
                    }
                }

            } else if (channelCountInCategory.get(categoryItem.category_id) != null)
                categoryItem.channelCount = Objects.requireNonNull(channelCountInCategory.get(categoryItem.category_id));
        }
    }

    /**
     * Loads the guide: counts first because tab labels include them, then tabs, guide data and
     * time range, the starting channel and its URL, the starting tab, and the playing channel
     * marker.
     */
    private void updateEpg() {
        calculateCountForCategory();
        buildTabs();


        // Guide range runs from EARLIEST_DATE to LATEST_DATE in milliseconds.
        epgView.setTransparent();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        // The streamIndex extra indexes EPG_FILTERED_DATA as it stands now; the channel is read
        // before the tab is selected, because selecting another tab runs filterChannel and
        // rebuilds that list.
        selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(getIntent().getIntExtra("streamIndex", 0));
        streamUrl = Utils.makeStreamURL(this, selectedChannelItem.m_sStreamID);

        // With index 0 the tab is already selected since it was the first one added, so select()
        // reports a reselect and the list is not rebuilt.
        currentCategoryIndex = getIntent().getIntExtra("categoryIndex", 0);
        // The tab must exist; requireNonNull throws when the index is past the last tab.
        Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).select();
        epgView.recalculateAndRedraw(true);
        epgView.setCurrentChannel(getIntent().getIntExtra("streamIndex", 0));
        epgView.setPlayingChannelItem(selectedChannelItem);
        showSelectedTopicInfo(selectedChannelItem);
        flRoot.requestFocus();

    }


    /**
     * Rebuilds the tabs with labels of name, a space and count, for example "Sports 12", and a
     * lock icon for locked categories.
     */
    private void buildTabs() {
        tlCategory.removeAllTabs();

        for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
            TabLayout.Tab tab = tlCategory.newTab();
            if (categoryItem.locked)
                tab.setIcon(R.drawable.lock);
            // The label text is also what onTabSelected uses to find the category, so its format
            // must match the comparison there.
            tab.setText(categoryItem.category_name + " " + categoryItem.channelCount);
            tlCategory.addTab(tab);
        }

        // Tabs are added before the listener, so the automatic selection of the first added tab
        // does not trigger filtering.
        tlCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = 0;
                for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
                    // The category is found by comparing labels ignoring case; the first equal
                    // label wins.
                    if ((categoryItem.category_name + " " + categoryItem.channelCount).equalsIgnoreCase(Objects.requireNonNull(tab.getText()).toString())) {
                        break;
                    }
                    index++;
                }

                filterChannel(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Cuts each filtered channel's topics to start at the current one and aligns all channels to a
     * start 30 minutes ago, then refills EPG_FILTERED_DATA. With now at 20:00, EARLIEST_DATE
     * becomes 19:30: a first topic starting at 19:45 gets a filler topic from 19:30 to 19:45, and
     * one starting at 19:00 has its start moved to 19:30.
     */
    private void buildLive() {
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            // 30L * 60 * 1000 = 1,800,000 ms; the long literal keeps the product in long
            // arithmetic.
            Date earliest = new Date(System.currentTimeMillis() - 30L * 60 * 1000);
            ArrayChannelItem arr = new ArrayChannelItem();
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                ChannelItem channel = new ChannelItem(channelItem);
                // Index of the topic playing now; the topic list is then rebuilt from the source
                // channel's topics.
                int index = channel.getCurrentTopicIndex();
                channel.m_arrItemTopic.clear();
                // Topics from the current index onward are kept unless the current one is the
                // last: with 5 topics and index 2, topics 2 to 4 remain; with index 4, all 5
                // remain.
                if (index < channelItem.m_arrItemTopic.size() - 1) {
                    for (int i = index; i < channelItem.m_arrItemTopic.size(); i++) {
                        channel.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                } else {
                    for (int i = 0; i < channelItem.m_arrItemTopic.size(); i++) {
                        channel.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                }

                arr.add(channel);
            }
            // The filtered list is cleared only after the copies are built, since the loop above
            // reads from it.
            AppConstants.EPG_FILTERED_DATA.clear();
            // EARLIEST_DATE is a shared Date changed in place, so every holder of it sees the new
            // start.
            AppConstants.EARLIEST_DATE.setTime(earliest.getTime());
            for (ChannelItem channelItem : arr) {
                ArrayItemTopic arrayItemTopic = channelItem.m_arrItemTopic;
                // Each channel needs at least one topic here, since get(0) is read; topics without
                // a start date are left as they are.
                if (arrayItemTopic.get(0).m_dateTopicStart != null && arrayItemTopic.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                    ItemTopic itemTopic = new ItemTopic();
                    itemTopic.m_sTitle = "Program information not available";
                    itemTopic.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                    itemTopic.m_dateTopicEnd = new Date(arrayItemTopic.get(0).m_dateTopicStart.getTime());
                    itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                    arrayItemTopic.add(0, itemTopic);
                } else {
                    // A first topic that began before the window start is clipped by moving its
                    // start to EARLIEST_DATE.
                    if (arrayItemTopic.get(0).m_dateTopicStart != null && arrayItemTopic.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE))
                        arrayItemTopic.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
                }
            }
            // The prepared channels become the new filtered list the guide draws.
            AppConstants.EPG_FILTERED_DATA.addAll(arr);
        }

    }

    /**
     * Search ignores the selected tab: every EPGDATA channel whose name contains the text,
     * ignoring case, is kept, and an empty text keeps all; with "is_all_channels" false only
     * channels with more than one topic qualify.
     */
    private void searchChannel(String filterKey) {
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                // The channel name is passed first, so this asks whether the name contains the
                // typed text.
                if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, filterKey) || filterKey.isEmpty())
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
            } else {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    if ((StringUtils.containsIgnoreCase(channelItem.m_sTvName, filterKey) || filterKey.isEmpty()))
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
        }

        // The result goes through the same trimming as a tab filter, and the guide range is reset
        // from the updated EARLIEST_DATE.
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Filters the guide to one category. IDs "-1" and "0" are turned into the favourites and
     * all-channels labels, which select favourites or every channel; any other ID keeps channels
     * with that category ID ignoring case.
     */
    private void filterChannel(int index) {
        if (epgView == null)
            return;
        currentCategoryIndex = index;
        // Clearing the search box fires the text watcher, which runs searchChannel with an empty
        // key; the category filter below then rebuilds the list and replaces that result.
        edtSearch.setText("");
        // The index must be within CHANNEL_CATEGORY_LIST.
        String filterKey = AppConstants.CHANNEL_CATEGORY_LIST.get(index).category_id;
        if (filterKey.equalsIgnoreCase("-1"))
            filterKey = getString(R.string.favorite_category);
        else if (filterKey.equalsIgnoreCase("0"))
            filterKey = getString(R.string.all_channels);
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {

            // Favourites are matched by channel number in FAVORITE_CHANNEL_ARRAY, not by category.
            if (filterKey.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true))))
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    else {
                        if (channelItem.m_arrItemTopic.size() > 1)
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                }
            } else {
                // Channels with a null category ID match only under all channels.
                if ((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(filterKey)) || filterKey.equals(getString(R.string.all_channels))) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true))))
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    else {
                        if (channelItem.m_arrItemTopic.size() > 1)
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                }
            }
        }
        // Same trimming and range update as after a search.
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }




    /**
     * Fills the detail overlay for a channel: logo, number, name and the current programme with
     * its time. Logos come from the shared bitmap cache; on a miss a Picasso target is stored
     * under the icon URL and the image is loaded into it.
     */
    private void showSelectedTopicInfo(ChannelItem channelItem) {
        vDivider.setVisibility(View.VISIBLE);
        // Cached bitmaps are keyed by the icon URL, so channels sharing an icon share one bitmap.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            ivChannel.setBackground(bitmapDrawable);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {

                // Picasso keeps only a weak reference to a Target, so the shared target map holds
                // it until a callback removes it.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(bitmapDrawable);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure the app logo is scaled to the 170dp by 45dp dimensions and
                        // cached under this icon URL, unless a shared logo already exists, which
                        // is cached instead; the view itself is not updated in this callback.
                        if (Utils.bitmapLogo == null) {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                            // Scale factors are target size over bitmap size: a 340 px target and
                            // a 170 px wide logo give 2.0.
                            float scaleWidth = ((float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / icon.getWidth();
                            float scaleHeight = ((float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / icon.getHeight();


                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);
                            Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
                            // Caching the fallback under the failed URL makes later calls for this
                            // channel take the cache path.
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, resizedBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                        } else
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

                // A null or empty icon URL starts no load, so only the target stays registered.
                if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty())
                    Utils.loadImageInto(LivePlayerActivity.this, channelItem.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
            }
        }

        tvChannelNumber.setText(channelItem.m_sTvNum);
        tvChannelName.setText(channelItem.m_sTvName);
        // Shows the topic at getCurrentTopicIndex; the channel needs at least one topic for this
        // lookup.
        ItemTopic itemTopic = channelItem.m_arrItemTopic.get(channelItem.getCurrentTopicIndex());
        tvTopicName.setText(itemTopic.m_sTitle);
        // Without both start and end dates the time field shows the unlimited text.
        if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {
            String time = Utils.getShortTime(this, itemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, itemTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTime.setText(time);
        } else {
            tvTopicPlayTime.setText(R.string.unlimited);
        }
        tvTopicDescription.setText(itemTopic.m_sDescription);
    }

    /**
     * Delays the commit of a typed or stepped channel until 2000 ms after the last key.
     */
    private Handler selectChannelHandler = new Handler();
    /**
     * Commits the pending channel. With no digits it does nothing; with digits but no matching
     * channel it only clears them; otherwise it tunes with the same parental rules as a guide
     * click, but keeps the guide and does not refresh the overlay.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // Forward-delete can leave the digits empty, and then nothing is committed.
            if (selectedChannelNumber.isEmpty())
                return;
            // A null item means the digits matched no channel number.
            if (selectedChannelItem != null) {
                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(selectedChannelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        String url = Utils.makeStreamURL(LivePlayerActivity.this, selectedChannelItem.m_sStreamID);

                        // Marks the channel as playing in the guide before the stream changes.
                        epgView.setPlayingChannelItem(selectedChannelItem);
                        if (streamUrl == null) {
                            streamUrl = url;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(url)) {
                            streamUrl = url;
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                    } else {
                        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View content = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialogPopup = new Dialog(LivePlayerActivity.this, R.style.Theme_CustomDialog);

                        dialogPopup.setContentView(content);

                        TextView textHeader = content.findViewById(R.id.ID_TEXT_HEADER);

                        EditText passwordEditText = content.findViewById(R.id.ID_EDIT_PASSWORD);

                        EditText confirmPasswordEditText = content.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        confirmPasswordEditText.setVisibility(View.GONE);

                        final TextView btnOk = content.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        textHeader.setText(getString(R.string.confirm_password));
                        btnOk.setText(getString(R.string.confirm_password));

                        btnOk.setOnClickListener(view -> {

                            if (passwordEditText.getText().toString().equals(Utils.getSharePreferenceValue(LivePlayerActivity.this, "parental_password", ""))) {

                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;
                                String url = Utils.makeStreamURL(LivePlayerActivity.this, selectedChannelItem.m_sStreamID);

                                epgView.setPlayingChannelItem(selectedChannelItem);
                                // On a correct password, a missing ExoPlayer is started directly;
                                // otherwise playback restarts only when the URL differs.
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1 && player == null) {
                                    streamUrl = url;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(url)) {
                                    streamUrl = url;
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                }
                                dialogPopup.dismiss();
                            } else
                                Toast.makeText(LivePlayerActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        });

                        dialogPopup.show();

                    }
                }else{
                    // Tuning outside the locked categories clears the unlocked category, as in
                    // onChannelClicked.
                    padUnlockedCategory = null;
                    String url = Utils.makeStreamURL(LivePlayerActivity.this, selectedChannelItem.m_sStreamID);

                    epgView.setPlayingChannelItem(selectedChannelItem);
                    if (streamUrl == null) {
                        streamUrl = url;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(url)) {
                        streamUrl = url;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                }


            }
            // Typed digits are cleared whether or not a channel was found.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // A visible overlay is hidden 5 seconds after the commit.
            if (llDetails.getVisibility() == View.VISIBLE)
                detailHandler.postDelayed(detailRunnable, 5000);
        }
    };

    /**
     * Hides the detail overlay and the track buttons 5 seconds after they were shown.
     */
    private Handler detailHandler = new Handler();
    /**
     * The track buttons are always hidden; the overlay only when "skin_epg" is true, its default,
     * so with it false the overlay stays up.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {

            // Focus is returned to the root afterwards so remote keys reach its listener.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "skin_epg", String.valueOf(true))))
                llDetails.setVisibility(View.GONE);
            if(btnCloseCaption != null)
                btnCloseCaption.setVisibility(View.GONE);
            if(btnAudioTrack != null)
                btnAudioTrack.setVisibility(View.GONE);
            flRoot.requestFocus();
        }
    };

    /**
     * Handles channel keys. Digits build a number looked up in the full EPGDATA by exact string,
     * so "1" then "2" finds channel "12" but not "012". Up and down step through the filtered
     * guide. Forward-delete drops a digit. Each path restarts the 2-second commit timer.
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
                // Clears the pending channel so a failed lookup leaves it null and the commit only
                // clears digits.
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // KEYCODE_0 to KEYCODE_9 are consecutive, so the difference is the digit:
                // KEYCODE_5 minus KEYCODE_0 gives 5.
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                if (selectedChannelNumber.isEmpty())
                    return;
                // The first channel with that exact number wins.
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        selectedChannelItem = channelItem;
                        break;
                    }
                }
                if (selectedChannelItem != null) {

                    showSelectedTopicInfo(selectedChannelItem);
                    if (llDetails.getVisibility() != View.VISIBLE)
                        llDetails.setVisibility(View.VISIBLE);
                } else
                    llDetails.setVisibility(View.GONE);
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                // Each key restarts the 2000 ms wait, so several digits can be typed before the
                // commit.
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            // Up moves the guide selection one row back; at the first row nothing changes and
            // nothing is scheduled.
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // The guide's selection is an index into EPG_FILTERED_DATA, so the new channel is
                // read from that list.
                if (epgView.getSelectedChannelIndex() > 0) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() - 1);
                    // The overlay is shown only while the guide is closed.
                    if (llContent.getVisibility() != View.VISIBLE)
                        llDetails.setVisibility(View.VISIBLE);
                    // The channel's own number becomes the typed number, so the commit sees
                    // non-empty digits and tunes to this channel.
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    showSelectedTopicInfo(selectedChannelItem);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Down stops at the last row, index size - 1.
                if (epgView.getSelectedChannelIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() + 1);
                    if (llContent.getVisibility() != View.VISIBLE)
                        llDetails.setVisibility(View.VISIBLE);
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    showSelectedTopicInfo(selectedChannelItem);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);

                }

                break;
            // Forward-delete removes the last typed digit and looks up the shorter number;
            // removing the only digit returns without a new timer, so nothing is committed.
            case KeyEvent.KEYCODE_FORWARD_DEL:
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (selectedChannelNumber.isEmpty())
                    return;
                // A single digit becomes empty; longer numbers lose their last character, "123"
                // becoming "12".
                if (selectedChannelNumber.length() == 1) {
                    selectedChannelNumber = "";
                } else
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                // After the last digit is gone there is nothing to look up.
                if (selectedChannelNumber.isEmpty())
                    return;
                selectedChannelItem = null;
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        selectedChannelItem = channelItem;
                        break;
                    }
                }
                if (selectedChannelItem != null) {
                    showSelectedTopicInfo(selectedChannelItem);
                    if (llDetails.getVisibility() != View.VISIBLE)
                        llDetails.setVisibility(View.VISIBLE);
                } else
                    llDetails.setVisibility(View.GONE);
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
        }
    }

    /**
     * Starts playback of streamUrl on the selected engine. ExoPlayer is created only when missing
     * and then prepared with a new media source on each call; the Ijk view gets listeners and the
     * path on each call; LibVLC gets a new LibVLC and MediaPlayer on each call.
     */
    private void initializePlayer(){
        Log.e("Stream URL : ", streamUrl);
        // 1 selects ExoPlayer, 0 the Ijk view, any other value LibVLC.
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2"))==1) {
            playerView.setVisibility(View.VISIBLE);
            // An existing player is reused, keeping its track selector and listener, and is only
            // prepared again below.
            if (player == null) {
                // 1. Create a default TrackSelector

                trackSelector = new DefaultTrackSelector();
                // Starts with the lowest bitrate track; the menus later change only language
                // preferences on these parameters.
                DefaultTrackSelector.Parameters parameters = trackSelector.getParameters().buildUpon().
                        setForceLowestBitrate(true).build();

                trackSelector.setParameters(parameters);
                // Buffers at least 60 s and at most 90 s, starts playback after 2.5 s of buffer
                // and resumes after 5 s following a rebuffer.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(60000, 90000, 2500, 5000)
                        .createDefaultLoadControl();

                // 2. Create the player

                player = ExoPlayerFactory.newSimpleInstance(this,
                        new DefaultRenderersFactory(this),
                        trackSelector,
                        loadControl
                );


                // The listener drives the progress bar, the reconnect runs and the track lists
                // used by the menus.
                player.addListener(new PlayerEventListener());
                playerView.setPlayer(player);
                playerView.hideController();
                // The controller hides 1000 ms after it appears.
                playerView.setControllerShowTimeoutMs(1000);

                player.setPlayWhenReady(shouldAutoPlay);
                SubtitleView subtitleView = playerView.getSubtitleView();
                if (subtitleView != null) {
                    // Subtitle size in sp from the "preferred_font_size" preference, default 12.
                    final int fontSize = Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "preferred_font_size", String.valueOf(12)));
                    // White text with transparent background and window and no edge.
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));

                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    subtitleView.setVisibility(View.VISIBLE);

                }
            }
            // With no URL the player exists but is not prepared.
            if (streamUrl != null && !streamUrl.isEmpty()) {
                BaseMediaSource mediaSource;
                // URLs ending in ".m3u8" are played as HLS; any other URL uses the extractor
                // source.
                if (streamUrl.endsWith(".m3u8")) {
                    mediaSource  = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                }else {
                    mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                }
                // The reconnect runnable and a change of channel set currentWindow to C.INDEX_UNSET,
                // which skips the seek so the stream starts at its default position. After a
                // release by onStop or onPause, the saved window and position are restored.
                boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
                if (haveStartPosition) {
                    player.seekTo(currentWindow, playbackPosition);
                }

                // resetPosition is false after the seekTo above, so it is kept, and true without a
                // start position, so a player that already played starts the stream at its default
                // position. resetState is false so the existing player state is not cleared.
                audioTrackList.clear();
                subTitleTrackList.clear();
                player.prepare(mediaSource, !haveStartPosition, false);
            }
        }else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2"))==0){
            // Listeners are set again on each call; an error hides the progress bar and schedules
            // a reconnect in 5 seconds.
            mVideoView.setVisibility(View.VISIBLE);

            // Returning true marks the error as handled.
            mVideoView.setOnErrorListener((mp, what, extra) -> {
                progressBar.setVisibility(View.GONE);
                reconnectHandler.postDelayed(reconnectRunnable, 5 * 1000);
                return true;
            });
            mVideoView.setOnPreparedListener(mp -> {
                progressBar.setVisibility(View.GONE);
            });
            // Loads the native libraries once per process; later calls do nothing.
            IjkMediaPlayer.loadLibrariesOnce(null);
            if (streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();
                // The progress bar is hidden right after start, without waiting for the prepared
                // callback.
                progressBar.setVisibility(View.GONE);
            }
        }else {
            // LibVLC path: options, a new LibVLC and MediaPlayer, surface attachment, media and
            // sizing, then play.
            mVideoSurface.setVisibility(View.VISIBLE);
            final ArrayList<String> args = new ArrayList<>();
            // Converts the sp preference to pixels for LibVLC's font size: 12 sp at a scaled
            // density of 2.0 gives 24 px.
            int fontSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "preferred_font_size", String.valueOf(12))), getResources().getDisplayMetrics());
            // Android display output, verbose logging and HTTP reconnect.
            args.add("--vout=android-display");
            args.add("-vvv");
            args.add("--http-reconnect");
            args.add(String.format("--freetype-fontsize=%d", fontSize));
            // A new LibVLC and MediaPlayer are created on every call, so the old instances are
            // released first and do not stay attached to the surface.
            if (mMediaPlayer != null) {
                releasePlayer();
            }
            // The options take effect only when a LibVLC instance is created, which happens here
            // on every call.
            mLibVLC = new LibVLC(this, args);
            mMediaPlayer = new MediaPlayer(mLibVLC);
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mVideoSurface);
            // Attaching with this as listener routes video size changes to onNewVideoLayout.
            vlcVout.attachViews(this);
            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.setEventListener(this);
            // The media is made from the same URL transform used by ExoPlayer.
            Media m = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            m.addOption(":fill-screen");
            mMediaPlayer.setMedia(m);
            // The player keeps its own reference to the media, so the local one is released right
            // away.
            m.release();
            // Before the first layout pass the frame reports 0 by 0; the layout listener and
            // onNewVideoLayout supply the real size later.
            int videoWidth = mVideoSurfaceFrame.getWidth();
            int videoHeight = mVideoSurfaceFrame.getHeight();
            mMediaPlayer.getVLCVout().setWindowSize(videoWidth, videoHeight);
            mMediaPlayer.setAspectRatio("" + videoWidth + ":" + videoHeight);
            // The listener is added once and stays until releasePlayer removes it.
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only a real change of bounds schedules a surface update.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    }
                };
                mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
            }
            mMediaPlayer.play();
        }
    }

    /**
     * Releases the active engine. The pending reconnect is removed first so it does not rebuild
     * the player being released.
     */
    private void releasePlayer() {
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                updateStartPosition();
                // The play state is kept so the next created ExoPlayer starts paused if this one
                // was paused.
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                // Both are set to null so the next initializePlayer builds a new player and
                // selector.
                player = null;
                trackSelector = null;
            }
        }else if (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "2")) == 0) {
            // The Ijk view is reused; it is stopped and its player released, and the next start
            // sets a new path.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            // This reads only the ExoPlayer and returns at once while that player is null.
            updateStartPosition();
            if (mOnLayoutChangeListener != null) {
                mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }
            mHandler.removeCallbacks(mRunnable);
            if(mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.release();
                // LibVLC is released after its MediaPlayer.
                mLibVLC.release();
                mMediaPlayer = null;
            }
        }
    }
    /**
     * Fits the video inside the display keeping its shape. A 1920 by 1080 video on a 1280 by 800
     * display: display ratio 1.6 is below 1.78, so the scale is 800/1080 = 0.74, but 0.74 * 1920
     * exceeds 1280, so the scale becomes 1280/1920 = 0.67, giving 1280 by 720.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH){
        /* Change the video placement using MediaPlayer API */

        Media.VideoTrack videoTrack = mMediaPlayer.getCurrentVideoTrack();
        if (videoTrack == null)
            return;

        // Rotated video swaps width and height before the ratios are compared.
        boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
        int sarDen = videoTrack.sarDen;
        int sarNum = videoTrack.sarNum;
        int videoW = videoTrack.width;
        int videoH = videoTrack.height;
        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }

        // A non-square sample aspect ratio widens or narrows the width: 720 wide with 16:15 gives
        // 720 * 16 / 15 = 768.
        if (sarNum != sarDen)
            videoW = videoW * sarNum / sarDen;

        // Whichever dimension limits first sets the scale, and the second check keeps the other
        // inside the display.
        float displayWRatio = ((float) displayW) / displayH;
        float videoWRatio = ((float) videoW) / videoH;
        float finalScale;
        if(displayWRatio >= videoWRatio){
            finalScale = ((float) displayW)/videoW;
            if(finalScale * videoH > displayH){
                finalScale = ((float)displayH)/videoH;
            }
        } else{
            finalScale = ((float) displayH)/videoH;
            if(finalScale * videoW > displayW){
                finalScale = ((float)displayW)/videoW;
            }
        }

        // A zero video size would make the scale invalid, so no scale is set then.
        if (videoW != 0 && videoH != 0)
            mMediaPlayer.setScale(finalScale);
        // The aspect ratio is set to the display's, so the picture is shaped by the scale above.
        mMediaPlayer.setAspectRatio("" +displayW+ ":" + displayH);
        mVideoSurface.invalidate();
    }

    /**
     * Pushes the frame size to LibVLC, makes the surface and frame fill their parents and
     * recomputes the scale.
     */
    @SuppressWarnings("deprecation")
    private void updateVideoSurfaces() {
        int sw = mVideoSurfaceFrame.getWidth();
        int sh = mVideoSurfaceFrame.getHeight();
        // A zero width or height means no layout yet, so the update waits for the next call.
        if (sw * sh == 0) {
            return;
        }

        // LibVLC needs the window size to place the video.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoSurface.setLayoutParams(lp);
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoSurfaceFrame.setLayoutParams(lp);
        changeMediaPlayerLayout(sw, sh);
    }

    /**
     * Surface events are only logged; sizing is handled by onNewVideoLayout and the layout
     * listener.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        Log.e("onSurfacesCreated", "passed");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        Log.e("onSurfacesDestroyed", "passed");
    }

    /**
     * LibVLC reports a new video size, so scale and window size are recomputed.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.e("onNewVideoLayout", "passed");
        updateVideoSurfaces();
    }

    /**
     * Maps LibVLC events to the progress bar: buffering shows it, time or position changes hide
     * it, and an error schedules a reconnect; other events are ignored.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type){
            case MediaPlayer.Event.Buffering:
                onBuffering();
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
        }
    }

    /**
     * Buffering events may come many times; each only sets the bar visible.
     */
    private void onBuffering() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar, schedules a reconnect in 5 seconds and shows a toast.
     */
    private void onEncounteredError() {
        progressBar.setVisibility(View.GONE);
        reconnectHandler.postDelayed(reconnectRunnable, 5 * 1000);
        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    private void onTimeChanged(){
        progressBar.setVisibility(View.GONE);
    }
    private void onPositionChanged(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows a dialog with the active engine's tracks followed by network details. It needs a
     * player (its video size may still be unknown); with no active network it shows the state
     * as disconnected.
     */
    public void showMediaInfo() {
        // Rows are added in order and become one table in the dialog.
        TableLayoutBinder builder = new TableLayoutBinder(this);
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this,"is_exo_player", "2")) == 1) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            // Resolution is shown only once a video format is known.
            if(player.getVideoFormat() != null) {
                builder.appendRow2(R.string.mi_resolution, player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            }
            // Live streams have no length, so a placeholder is shown.
            builder.appendRow2(R.string.mi_length, "--:--");
            TrackGroupArray trackGroups = player.getCurrentTrackGroups();

            // Each group is described by its first format; empty groups and groups without a MIME
            // type are skipped, and the section number is the group index.
            for (int i = 0; i < trackGroups.length; i++) {
                if (trackGroups.get(i) == null)
                    continue;
                if (trackGroups.get(i).length < 1)
                    continue;
                if (trackGroups.get(i).getFormat(0).sampleMimeType == null)
                    continue;
                if (trackGroups.get(i).getFormat(0).sampleMimeType.startsWith("audio")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    builder.appendRow2(R.string.mi_type, trackGroups.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroups.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroups.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroups.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroups.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroups.get(i).getFormat(0).channelCount));
                    // Bitrate in kb/s by integer division: 128000 shows 128; an unknown bitrate,
                    // Format.NO_VALUE or -1, shows 0.
                    builder.appendRow2(R.string.mi_bit_rate, (trackGroups.get(i).getFormat(0).bitrate / 1000) + "kb/s");
                }
                if (trackGroups.get(i).getFormat(0).sampleMimeType.startsWith("video")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    builder.appendRow2(R.string.mi_type, trackGroups.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroups.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroups.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroups.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroups.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroups.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, (trackGroups.get(i).getFormat(0).bitrate / 1000) + "kb/s");
                }
            }
        }else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this,"is_exo_player", "2")) == 0) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());

            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

            // The Ijk track array may be null; then only player and media rows are shown.
            ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
            if (trackInfos != null) {
                int index = -1;
                for (ITrackInfo trackInfo : trackInfos) {
                    index++;

                    int trackType = trackInfo.getTrackType();
                    // Section titles depend only on position: entry 1 is labelled video, 2 audio
                    // and 4 subtitle, whatever the track's actual type.
                    if(index == 1)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                    else if (index == 2)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                    else if(index == 4)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                    else
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index));
                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(trackType));
                    builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(trackInfo.getLanguage()));

                    IMediaFormat mediaFormat = trackInfo.getFormat();
                    // Codec details exist only for IjkMediaFormat, and only video and audio tracks
                    // get them.
                    if (mediaFormat instanceof IjkMediaFormat) {
                        switch (trackType) {
                            case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                                builder.appendRow2(R.string.mi_codec, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                                builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_PROFILE_LEVEL_UI));
                                builder.appendRow2(R.string.mi_pixel_format, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_PIXEL_FORMAT_UI));
                                builder.appendRow2(R.string.mi_resolution, mediaFormat.getString(IjkMediaFormat.KEY_IJK_RESOLUTION_UI));
                                builder.appendRow2(R.string.mi_frame_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_FRAME_RATE_UI));
                                builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                                break;
                            case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                                builder.appendRow2(R.string.mi_codec, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                                builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_PROFILE_LEVEL_UI));
                                builder.appendRow2(R.string.mi_sample_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_SAMPLE_RATE_UI));
                                builder.appendRow2(R.string.mi_channels, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CHANNEL_UI));
                                builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                                break;
                        }
                    }
                }
            }
        }else{
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));
            builder.appendSection(R.string.mi_media);
            // The current video track may be null before decoding starts, so resolution is then
            // left out.
            if(mMediaPlayer.getCurrentVideoTrack() != null) {
                builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
            }
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));
            // Tracks come from the player's current media; unknown tracks are skipped, and
            // anything neither audio nor video is listed as subtitle.
            for(int i = 0; i < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); i++){
                if(mMediaPlayer.getMedia().getTrack(i).type == Media.Track.Type.Unknown)
                    continue;
                if(mMediaPlayer.getMedia().getTrack(i).type == Media.Track.Type.Audio) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    Media.AudioTrack mediaTrack = (Media.AudioTrack)mMediaPlayer.getMedia().getTrack(i);
                    if(mediaTrack != null) {
                        builder.appendRow2(R.string.mi_type, mediaTrack.codec != null ? mediaTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, mediaTrack.language != null ? mediaTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, mediaTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, mediaTrack.level + "");
                        builder.appendRow2(R.string.mi_bit_rate, mediaTrack.bitrate + "");
                    }
                }else if (mMediaPlayer.getMedia().getTrack(i).type == Media.Track.Type.Video) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    Media.VideoTrack mediaTrack = (Media.VideoTrack)mMediaPlayer.getMedia().getTrack(i);
                    if(mediaTrack != null) {
                        builder.appendRow2(R.string.mi_type, mediaTrack.codec != null ? mediaTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, mediaTrack.language != null ? mediaTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, mediaTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, mediaTrack.level + "");
                        builder.appendRow2(R.string.mi_resolution, mediaTrack.width + " * " + mediaTrack.height);
                        builder.appendRow2(R.string.mi_frame_rate, mediaTrack.frameRateNum + "");
                        builder.appendRow2(R.string.mi_bit_rate, mediaTrack.bitrate + "");
                    }
                }else{
                    // Subtitle tracks show only type and language.
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));
                    Media.Track mediaTrack = mMediaPlayer.getMedia().getTrack(i);
                    if(mediaTrack != null) {
                        builder.appendRow2(R.string.mi_type, mediaTrack.codec != null ? mediaTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, mediaTrack.language != null ? mediaTrack.language : "");
                    }
                }
            }
        }


        // The network section follows the media rows in every engine case.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        Log.e("netInfo", String.valueOf(netInfo));
        builder.appendSection(R.string.network_information);
        if(netInfo == null) {
            // No active network: shown as disconnected
            builder.appendRow2(R.string.network_state, NetworkInfo.DetailedState.DISCONNECTED.toString());
        } else {
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());
            // Wi-Fi IP comes from WifiManager, whose integer address Formatter turns into dotted
            // form; Ethernet uses getLocalIpAddress.
            if(netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                String ip = Formatter.formatIpAddress(ipAddress);
                builder.appendRow2(R.string.network_ip, ip);
            }
            else if(netInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
                // No IP row is added when no address is found.
                String ip = getLocalIpAddress();
                if(ip != null)
                    builder.appendRow2(R.string.network_ip, ip);
            }

            // Link speed is added only above API 23, using the active network's downstream
            // bandwidth in kb/s.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

                builder.appendRow2(R.string.network_speed, networkCapabilities.getLinkDownstreamBandwidthKbps() + " kb/s");
            }
        }
        AlertDialog.Builder dialogBuilder = builder.buildAlertDialogBuilder();
        dialogBuilder.setTitle(R.string.media_network_status);
        dialogBuilder.setNegativeButton(R.string.close, null);
        dialogBuilder.show();
    }
    /**
     * Returns the first non-loopback address across all interfaces in enumeration order, which may
     * be an IPv6 address or another interface's; returns null when none is found or when the
     * lookup throws.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    // Loopback addresses are skipped; every other address qualifies.
                    if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }
        return null;
    }


    /**
     * ExoPlayer callbacks: progress and screen-on state, the track lists for the menus, and
     * reconnect after errors.
     */
    protected class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            if (playbackState == Player.STATE_BUFFERING)
                progressBar.setVisibility(View.VISIBLE);
            else if (playbackState == Player.STATE_READY){
                progressBar.setVisibility(View.GONE);
            }else if (playbackState != Player.STATE_ENDED && playWhenReady) {
                playerView.setKeepScreenOn(true);
            }else{
                playerView.setKeepScreenOn(false);
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                reconnectHandler.postDelayed(reconnectRunnable, 5 * 1000);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // The track lists are filled once per stream, while the audio list is still empty
            // (initializePlayer empties them). Later track changes of that stream do not rebuild them;
            // with no tagged audio they are scanned again, and no entry is added twice.
            if (audioTrackList.size() != 0)
                return;

            // The disable entry is added first so it heads the subtitle menu, and only once across
            // repeated calls.
            if (!subTitleTrackList.contains(getString(R.string.disable)))
                subTitleTrackList.add(getString(R.string.disable));
            for (int i = 0; i < trackGroups.length; i++) {
                if (trackGroups.get(i) == null)
                    continue;
                if (trackGroups.get(i).length < 1)
                    continue;
                if (trackGroups.get(i).getFormat(0).sampleMimeType == null)
                    continue;
                // Audio groups without a language tag are left out, so they never appear in the
                // audio menu.
                if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                    if (trackGroups.get(i).getFormat(0).language == null || Objects.requireNonNull(trackGroups.get(i).getFormat(0).language).isEmpty())
                        continue;
                    audioTrackList.add(trackGroups.get(i).getFormat(0).language);
                }
                // Subtitle groups are recognised by an "application" MIME prefix and added once
                // per language.
                if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("application")) {
                    if (subTitleTrackList.contains(trackGroups.get(i).getFormat(0).language) || trackGroups.get(i).getFormat(0).language == null || Objects.requireNonNull(trackGroups.get(i).getFormat(0).language).isEmpty())
                        continue;
                    subTitleTrackList.add(trackGroups.get(i).getFormat(0).language);
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

            // The stopped player is not released, so reconnectRunnable prepares it again and
            // initializePlayer makes the view visible.
            new Thread(() -> {
                if(Utils.getConnectivityStatus(LivePlayerActivity.this) != Utils.TYPE_NOT_CONNECTED){
                    runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                }else{
                    runOnUiThread(() -> {
                        Toast.makeText(LivePlayerActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        player.stop();
                        playerView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                    });
                }
            }).start();
            // Posted on the main thread for every error, whatever the connectivity result.
            reconnectHandler.postDelayed(reconnectRunnable, 5 * 1000);
        }
    }

}
