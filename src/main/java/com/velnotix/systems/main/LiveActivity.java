/*
 * Runs the live-TV screen. XtreamAPI calls chained as getLiveCategory, getAllEpgData,
 * getChannelData and updateEpg fill shared static lists (CHANNEL_CATEGORY_LIST, EPG_MAP, EPGDATA,
 * EPG_FILTERED_DATA), which a category list and an EPGView show. The "is_exo_player" preference,
 * read on each use, picks the engine: 1 is ExoPlayer, 0 is the Ijk view, and any other value is
 * LibVLC. initializePlayer, releasePlayer and the track menus branch the same way around
 * streamUrl. Guide clicks, remote keys and a reminder extra pick channels; a channel switches only
 * when its URL changes, and a locked category asks for a password first. Handlers time the clock,
 * number commits, overlay hiding, reconnects and idle warnings.
 */
package com.velnotix.systems.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

import static android.os.Build.VERSION.SDK_INT;
import static com.velnotix.systems.utils.AppConstants.*;
import static com.velnotix.systems.utils.Utils.*;

/**
 * Implements LibVLC's video-output callbacks and event listener so that, when the VLC engine is
 * active, surface layout changes reach onNewVideoLayout and playback events reach onEvent. These
 * callbacks are registered only on the VLC path of initializePlayer.
 */
public class LiveActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {

    // player
    protected PlayerView playerView;
    /**
     * Bundle keys under which onSaveInstanceState stores the ExoPlayer window, position and
     * play-when-ready flag. onCreate reads them back only when the ExoPlayer engine is selected.
     */
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";

    /**
     * The ExoPlayer instance. It is non-null only between initializePlayer and releasePlayer while
     * the preference is 1, and null at every other time.
     */
    protected SimpleExoPlayer player;
    /**
     * Value given to setPlayWhenReady whenever a new ExoPlayer is built. releasePlayer copies the
     * old player's flag into it, so a player rebuilt after onStop resumes in the same playing or
     * paused state.
     */
    protected boolean shouldAutoPlay;
    protected DefaultTrackSelector trackSelector;
    protected DataSource.Factory mediaDataSourceFactory;
    protected boolean playWhenReady;
    /**
     * currentWindow and playbackPosition form the seek target that initializePlayer uses.
     * C.INDEX_UNSET in currentWindow means no seek. Channel switches and reconnects set it
     * together with a position of -1, so a new stream is not sent to the previous stream's offset.
     */
    protected int currentWindow;
    protected long playbackPosition;
    protected BandwidthMeter bandwidthMeter;
    protected Timeline.Window window;
    private IjkVideoView mVideoView;

    protected Handler reconnectHandler = new Handler();
    /**
     * Rebuilds the player 5000 ms after ExoPlayer ends or fails, and after an Ijk error. Clearing
     * the window and position first stops initializePlayer from seeking into the failed session.
     * releasePlayer removes any queued run of this.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;
            initializePlayer();
        }
    };

    // control
    private LinearLayout llContent;
    private RelativeLayout rlHeader;
    private LinearLayout llRoot;
    private LinearLayout llDetails;
    private TextView tvCurrentTime;
    private TextView tvSelectedChannelNumber;
    private EditText edtSearch;
    private ListView lvChannelList;
    private EPGView epgView;
    private LinearLayout llLoadingLayout;
    private TextView tvLoading;
    private ImageView ivChannel;
    private ImageView ivChannelLock;
    private TextView tvTopicName;
    private TextView tvTopicDescription;
    private TextView tvTopicPlayTime;
    private TextView tvChannelNumber;
    private TextView tvChannelName;
    private TextView tvChannelInfo;
    private View vDivider;

    // Adapter
    private MenuListAdapter liveMenuAdapter;

    //Selected channel number
    private String selectedChannelNumber = "";
    /**
     * Delays the commit of the pending channel number. Each number or arrow key removes the queued
     * run and posts it again, so only the last key's 2000 ms countdown ends in a channel switch.
     */
    private Handler selectChannelHandler = new Handler();
    /**
     * Commits the pending channel. With no number pending it does nothing. If a channel matched,
     * it plays that channel, going through the password dialog when its category is in
     * LIVE_PARENTAL_CONTROL and is not the one already in padUnlockedCategory. Whenever a number
     * was pending, it then clears the number display, and if the overlay is in compact details
     * mode, schedules the overlay to close.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty number means there is nothing to commit, so the selection and the overlay
            // are left as they are.
            if(selectedChannelNumber.isEmpty()) {
                return;
            }
            // Null here means the digits matched no channel, so only the number label is reset
            // afterwards.
            if(selectedChannelItem != null) {
                if(LIVE_PARENTAL_CONTROL.contains(selectedChannelItem.m_sCategory_ID)) {
                    // padUnlockedCategory remembers one category at a time. Entering a second
                    // locked category asks for the password again, and playing any unrestricted
                    // channel clears the unlock.
                    if(padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        String streamURLToPlay = makeStreamURL(LiveActivity.this, selectedChannelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(selectedChannelItem);
                        // No stream has played yet in this activity, so nothing needs releasing
                        // before starting.
                        if (streamUrl == null) {
                            streamUrl = streamURLToPlay;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(streamURLToPlay)) {
                            streamUrl = streamURLToPlay;
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                        // Marks the channel as consumed, so a later commit with no new match does
                        // not replay it.
                        selectedChannelItem = null;
                    } else {
                        // Password prompt for a locked category, built anew each time it is
                        // needed.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(dialogView);

                        TextView title = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPwd = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPwd = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        // The parental_dialog layout also carries a confirm field and a
                        // set-password button. Hiding the first and relabelling the second turns
                        // the layout into a single-field check.
                        edtConfirmPwd.setVisibility(View.GONE);
                        TextView btnConfirm = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        title.setText(getString(R.string.confirm_password));
                        btnConfirm.setText(getString(R.string.confirm_password));
                        btnConfirm.setOnClickListener(v -> {
                            // Compares the entry with the "parental_password" preference, whose
                            // default is an empty string. A wrong entry shows a toast and keeps
                            // the dialog open for another try.
                            if(!edtPwd.getText().toString().equals(getSharePreferenceValue(LiveActivity.this, "parental_password", ""))){
                                Toast.makeText(LiveActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // selectedChannelItem is still set here because the dismiss listener
                            // that nulls it runs only when dialog.dismiss() is called at the end
                            // of this handler.
                            padUnlockedCategory = selectedChannelItem.m_sCategory_ID;

                            String streamURLToPlay = makeStreamURL(LiveActivity.this, selectedChannelItem.m_sStreamID);
                            epgView.setPlayingChannelItem(selectedChannelItem);
                            // When ExoPlayer is chosen and no player instance exists (for example
                            // after releasePlayer), the stream is started even if streamUrl
                            // already equals the new URL. The equality test that follows would
                            // otherwise skip it.
                            if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 1 && player == null) {
                                streamUrl = streamURLToPlay;
                                initializePlayer();
                            } else if (streamUrl == null) {
                                streamUrl = streamURLToPlay;
                                initializePlayer();
                            } else if (!streamUrl.equalsIgnoreCase(streamURLToPlay)) {
                                streamUrl = streamURLToPlay;
                                releasePlayer();
                                currentWindow = C.INDEX_UNSET;
                                playbackPosition = -1L;
                                initializePlayer();
                            }

                            dialog.dismiss();
                        });
                        // Clears the pending channel however the dialog is dismissed, so a
                        // cancelled prompt does not leave a channel queued for a later commit.
                        dialog.setOnDismissListener(dialog1 -> selectedChannelItem = null);
                        dialog.show();
                    }
                } else {
                    // Playing an unrestricted channel re-locks parental categories, so the next
                    // locked channel prompts again.
                    padUnlockedCategory = null;

                    String streamURLToPlay = makeStreamURL(LiveActivity.this, selectedChannelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(selectedChannelItem);
                    if (streamUrl == null) {
                        streamUrl = streamURLToPlay;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(streamURLToPlay)) {
                        streamUrl = streamURLToPlay;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                    selectedChannelItem = null;
                }
            }

            // Resets the typed number and its on-screen label for the next entry.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // A hidden root with visible details is the compact channel-info mode that key
            // navigation opens. detailRunnable closes it 5000 ms later.
            if(llRoot.getVisibility() == View.INVISIBLE && llDetails.getVisibility() == View.VISIBLE) {
                detailHandler.postDelayed(detailRunnable, 5000);
            }
        }
    };

    /**
     * Handler for detailRunnable. The left key removes and re-posts it, so repeated presses extend
     * the 5000 ms display; showGuide removes it so the full guide stays open.
     */
    private Handler detailHandler = new Handler();
    /**
     * Closes the compact info overlay. It hides the guide content, restores the root and header
     * rows, hides the details panel when "skin_epg" is true (its default), and hides the caption
     * and audio-track buttons that the left key revealed.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            llContent.setVisibility(View.GONE);
            llRoot.setVisibility(View.VISIBLE);
            rlHeader.setVisibility(View.VISIBLE);
            if(Boolean.parseBoolean(getSharePreferenceValue(LiveActivity.this, "skin_epg", String.valueOf(true)))) {
                llDetails.setVisibility(View.GONE);
            }
            if(btnCloseCaption != null)
                btnCloseCaption.setVisibility(View.GONE);
            if(btnAudioTrack != null)
                btnAudioTrack.setVisibility(View.GONE);
        }
    };

    //VLC Player
    private SurfaceView mVideoSurface = null;
    /**
     * The LibVLC engine and its player. Each initializePlayer call on the VLC path creates both
     * afresh, and releasePlayer releases them together.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    /**
     * mHandler and mRunnable collapse bursts of frame layout changes into one updateVideoSurfaces
     * call: the layout listener removes any queued run before posting a new one.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = () -> updateVideoSurfaces();
    private FrameLayout mVideoSurfaceFrame = null;
    /**
     * Created lazily on the VLC path and added to mVideoSurfaceFrame there. releasePlayer removes
     * it from the frame and sets it to null.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;

    /**
     * Clock handler. runnableUpdateTime re-posts itself every UPDATE_TIME_DELAY ms from onCreate
     * until onBackPressed or onDestroy removes it.
     */
    private Handler m_timeHandler = new Handler();
    private ImageView ivPlayBtn;
    private final Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(this, UPDATE_TIME_DELAY);
        }
    };

    /**
     * URL of the most recently chosen stream. It is null until the first channel is picked, and
     * onStart or onResume restart playback only when it is non-empty.
     */
    private String streamUrl;
    /**
     * Channel found by number entry or the up/down keys, waiting for selectChannelRunnable. Each
     * new key clears it before searching again.
     */
    private ChannelItem selectedChannelItem;
    /**
     * Category ID unlocked by the last correct parental password, or null.
     */
    private String padUnlockedCategory;

    /**
     * The inactivity warning being shown, kept so continuePlayRunnable can dismiss it before
     * stopping playback.
     */
    private AlertDialog dialog;
    /**
     * True for 2000 ms after the first back press while playing; a second press inside that window
     * exits. It is also set just before leaving.
     */
    private Boolean doubleBackToExitPressedOnce = false;

    // Warns the user after a long period without interaction while playing
    private Handler userInteractionHandler = new Handler();
    /**
     * Builds the warning dialog and arms continuePlayRunnable for 120000 ms (two minutes).
     * Answering the dialog within that time cancels the stop through the dismiss listener.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));
            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dialogInterface.dismiss());
            dialog = builder.create();
            // Any dismissal, including the OK button, cancels the pending stop, so only a warning
            // left unanswered leads to continuePlayRunnable.
            dialog.setOnDismissListener(dialogInterface -> continuePlayHandler.removeCallbacks(continuePlayRunnable));
            dialog.show();

            // An AlertDialog creates its buttons only when shown, so this styling must follow
            // show(). The button is centred by changing its LinearLayout gravity.
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            params.gravity = Gravity.CENTER;
            btnPositive.setLayoutParams(params);

            continuePlayHandler.postDelayed(continuePlayRunnable, 120000);
        }
    };

    // Stops playback when the warning is left unanswered and asks whether to continue
    private Handler continuePlayHandler = new Handler();
    /**
     * Closes the warning, stops the active engine without releasing it, then asks whether to
     * continue. Yes re-prepares the stream and re-arms the 14400000 ms (four-hour) warning; No
     * finishes the activity.
     */
    private Runnable continuePlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Uses the same three-way engine choice as initializePlayer. Each stop has a null
            // check because the engine may already be released.
            if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 1) {
                if (player != null) {
                    player.stop();
                }
            } else if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 0) {
                if (mVideoView != null) {
                    mVideoView.stopPlayback();
                }
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.skin_confirm_dialog, null, false);
            final Dialog confirmDialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
            confirmDialog.setContentView(dialogView);

            ((TextView) confirmDialog.findViewById(R.id.tvDescription)).setText(getString(R.string.user_interaction_check_play_continue));
            ((TextView) confirmDialog.findViewById(R.id.ID_BUTTON_OK)).setText(getString(R.string.yes));
            // initializePlayer rebuilds or re-prepares the stopped engine on the current
            // streamUrl.
            confirmDialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
                initializePlayer();
                userInteractionHandler.postDelayed(userInteractionRunnable, 14400000L);
                confirmDialog.dismiss();
            });
            ((TextView) confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL)).setText(getString(R.string.no));
            confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
                finish();
                confirmDialog.dismiss();
            });
            confirmDialog.show();
        }
    };

    /**
     * Sets up the screen in a fixed order: ExoPlayer state when that engine is chosen, then views
     * through initControl, then listeners through setEventListener. Next it builds the guide from
     * already-loaded categories or starts the fetch chain, and finally it starts the clock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // Keeps the display awake for the whole activity, not only while video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            // A fresh start plays from the default position; a recreated activity restores what
            // onSaveInstanceState stored.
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
            bandwidthMeter = new DefaultBandwidthMeter();
            // The bandwidth meter is passed as the transfer listener, so it measures downloads
            // made through this factory. initializePlayer needs this factory before any ExoPlayer
            // source can be created.
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, com.google.android.exoplayer2.util.Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            window = new Timeline.Window();
        }

        // initControl must run first because setEventListener attaches listeners to the views it
        // finds.
        initControl();
        setEventListener();

        // Categories already loaded by an earlier visit skip the network chain, because the list
        // is static. The abort branch of onBackPressed empties the list, so an interrupted load is
        // fetched again next time.
        if(CHANNEL_CATEGORY_LIST.size() > 0)
            updateEpg();
        else
            getLiveCategory();

        // The first clock update comes only after UPDATE_TIME_DELAY.
        m_timeHandler.postDelayed(runnableUpdateTime, UPDATE_TIME_DELAY);
    }

    /**
     * Handles back in priority order: abort an unfinished load and leave, close an open guide over
     * playing video, ask for a second press while playing full screen, or otherwise leave. Both
     * leaving paths first clear the guide selection and remove the clock and idle-warning
     * callbacks.
     */
    @Override
    public void onBackPressed() {
        if(llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            boolean isStillLoading;
            // What counts as still loading differs per engine. For ExoPlayer it means no player
            // exists yet; for Ijk or VLC it means a view or player exists but is not playing. A
            // null Ijk view or VLC player does not count as loading.
            if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                isStillLoading = player == null;
            } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                isStillLoading = mVideoView != null && !mVideoView.isPlaying();
            } else {
                isStillLoading = mMediaPlayer != null && !mMediaPlayer.isPlaying();
            }

            if(isStillLoading) {
                // Abort the pending list requests and leave
                AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
                CHANNEL_CATEGORY_LIST.clear();
                doubleBackToExitPressedOnce = true;

                epgView.clearSelection();
                m_timeHandler.removeCallbacks(runnableUpdateTime);
                this.userInteractionHandler.removeCallbacks(this.userInteractionRunnable);
                super.onBackPressed();
                return;
            }
        }

        // For ExoPlayer, playing means a player exists and its view is visible, not that frames
        // are advancing; the other engines ask the player itself.
        boolean isPlaying;
        if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            isPlaying = player != null && playerView != null && playerView.getVisibility() == View.VISIBLE;
        } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            isPlaying = mVideoView != null && mVideoView.isPlaying();
        } else {
            isPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
        }

        // With video running and the guide open, back only closes the guide and the loading
        // overlay.
        if(isPlaying && llContent != null && llContent.getVisibility() == View.VISIBLE) {
            hideGuide();
            llLoadingLayout.setVisibility(View.GONE);
            return;
        }

        // The first back press while playing full screen shows a hint and opens a 2000 ms window;
        // a second press inside it reaches the exit code.
        if(!doubleBackToExitPressedOnce && isPlaying && llContent != null && llContent.getVisibility() != View.VISIBLE) {
            doubleBackToExitPressedOnce=true;
            Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
            return;
        }

        doubleBackToExitPressedOnce = true;
        epgView.clearSelection();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        this.userInteractionHandler.removeCallbacks(this.userInteractionRunnable);
        super.onBackPressed();
    }

    /**
     * On API levels above M (24 and up) the player is built in onStart and released in onStop. On
     * M and below, onResume and onPause do it, so exactly one pair of lifecycle callbacks owns the
     * player on any device.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (SDK_INT > Build.VERSION_CODES.M) {
            // Only restarts a stream picked earlier; the selection code starts the first channel.
            if(streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SDK_INT <= Build.VERSION_CODES.M) {
            if(streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
        // Reminders are saved as JSON under "ReminderArray" on every pause, so changes made from
        // the long-press menu outlast the activity.
        Utils.setSharePreferenceValue(this, "ReminderArray", new Gson().toJson(REMINDER_TOPIC_ARRAY));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    /**
     * Removes the clock, idle-warning and continue-prompt callbacks so these three do not fire
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        continuePlayHandler.removeCallbacks(continuePlayRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only ExoPlayer keeps a resumable position. updateStartPosition does nothing once the
        // player is released; in that case the values releasePlayer captured are the ones written.
        if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Every touch or key press cancels the idle warning and, while the chosen engine is playing,
     * re-arms it for 14400000 ms (four hours). A press made while nothing plays leaves no warning
     * pending.
     */
    @Override
    public void onUserInteraction() {
        this.userInteractionHandler.removeCallbacks(this.userInteractionRunnable);

        if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null && player.getPlayWhenReady()) {
                this.userInteractionHandler.postDelayed(this.userInteractionRunnable, 14400000L);
            }
        } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying()) {
                this.userInteractionHandler.postDelayed(this.userInteractionRunnable, 14400000L);
            }
        } else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                this.userInteractionHandler.postDelayed(this.userInteractionRunnable, 14400000L);
            }
        }
        super.onUserInteraction();
    }

    /**
     * Copies the ExoPlayer's window, position and play-when-ready flag into the fields that
     * initializePlayer and onSaveInstanceState read. A null player leaves the last saved values in
     * place.
     */
    protected void updateStartPosition() {
        if(player == null) {
            return;
        }

        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    /**
     * Translates ExoPlayer callbacks into the loading overlay, the caption and audio-track lists,
     * and delayed reconnects. initializePlayer attaches a new instance to each player it builds.
     */
    protected class PlayerEventListener implements Player.EventListener {
        /**
         * Buffering shows the loading layout and ready hides it. Here, as in the other engines'
         * callbacks, tvLoading is toggled opposite to llLoadingLayout.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            } else if (playbackState != Player.STATE_ENDED && playWhenReady) {
                // This prevents the screen from getting dim/lock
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
            // The lists are filled once per prepared stream. initializePlayer clears both before
            // prepare, and an empty audio list marks them as not yet filled. The subtitle list
            // always starts with the Disable entry, so a size of one means no subtitle languages.
            if(audioTrackList.size() == 0) {
                subTitleTrackList.clear();
                subTitleTrackList.add(getString(R.string.disable));

                // Only the first format of each track group is inspected. Groups with no formats
                // or no sample MIME type are skipped.
                for(int index = 0; index < trackGroups.length; index++) {
                    if(trackGroups.get(index) == null) {
                        continue;
                    }

                    if(trackGroups.get(index).length <= 0) {
                        continue;
                    }

                    if(trackGroups.get(index).getFormat(0).sampleMimeType == null) {
                        continue;
                    }

                    // Audio groups are added by language code with no duplicate check; groups
                    // without a language stay out of the menu.
                    if(Objects.requireNonNull(trackGroups.get(index).getFormat(0).sampleMimeType).startsWith("audio")) {
                        if(trackGroups.get(index).getFormat(0).language != null && !Objects.requireNonNull(trackGroups.get(index).getFormat(0).language).isEmpty()) {
                            audioTrackList.add(trackGroups.get(index).getFormat(0).language);
                        }
                    }

                    // Text tracks are recognised by an application/ MIME type prefix. Each
                    // language is listed once, and blank or absent languages are skipped.
                    if(Objects.requireNonNull(trackGroups.get(index).getFormat(0).sampleMimeType).startsWith("application")) {
                        if(!subTitleTrackList.contains(trackGroups.get(index).getFormat(0).language)) {
                            if(trackGroups.get(index).getFormat(0).language != null && !trackGroups.get(index).getFormat(0).language.isEmpty()) {
                                subTitleTrackList.add(trackGroups.get(index).getFormat(0).language);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Connectivity is checked on a worker thread and the UI changes are posted back. When
            // offline, the player is stopped and its view hidden. In both cases a reconnect is
            // queued 5000 ms later, so repeated errors keep retrying at that pace.
            new Thread(() -> {
                if(Utils.getConnectivityStatus(LiveActivity.this) != Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(LiveActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        if (player != null) {
                            player.stop();
                        }
                        playerView.setVisibility(View.INVISIBLE);
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                }
            }).start();
            reconnectHandler.postDelayed(reconnectRunnable, 5000);
        }
    }

    /**
     * Applies the background, then binds the views. Skin index 0 sets the stock drawable, but a
     * loaded bitmap background replaces it. Without a bitmap, a GIF background is shown, animated
     * unless bIsFireStick is set.
     */
    @Override
    protected void initControl() {
        super.initControl();

        FrameLayout flRoot = findViewById(R.id.ID_FL_ROOT);
        if(Integer.parseInt(getSharePreferenceValue(this, "current_skin_index", String.valueOf(0))) == 0) {
            flRoot.setBackgroundResource(R.drawable.background);
        }
        if (bitmapBackground != null) {
            flRoot.setBackground(bitmapBackground);
            findViewById(R.id.ID_GIF_BACKGROUND).setVisibility(View.GONE);
        } else if (gifBackground != null) {
            flRoot.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(gifBackground);
            if (!bIsFireStick) {
                gifImageView.startAnimation();
            }
        }

        llContent = findViewById(R.id.ID_LL_CONTENT);
        rlHeader = findViewById(R.id.ID_RL_HEADER);
        llRoot = findViewById(R.id.ID_LL_ROOT);
        llDetails = findViewById(R.id.ID_LL_DETAILS);
        // With "skin_epg" true (the default) the details panel starts hidden; the same rule is
        // applied again wherever the overlay is restored.
        if(Boolean.parseBoolean(getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
            llDetails.setVisibility(View.GONE);
        }
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        lvChannelList = findViewById(R.id.ID_CHANNEL_LIST);
        lvChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Setup Adapter
        liveMenuAdapter = new MenuListAdapter(LiveActivity.this, CHANNEL_CATEGORY_LIST);
        // The adapter is built on CHANNEL_CATEGORY_LIST; later code calls notifyDataSetChanged
        // after the list or its counts change.
        lvChannelList.setAdapter(liveMenuAdapter);

        epgView = findViewById(R.id.ID_LIVE_GUIDE);
        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        ivChannelLock = findViewById(R.id.ID_IMG_LOCK);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        tvChannelInfo = findViewById(R.id.ID_TEXT_CHANNEL_INFO);
        vDivider = findViewById(R.id.ID_DIVIDER);

        // Only the selected engine's view is bound and the other engine fields stay null. This is
        // why engine-specific code repeats the same preference test before touching them.
        if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        }
        else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
        }
        else {
            mVideoSurface = findViewById(R.id.video_surface);
        }

        // The frame around the video receives the clicks and remote keys handled in
        // setEventListener, whichever engine draws into it.
        mVideoSurfaceFrame = findViewById(R.id.ID_FL_VIDEO_SURFACE);
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    /**
     * Wires up input: clicks and keys on the video frame, search typing, the category list, the
     * guide callbacks, the play button, and the caption and audio-track buttons when present.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setEventListener() {
        // A click on the video opens the guide. showGuide makes the frame non-clickable and
        // hideGuide restores it.
        mVideoSurfaceFrame.setOnClickListener(v -> {
            Log.e("onClickEvent","passed");
            showGuide();
        });

        // Digits and up/down act on key release, so a held key does not act once per auto-repeated
        // key-down; forward-delete acts on key-down. Left opens compact info and right pauses or
        // shows media info, both only while video plays.
        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // keyCode and the event's code are the same value here;
                        // selectChannelByNumber handles digits, forward-delete and up/down.
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        // Left acts only while the guide is closed. The empty branches are the
                        // "playing" cases and fall through to the overlay code; when the selected
                        // engine is not playing, the key is consumed with no effect.
                        if(llContent != null && llContent.getVisibility() != View.VISIBLE) {
                            if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) {
                            } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) {
                            } else if(mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                                return true;
                            }

                            // Compact mode: the header and root rows are hidden, the details are
                            // shown, and the playing channel's current programme is filled in.
                            rlHeader.setVisibility(View.INVISIBLE);
                            llRoot.setVisibility(View.INVISIBLE);
                            llDetails.setVisibility(View.VISIBLE);

                            llContent.setVisibility(View.VISIBLE);
                            if(epgView != null && epgView.getPlayingChannelItem() != null) {
                                showSelectedTopicInfo(epgView.getPlayingChannelItem());
                            }

                            if (btnCloseCaption != null) {
                                btnCloseCaption.setVisibility(View.VISIBLE);
                                btnCloseCaption.requestFocus();
                            }
                            if (btnAudioTrack != null) {
                                btnAudioTrack.setVisibility(View.VISIBLE);
                            }

                            // Removing before re-posting lets each left press restart the 5000 ms
                            // countdown instead of stacking timers.
                            detailHandler.removeCallbacks(detailRunnable);
                            detailHandler.postDelayed(detailRunnable, 5000);
                        }
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        // The same playing test as for the left key; when nothing plays, the key
                        // is consumed.
                        if(llContent != null && llContent.getVisibility() != View.VISIBLE) {
                            if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) {
                            } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) {
                            } else if(mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                                return true;
                            }

                            // "enable_live_pause" (default false) turns right into a stop with a
                            // play button to resume. Otherwise right opens the media and network
                            // info dialog.
                            if(Boolean.parseBoolean(getSharePreferenceValue(this, "enable_live_pause", String.valueOf(false)))) {
                                if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) {
                                    player.stop();
                                } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                                    mVideoView.stopPlayback();
                                } else {
                                    mMediaPlayer.stop();
                                }

                                // Focus moves to the play button so the next confirm press reaches
                                // its click listener, which re-prepares the stream.
                                ivPlayBtn.setVisibility(View.VISIBLE);
                                ivPlayBtn.requestFocus();
                            } else {
                                showMediaInfo();
                            }
                        }
                        return true;
                    }
                // Returns unhandled events unconsumed. This includes right-key events other than
                // release, because the right case has no break and falls through to here.
                default:
                    return false;
            }
            return false;
        });

        // EditText text changed listener
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the guide from the full channel list.
                searchChannel(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        lvChannelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Resets every visible row to normal size and enlarges the selected one by 10%,
                // each over 200 ms.
                for (int index = 0; index < lvChannelList.getChildCount(); index++) {
                    lvChannelList.getChildAt(index).animate().scaleX(1f).scaleY(1f).setDuration(200);
                }
                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Gaining focus moves the list selection to the active category, so focus lands on the row
        // the guide is showing.
        lvChannelList.setOnFocusChangeListener((v, hasFocus) -> lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex()));

        // A click makes the row the active category, redraws the menu to mark it, then refilters
        // the guide.
        lvChannelList.setOnItemClickListener((parent, view, position, id) -> {
            liveMenuAdapter.setActiveMenuIndex(position);
            liveMenuAdapter.notifyDataSetChanged();

            // Updating channel live based on selected category
            filterChannel(position);
        });

        epgView.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int position, ChannelItem channelItem) {
                // Handles the same three cases as selectChannelRunnable. A locked category not yet
                // unlocked prompts for the password, an unlocked one plays directly, and an
                // unrestricted one plays and re-locks. Here the guide is closed before playback
                // starts.
                if(LIVE_PARENTAL_CONTROL.contains(channelItem.m_sCategory_ID)) {
                    if(padUnlockedCategory != null && padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        String streamURLToPlay = makeStreamURL(LiveActivity.this, channelItem.m_sStreamID);
                        hideGuide();
                        epgView.setPlayingChannelItem(channelItem);
                        if (streamUrl == null) {
                            streamUrl = streamURLToPlay;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(streamURLToPlay)) {
                            streamUrl = streamURLToPlay;
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                    } else {
                        LayoutInflater inflater = (LayoutInflater) LiveActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(dialogView);

                        TextView title = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPwd = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPwd = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPwd.setVisibility(View.GONE);
                        TextView btnConfirm = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        title.setText(getString(R.string.confirm_password));
                        btnConfirm.setText(getString(R.string.confirm_password));
                        // A wrong password leaves the dialog open. A right one unlocks the
                        // category, closes the guide and switches stream only if the URL differs.
                        btnConfirm.setOnClickListener(v -> {
                            if(!edtPwd.getText().toString().equals(getSharePreferenceValue(LiveActivity.this, "parental_password", ""))){
                                Toast.makeText(LiveActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                padUnlockedCategory = channelItem.m_sCategory_ID;

                                String streamURLToPlay = makeStreamURL(LiveActivity.this, channelItem.m_sStreamID);
                                hideGuide();
                                epgView.setPlayingChannelItem(channelItem);

                                if (streamUrl == null) {
                                    streamUrl = streamURLToPlay;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(streamURLToPlay)) {
                                    streamUrl = streamURLToPlay;
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                }

                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }

                } else {
                    padUnlockedCategory = null;

                    String streamURLToPlay = makeStreamURL(LiveActivity.this, channelItem.m_sStreamID);
                    hideGuide();
                    epgView.setPlayingChannelItem(channelItem);
                    if (streamUrl == null) {
                        streamUrl = streamURLToPlay;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(streamURLToPlay)) {
                        streamUrl = streamURLToPlay;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                }
            }

            // Favorites are keyed by channel number, so channels sharing a number share a favorite
            // state. Counts are recomputed so the favorites row shows the new total.
            @Override
            public void onFavoriteClicked(int position, ChannelItem channelItem) {
                if(FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum))
                    FAVORITE_CHANNEL_ARRAY.remove(channelItem.m_sTvNum);
                else
                    FAVORITE_CHANNEL_ARRAY.add(channelItem.m_sTvNum);

                calculateCountForCategory();
                liveMenuAdapter.notifyDataSetChanged();
            }

            // Offers a favorite toggle for the channel row. For the pressed programme it offers
            // removal of a matching reminder, or a new reminder when the programme starts in the
            // future. A programme that has already started and has no reminder gets no reminder
            // entry.
            @Override
            public void onLongClicked(int position, ItemTopic itemTopic) {
                LayoutInflater inflater = (LayoutInflater) LiveActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                final View dialogView = inflater.inflate(R.layout.context_menu_dialog, null, false);
                final Dialog dialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
                dialog.setContentView(dialogView);

                ListView lvMenu = dialogView.findViewById(R.id.ID_CONTEXT_MENU);
                // position is the channel's row in EPG_FILTERED_DATA, the list the guide shows.
                ArrayList<String> arrayMenu = new ArrayList<>();

                // favorite menu
                if(FAVORITE_CHANNEL_ARRAY.contains(EPG_FILTERED_DATA.get(position).m_sTvNum))
                    arrayMenu.add(getString(R.string.remove_from_favorite));
                else
                    arrayMenu.add(getString(R.string.add_to_favorite));

                // reminder menu
                int reminderOption = -1;
                // Finds the first stored reminder that IsSameWith treats as this programme; its
                // index is kept for removal.
                for(int i = 0; i < REMINDER_TOPIC_ARRAY.size(); i++) {
                    if(REMINDER_TOPIC_ARRAY.get(i).IsSameWith(itemTopic)) {
                        reminderOption = i;
                        break;
                    }
                }
                final int finalReminderOption = reminderOption;
                if(finalReminderOption != -1) {
                    arrayMenu.add(getString(R.string.remove_from_reminder));
                } else if(itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.after(Utils.CurrentTime())) {
                    arrayMenu.add(getString(R.string.add_to_reminder));
                }

                ContextMenuAdapter adapter = new ContextMenuAdapter(LiveActivity.this, arrayMenu);
                lvMenu.setAdapter(adapter);
                lvMenu.setOnItemClickListener((parent, view, position1, id) -> {
                    TextView tvTxtView = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    // The action is chosen by comparing the clicked row's text with string
                    // resources, so the menu labels must stay distinct from one another.
                    if(tvTxtView.getText().toString().equals(getString(R.string.remove_from_favorite)) ||
                       tvTxtView.getText().toString().equals(getString(R.string.add_to_favorite)))
                        onFavoriteClicked(position, EPG_FILTERED_DATA.get(position));
                    else {
                        // Removal uses the reminder index found when the menu was built.
                        if(tvTxtView.getText().toString().equals(getString(R.string.add_to_reminder)))
                            REMINDER_TOPIC_ARRAY.add(itemTopic);
                        else
                            REMINDER_TOPIC_ARRAY.remove(finalReminderOption);
                    }
                    dialog.dismiss();
                });
                dialog.show();
            }

            @Override
            public void onEventClicked(int position, int positionOfDay, ItemTopic itemTopic) {
                // Selecting a programme only refreshes the info panel; playback changes only on
                // channel clicks.
                updateSelectedTopicInfo();
            }

            @Override
            public void onSelectedChannelByNumber(int position) {
                // selectChannelByNumber treats the value it receives as a key code, the same as
                // keys pressed on the video frame.
                selectChannelByNumber(position);
            }

            @Override
            public void onResetButtonClicked() {
                // Reset redraws the guide with the same recalculateAndRedraw(true) call used after
                // every filter.
                epgView.recalculateAndRedraw(true);
            }
        });

        // Resumes after a right-key stop: the stopped engine is prepared again on the current
        // streamUrl, and focus returns to the video frame for further keys.
        ivPlayBtn.setOnClickListener(view -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });

        // The caption button may be absent. Its menu is built from a different track source for
        // each engine.
        if(btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(view -> {
                if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 1) {
                    // A single entry is just Disable, so there is nothing to choose.
                    if(subTitleTrackList.size() <= 1) {
                        return;
                    }

                    Context wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, btnCloseCaption);

                    for(String subTitle : subTitleTrackList) {
                        if(subTitle != null && !subTitle.isEmpty()) {
                            if(subTitle.equals(getString(R.string.disable))) {
                                popupMenu.getMenu().add(getString(R.string.disable));
                            } else {
                                // Languages appear under their own name with the first letter
                                // capitalised; for example, code "fr" gives "français", shown as
                                // "Français".
                                Locale objLocale = new Locale(subTitle);
                                String languageName = objLocale.getDisplayLanguage(objLocale);
                                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                popupMenu.getMenu().add(languageName);
                            }
                        }
                    }

                    // The chosen title is mapped back to a language code by rebuilding the same
                    // names, and the first match wins. Disable only hides the subtitle view. A
                    // language becomes the preferred text language and the view is shown again.
                    popupMenu.setOnMenuItemClickListener(item -> {
                        if (trackSelector == null) {
                            return true;
                        }

                        for(String subTitle : subTitleTrackList) {
                            if(subTitle == null || subTitle.isEmpty()) {
                                continue;
                            }
                            if(subTitle.equals(getString(R.string.disable))) {
                                if(item.getTitle().toString().equals(getString(R.string.disable))) {
                                    playerView.getSubtitleView().setVisibility(View.GONE);
                                    return true;
                                } else {
                                    continue;
                                }
                            }

                            Locale objLocale = new Locale(subTitle);
                            String languageName = objLocale.getDisplayLanguage(objLocale);
                            languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                            if (languageName.equals(item.getTitle().toString())) {
                                trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(subTitle));
                                playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                return true;
                            }
                        }
                        return true;
                    });

                    popupMenu.show();
                }
                else if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 0) {
                    // Ijk branch: Disable is always the first entry, and the menu is shown only
                    // when at least one timed-text track exists.
                    if(mVideoView == null || mVideoView.getTrackInfo().length <= 0) {
                        return;
                    }

                    ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                    Context wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, btnCloseCaption);
                    int subTitleCount = 0;
                    popupMenu.getMenu().add(R.string.disable);
                    for(ITrackInfo trackInfo : trackInfos) {
                        if(trackInfo == null) {
                            continue;
                        }

                        if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                            Locale objLocale = new Locale(trackInfo.getLanguage());
                            String languageName = objLocale.getDisplayLanguage(objLocale);
                            languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                            popupMenu.getMenu().add(languageName);
                            subTitleCount++;
                        }
                    }

                    if(subTitleCount == 0){
                        return;
                    }

                    popupMenu.setOnMenuItemClickListener(item -> {
                        if(item.getTitle().toString().equals(getString(R.string.disable))) {
                            // currentSubTitleIndex is an index into the track info array, as
                            // selectTrack and deselectTrack take it; -1 means no subtitle is
                            // selected.
                            if(currentSubTitleIndex > -1) {
                                mVideoView.deselectTrack(currentSubTitleIndex);
                            }
                            currentSubTitleIndex = -1;
                            return true;
                        }

                        // Matching rebuilds the display names, so two tracks with the same
                        // language resolve to the first one.
                        for(int index = 0; index < trackInfos.length; index++) {
                            if(trackInfos[index] == null) {
                                continue;
                            }

                            if (trackInfos[index].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                Locale objLocale = new Locale(trackInfos[index].getLanguage());
                                String languageName = objLocale.getDisplayLanguage(objLocale);
                                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                if (languageName.equals(item.getTitle().toString())) {
                                    // Choosing the track that is already active is skipped.
                                    if(currentSubTitleIndex != index) {
                                        currentSubTitleIndex = index;
                                        mVideoView.selectTrack(currentSubTitleIndex);
                                    }
                                    return true;
                                }
                            }
                        }
                        return true;
                    });

                    popupMenu.show();
                }
                else {
                    // VLC branch: lists every subtitle track by its own name. A count of one or
                    // less is treated as nothing to choose.
                    if(mMediaPlayer == null || mMediaPlayer.getSpuTracksCount() <= 1) {
                        return;
                    }

                    final MediaPlayer.TrackDescription[] spuTracks = mMediaPlayer.getSpuTracks();
                    PopupMenu popupMenu = new PopupMenu(LiveActivity.this, btnCloseCaption);
                    for (MediaPlayer.TrackDescription spuTrack : spuTracks) {
                        popupMenu.getMenu().add(spuTrack.name);
                    }

                    popupMenu.setOnMenuItemClickListener(item -> {
                        // The chosen title is found by position with a case-insensitive name
                        // match, and that track's id is applied.
                        int selectedSpuTrackIndex = 0;
                        for(MediaPlayer.TrackDescription spuTrack : spuTracks) {
                            if(spuTrack.name.equalsIgnoreCase(item.getTitle().toString())) {
                                break;
                            }
                            selectedSpuTrackIndex++;
                        }
                        mMediaPlayer.setSpuTrack(spuTracks[selectedSpuTrackIndex].id);
                        return true;
                    });
                    popupMenu.show();
                }
            });
        }

        // Follows the caption menu's pattern. ExoPlayer needs more than one language-tagged audio
        // track, Ijk at least two audio tracks, and VLC a track count above one.
        if(btnAudioTrack != null) {
            btnAudioTrack.setOnClickListener(view -> {
                if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 1) {
                    // Fewer than two languages leaves nothing to switch.
                    if (audioTrackList.size() <= 1) {
                        return;
                    }

                    Context wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, btnAudioTrack);
                    for (String audioTrack : audioTrackList) {
                        if(audioTrack != null && !audioTrack.isEmpty()) {
                            Locale objLocale = new Locale(audioTrack);
                            String languageName = objLocale.getDisplayLanguage(objLocale);
                            languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                            popupMenu.getMenu().add(languageName);
                        }
                    }

                    popupMenu.setOnMenuItemClickListener(item -> {
                        if (trackSelector == null) {
                            return true;
                        }

                        for (String audioTrack : audioTrackList) {
                            if (audioTrack == null || audioTrack.isEmpty()) {
                                continue;
                            }

                            Locale objLocale = new Locale(audioTrack);
                            String languageName = objLocale.getDisplayLanguage(objLocale);
                            languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                            if (languageName.equals(item.getTitle().toString())) {
                                // The choice becomes the preferred audio language, which the track
                                // selector applies to the current stream.
                                trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(audioTrack));
                                return true;
                            }
                        }
                        return true;
                    });

                    popupMenu.show();
                }
                else if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 0) {
                    if(mVideoView == null || mVideoView.getTrackInfo().length <= 0) {
                        return;
                    }

                    ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                    Context wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, btnAudioTrack);
                    int audioTrackCount = 0;
                    for(ITrackInfo trackInfo : trackInfos) {
                        if(trackInfo == null) {
                            continue;
                        }

                        if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            Locale objLocale = new Locale(trackInfo.getLanguage());
                            String languageName = objLocale.getDisplayLanguage(objLocale);
                            languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                            popupMenu.getMenu().add(languageName);
                            audioTrackCount++;
                        }
                    }

                    // A single audio track leaves nothing to switch, so the menu is not shown.
                    if(audioTrackCount < 2){
                        return;
                    }

                    popupMenu.setOnMenuItemClickListener(item -> {
                        for(int index = 0; index < trackInfos.length; index++) {
                            if(trackInfos[index] == null) {
                                continue;
                            }

                            if (trackInfos[index].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                Locale objLocale = new Locale(trackInfos[index].getLanguage());
                                String languageName = objLocale.getDisplayLanguage(objLocale);
                                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                                if (languageName.equals(item.getTitle().toString())) {
                                    // Choosing the audio track that is already active is skipped.
                                    if(currentAudioTrackIndex != index) {
                                        currentAudioTrackIndex = index;
                                        mVideoView.selectTrack(currentAudioTrackIndex);
                                    }
                                    return true;
                                }
                            }
                        }
                        return true;
                    });

                    popupMenu.show();
                }
                else {
                    if(mMediaPlayer == null || mMediaPlayer.getAudioTracksCount() <= 1) {
                        return;
                    }

                    final MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
                    PopupMenu popupMenu = new PopupMenu(LiveActivity.this, btnAudioTrack);
                    for (MediaPlayer.TrackDescription audioTrack : audioTracks) {
                        popupMenu.getMenu().add(audioTrack.name);
                    }

                    popupMenu.setOnMenuItemClickListener(item -> {
                        int selectedAudioTrackIndex = 0;
                        for(MediaPlayer.TrackDescription audioTrack : audioTracks) {
                            if(audioTrack.name.equalsIgnoreCase(item.getTitle().toString())) {
                                break;
                            }
                            selectedAudioTrackIndex++;
                        }
                        // The matched track's id, not its position, is passed to setAudioTrack.
                        mMediaPlayer.setAudioTrack(audioTracks[selectedAudioTrackIndex].id);
                        return true;
                    });
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Fills the info panel with a channel's logo, number, name and the programme at its
     * current-topic index. It is used where the guide cursor cannot point at the channel: for the
     * playing channel on the left key, or a number match with no guide row.
     */
    private void showSelectedTopicInfo(ChannelItem channelItem) {
        vDivider.setVisibility(View.VISIBLE);

        // Logos are cached by icon URL in CHANNEL_IMAGE_CACHE. On a miss, a Picasso Target is
        // stored in CHANNEL_IMAGE_TARGET_CACHE, because Picasso holds targets only weakly and an
        // unstored one could be collected before the image arrives.
        if (CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            Bitmap bitmap = CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            ivChannel.setBackground(background);
        } else {
            if (!CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
                CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Success caches the bitmap, shows it and drops the held target.
                        CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(background);
                        CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure the app logo is scaled to the logo box and cached under the
                        // icon URL, so later calls hit the cache instead of retrying the download.
                        // The panel itself is not updated in this call.
                        if(Utils.bitmapLogo == null) {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            // The scale factors map the logo onto the box; for example, a box 340
                            // px wide over a 680 px wide logo gives 0.5.
                            float scaleWidth = (float)getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / bitmap.getWidth();
                            float scaleHeight = (float)getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / bitmap.getHeight();

                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);

                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                            CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                        } else {
                            CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                });

                // A blank icon URL starts no download.
                if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(this, channelItem.m_sStreamIcon,
                            getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                            getResources().getDimensionPixelSize(R.dimen.img_size_45dp), CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
                }
            }
        }

        tvChannelNumber.setText(channelItem.m_sTvNum);
        tvChannelName.setText(channelItem.m_sTvName);

        // ChannelItem.getCurrentTopicIndex decides which programme is current.
        ItemTopic itemTopic = channelItem.m_arrItemTopic.get(channelItem.getCurrentTopicIndex());
        tvTopicName.setText(itemTopic.m_sTitle);
        // Placeholder programmes have null times and show the "unlimited" text instead of a time
        // range.
        if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {
            String playing_time = Utils.getShortTime(this, itemTopic.m_dateTopicStart.getTime())
                    + " - " + Utils.getShortTime(this, itemTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTime.setText(playing_time);
        } else {
            tvTopicPlayTime.setText(R.string.unlimited);
        }
        tvTopicDescription.setText(itemTopic.m_sDescription);
    }

    /**
     * Fills the info panel from the guide's selected channel and programme. With no data, no
     * selected channel or no selected programme, every field is emptied and the divider and lock
     * icon are hidden.
     */
    private void updateSelectedTopicInfo() {
        if(epgView == null || EPG_FILTERED_DATA.size() == 0 || epgView.getSelectedChannelIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            tvChannelInfo.setText("");
            vDivider.setVisibility(View.GONE);
            ivChannelLock.setVisibility(View.GONE);
            return;
        }
        // The selected index refers to EPG_FILTERED_DATA, the list the guide draws.
        ChannelItem channelItem = EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());

        if(epgView.getSelectedTopicIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            tvChannelInfo.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
            return;
        }
        vDivider.setVisibility(View.VISIBLE);

        if (CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            Bitmap bitmap = CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            ivChannel.setBackground(background);
        } else {
            if (!CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
                CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(background);
                        CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if(Utils.bitmapLogo == null) {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            float scaleWidth = (float)getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / bitmap.getWidth();
                            float scaleHeight = (float)getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / bitmap.getHeight();

                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);

                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                            CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                        } else {
                            CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                });

                if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(this, channelItem.m_sStreamIcon,
                            getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                            getResources().getDimensionPixelSize(R.dimen.img_size_45dp), CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
                }
            }
        }

        tvChannelNumber.setText(channelItem.m_sTvNum);
        tvChannelName.setText(channelItem.m_sTvName);
        // For example, number "101" and name "News" give "101 | News".
        tvChannelInfo.setText(String.format("%s | %s", channelItem.m_sTvNum, channelItem.m_sTvName));
        // The lock icon marks every channel whose category is under parental control, whether or
        // not it is unlocked.
        if(LIVE_PARENTAL_CONTROL.contains(channelItem.m_sCategory_ID)) {
            ivChannelLock.setVisibility(View.VISIBLE);
        } else{
            ivChannelLock.setVisibility(View.GONE);
        }

        // Unlike showSelectedTopicInfo, this shows the programme selected in the guide rather than
        // the current one.
        ItemTopic itemTopic = channelItem.m_arrItemTopic.get(epgView.getSelectedTopicIndex());
        tvTopicName.setText(itemTopic.m_sTitle);
        if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {
            String playing_time = Utils.getShortTime(this, itemTopic.m_dateTopicStart.getTime())
                    + " - " + Utils.getShortTime(this, itemTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTime.setText(playing_time);
        } else {
            tvTopicPlayTime.setText(R.string.unlimited);
        }
        tvTopicDescription.setText(itemTopic.m_sDescription);
    }

    /**
     * Rebuilds the guide from every channel whose name contains the text, ignoring case, across
     * all categories rather than within the active one; empty text matches all. When
     * "is_all_channels" is false, only channels with more than one topic qualify. That drops,
     * among others, channels holding just the placeholder added when no guide data exists.
     */
    private void searchChannel(String searchText) {
        epgView.clearSelection();

        EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : EPGDATA) {
            if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, searchText) || searchText.isEmpty()) {
                    EPG_FILTERED_DATA.add(channelItem);
                }
            } else {
                if(channelItem.m_arrItemTopic.size() > 1) {
                    if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, searchText) || searchText.isEmpty()) {
                        EPG_FILTERED_DATA.add(channelItem);
                    }
                }
            }
        }
        // buildLive trims the freshly filled list to start at each current programme before the
        // guide range is reset and redrawn.
        buildLive();

        epgView.setBackForwardMills(EARLIEST_DATE.getTime(), LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Fills EPG_FILTERED_DATA with the channels of the category at the given menu position,
     * clearing the search text first. Position 0 is "all channels" and position 1 is favorites, as
     * getLiveCategory arranges them. Their IDs "0" and "-1" are replaced by the localized names
     * before comparing.
     */
    public void filterChannel(int position) {
        if (epgView == null) {
            return;
        }
        // Clearing a non-empty search field triggers the watcher's search over all channels; the
        // category filter that follows then replaces that result.
        edtSearch.setText("");

        CategoryItem categoryItem = CHANNEL_CATEGORY_LIST.get(position);
        String category_id = categoryItem.category_id;
        // A server category such as "12" is compared as it is, while "0" becomes the all-channels
        // name so that every channel matches.
        if (category_id.equalsIgnoreCase("-1")) {
            category_id = getString(R.string.favorite_category);
        } else if (category_id.equalsIgnoreCase("0")) {
            category_id = getString(R.string.all_channels);
        }
        epgView.clearSelection();

        EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : EPGDATA) {
            // Favorites are matched by channel number against FAVORITE_CHANNEL_ARRAY.
            if (category_id.equals(getString(R.string.favorite_category))) {
                if (FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                    if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        EPG_FILTERED_DATA.add(channelItem);
                    } else {
                        if(channelItem.m_arrItemTopic.size() > 1) {
                            EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            } else if ((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(category_id))
            || category_id.equals(getString(R.string.all_channels))) {
                if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    EPG_FILTERED_DATA.add(channelItem);
                }
                else {
                    if(channelItem.m_arrItemTopic.size() > 1) {
                        EPG_FILTERED_DATA.add(channelItem);
                    }
                }
            }
        }
        buildLive();

        epgView.setBackForwardMills(EARLIEST_DATE.getTime(), LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Shows the current time as "HH:mm" (for example 21:05) when "is_time_format_24" is true, and
     * otherwise as "h:mm a" (for example 9:05 PM), in the default locale.
     */
    private void setTimeInfo() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf;
        if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)))) {
            sdf=new SimpleDateFormat("HH:mm");
        }else {
            sdf=new SimpleDateFormat("h:mm a");
        }
        tvCurrentTime.setText(sdf.format(calendar.getTime()));
    }

    public void setFocusOnMenu() {
        lvChannelList.requestFocus();
    }

    /**
     * Opens the full guide. The pending auto-hide is cancelled first so an already queued
     * detailRunnable cannot close it, and focus goes to the guide grid.
     */
    public void showGuide() {
        detailHandler.removeCallbacks(detailRunnable);
        if(llContent != null) {
            llContent.setVisibility(View.VISIBLE);
            llRoot.setVisibility(View.VISIBLE);
            rlHeader.setVisibility(View.VISIBLE);
            if (Boolean.parseBoolean(getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                llDetails.setVisibility(View.GONE);
            }
        }
        if (mVideoSurfaceFrame != null)
            mVideoSurfaceFrame.setClickable(false);

        epgView.requestFocus();
    }

    /**
     * Closes the guide and returns focus to the video frame so it receives remote keys again.
     */
    public void hideGuide() {
        if (llContent != null)
            llContent.setVisibility(View.GONE);
        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(true);
            mVideoSurfaceFrame.requestFocus();
        }
    }

    /**
     * First step of the load chain. On success each JSON category is added and marked locked if it
     * is in LIVE_PARENTAL_CONTROL, two synthetic rows are inserted at the front, and getAllEpgData
     * runs. A parse or server error hides the loader and ends the chain there.
     */
    private void getLiveCategory() {
        final String userName = getSharePreferenceValue(this, "username", "");
        final String password = getSharePreferenceValue(this, "password", "");
        final String serverURL = getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        CHANNEL_CATEGORY_LIST.clear();
        XtreamAPI.getLiveCategory(userName, password, serverURL, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int index = 0; index <jsonArray.length(); index++) {
                        JSONObject item = jsonArray.getJSONObject(index);
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.category_id = item.has("category_id") ? item.getString("category_id") : "";
                        categoryItem.category_name = item.has("category_name") ? item.getString("category_name") : "";
                        // Absent fields default to empty strings and a parent ID of -1.
                        categoryItem.parent_id = item.has("parent_id") ? item.getInt("parent_id") : -1;
                        if(LIVE_PARENTAL_CONTROL.contains(categoryItem.category_id)){
                            categoryItem.locked = true;
                        }
                        CHANNEL_CATEGORY_LIST.add(categoryItem);
                    }

                    CategoryItem categoryItem = new CategoryItem();
                    categoryItem.category_id = "-1";
                    categoryItem.category_name = getString(R.string.favorite_category);
                    categoryItem.parent_id = -1;
                    // Inserting favorites at 0 and then all-channels at 0 gives the order all
                    // channels, favorites, then server categories, which filterChannel and
                    // selectChannelByNumber rely on.
                    CHANNEL_CATEGORY_LIST.add(0, categoryItem);

                    categoryItem = new CategoryItem();
                    categoryItem.category_id = "0";
                    categoryItem.category_name = getString(R.string.all_channels);
                    categoryItem.parent_id = -1;
                    CHANNEL_CATEGORY_LIST.add(0, categoryItem);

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
     * Second step: downloads the guide XML and parses it off the UI thread into EPG_MAP (channel
     * ID to ChannelItem with its programmes), widening EARLIEST_DATE and LATEST_DATE to cover it.
     * Success, a parse failure and a server error all continue with getChannelData on the UI
     * thread, so streams still load without a guide.
     */
    private void getAllEpgData() {
        final String userName = getSharePreferenceValue(this, "username", "");
        final String password = getSharePreferenceValue(this, "password", "");
        final String serverURL = getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        EPG_MAP.clear();
        XtreamAPI.getAllEpgData(userName, password, serverURL, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                new Thread(() -> {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db;
                    try {
                        db = dbf.newDocumentBuilder();
                        InputStream is = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                        org.w3c.dom.Document xmlDoc = db.parse(is);

                        // normalize merges adjacent text nodes, so getTextContent returns whole
                        // names.
                        xmlDoc.getDocumentElement().normalize();
                        NodeList channels = xmlDoc.getElementsByTagName("channel");

                        for (int temp = 0; temp < channels.getLength(); temp++) {
                            Node item = channels.item(temp);
                            if (item.getNodeType() == Node.ELEMENT_NODE) {
                                Element channel = (Element) item;
                                ChannelItem channelItem = new ChannelItem();
                                channelItem.m_sEPGChannelID = channel.getAttribute("id");
                                // A channel element without child nodes is not registered, so its
                                // programmes are dropped later for lack of a channel.
                                if (channel.hasChildNodes()) {
                                    NodeList nameNodeList = channel.getElementsByTagName("display-name");
                                    if (nameNodeList != null && nameNodeList.getLength() > 0) {
                                        channelItem.m_sTvName = nameNodeList.item(0).getTextContent();
                                    }
                                    NodeList iconNodeList = channel.getElementsByTagName("icon");
                                    if (iconNodeList != null && iconNodeList.getLength() > 0) {
                                        // Takes the src of the first icon element.
                                        Element iconLine = (Element) channel.getElementsByTagName("icon").item(0);
                                        channelItem.m_sStreamIcon = iconLine.getAttribute("src");
                                    }
                                    EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }

                        NodeList programmes = xmlDoc.getElementsByTagName("programme");
                        for (int i = 0; i < programmes.getLength(); i++) {
                            Node item = programmes.item(i);
                            if (item.getNodeType() == Node.ELEMENT_NODE) {
                                Element programme = (Element) item;
                                ItemTopic programmeItem = new ItemTopic();

                                String temp = programme.getAttribute("channel");
                                programmeItem.m_sChannelID = temp;
                                programmeItem.m_sTitle = Utils.getChildText(programme, "title");
                                programmeItem.m_sDescription = Utils.getChildText(programme, "desc");

                                temp = programme.getAttribute("start");
                                // A local formatter is created per programme on the worker thread.
                                // Whatever DateUtil.UTCStringToLocalString returns must match this
                                // pattern: 14 date-and-time digits, a space and a numeric zone
                                // offset.
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    programmeItem.m_dateTopicStart = format.parse(DateUtil.UTCStringToLocalString(temp));
                                    temp = programme.getAttribute("stop");
                                    programmeItem.m_dateTopicEnd = format.parse(DateUtil.UTCStringToLocalString(temp));

                                    // The range is widened only by programmes whose start and stop
                                    // both parsed.
                                    if (EARLIEST_DATE.after(programmeItem.m_dateTopicStart)) {
                                        EARLIEST_DATE.setTime(programmeItem.m_dateTopicStart.getTime());
                                    }
                                    if (LATEST_DATE.before(programmeItem.m_dateTopicEnd)) {
                                        LATEST_DATE.setTime(programmeItem.m_dateTopicEnd.getTime());
                                    }

                                } catch (ParseException e) {
                                    // A programme with an unparseable start or stop is dropped
                                    // before it can affect the range.
                                    e.printStackTrace();
                                    continue;
                                }

                                ChannelItem channelItem = EPG_MAP.get(programmeItem.m_sChannelID);
                                // Drops programmes for unknown channels, programmes of zero or
                                // negative length, and those that duplicatedTimeRange reports
                                // against ones already stored.
                                if(channelItem == null
                                        || (programmeItem.m_dateTopicEnd.equals(programmeItem.m_dateTopicStart))
                                        || programmeItem.m_dateTopicEnd.before(programmeItem.m_dateTopicStart)
                                        || channelItem.m_arrItemTopic.duplicatedTimeRange(programmeItem)) {
                                    continue;
                                }

                                channelItem.m_arrItemTopic.add(programmeItem);
                            }
                        }
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });
                    } catch (Exception e) {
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
     * Third step: downloads the stream list and, off the UI thread, turns each entry into a
     * ChannelItem joined with its guide programmes. It fills gaps in each timeline, collects
     * catch-up channels and sorts by number. The result is published on the UI thread and shown by
     * updateEpg.
     */
    private void getChannelData() {
        final String userName = getSharePreferenceValue(this, "username", "");
        final String password = getSharePreferenceValue(this, "password", "");
        final String serverURL = getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        EPGDATA.clear();
        EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(userName, password, serverURL, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Taken before the worker starts, and used to decide catch-up eligibility.
                Date curDate = Utils.CurrentTime();

                new Thread(() -> {
                    // Collected locally and added to EPGDATA only on the UI thread, so the shared
                    // list is not changed from the worker.
                    ArrayList<ChannelItem> channels = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject item = jsonArray.getJSONObject(j);
                            // A JSON null read with getString comes back as the text "null", so it
                            // is treated as empty, like an absent ID.
                            String epgChannelID = item.has("epg_channel_id") ? item.getString("epg_channel_id") : "";
                            if (epgChannelID == null || epgChannelID.isEmpty() || epgChannelID.equalsIgnoreCase("null")) {
                                epgChannelID = "";
                            }

                            ChannelItem channelItem;
                            // No guide entry gives a new item. An entry whose m_sTvNum is already
                            // set was claimed by an earlier stream, so a new item is built from
                            // it. Otherwise the guide item itself is used, and the number it
                            // receives next marks it as claimed, so two streams sharing one guide
                            // ID get separate items.
                            if(EPG_MAP.get(epgChannelID) == null) {
                                channelItem = new ChannelItem();
                            } else if (EPG_MAP.get(epgChannelID) != null && Objects.requireNonNull(EPG_MAP.get(epgChannelID)).m_sTvNum != null) {
                                channelItem = new ChannelItem(Objects.requireNonNull(EPG_MAP.get(epgChannelID)));
                            } else {
                                channelItem = EPG_MAP.get(epgChannelID);
                            }
                            channelItem.m_sTvName = item.has("name") ? item.getString("name") : "";
                            channelItem.m_sEPGChannelID = item.has("epg_channel_id") ? item.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = item.has("num") ? item.getString("num") : "";
                            channelItem.m_sStreamType = item.has("stream_type") ? item.getString("stream_type") : "";
                            channelItem.m_sStreamID = item.has("stream_id") ? item.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = item.has("stream_icon") ? item.getString("stream_icon") : "";
                            channelItem.m_sAdded = item.has("added") ? item.getString("added") : "";
                            channelItem.m_sCategory_ID = item.has("category_id") ? item.getString("category_id") : "";
                            // Streams with no category are left out of the guide entirely.
                            if(channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null")) {
                                continue;
                            }

                            channelItem.m_sCustomSID = item.has("custom_sid") ? item.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = item.has("tv_archive") ? item.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = item.has("direct_source") ? item.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = item.has("tv_archive_duration") ? item.getString("tv_archive_duration") : "";

                            channels.add(channelItem);
                            // Stamps every programme with its channel's number.
                            for(ItemTopic itemTopic : channelItem.m_arrItemTopic) {
                                itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                            }

                            // A channel counts as catch-up when tv_archive is "1" and it has more
                            // than one programme, the first starting no later than now. This is
                            // checked before any placeholders are added.
                            if(channelItem.m_sTVArchive.equals("1")) {
                                if(channelItem.m_arrItemTopic.size() > 1
                                        && channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null
                                        && !channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(curDate)){
                                    EPG_CATCH_UP_DATA.add(channelItem);
                                }
                            }

                            // A channel with no guide data gets one placeholder programme with
                            // null times, shown as "unlimited".
                            if(channelItem.m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "Program information not available";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                channelItem.m_arrItemTopic.add(itemTopic);
                            } else {
                                // Sorting by start time lets the gap pass compare neighbours.
                                // Every programme here has parsed times, which TopicComparator
                                // requires.
                                Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic timelineTopics = channelItem.m_arrItemTopic;
                                // For example, if one programme ends at 10:00 and the next starts
                                // at 10:30, a 10:00–10:30 placeholder is inserted at t. t is then
                                // advanced past it, so the next comparison is between the later
                                // programme and its own successor. Overlaps are left as they are.
                                for (int t = 1; t < timelineTopics.size(); t++) {
                                    if (!timelineTopics.get(t - 1).m_dateTopicEnd.equals(timelineTopics.get(t).m_dateTopicStart)) {
                                        if (timelineTopics.get(t - 1).m_dateTopicEnd.before(timelineTopics.get(t).m_dateTopicStart)) {
                                            ItemTopic newTopic = new ItemTopic();
                                            newTopic.m_sTitle = "Program information not available";
                                            newTopic.m_dateTopicStart = new Date(timelineTopics.get(t - 1).m_dateTopicEnd.getTime());
                                            newTopic.m_dateTopicEnd = new Date(timelineTopics.get(t).m_dateTopicStart.getTime());
                                            newTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                            timelineTopics.add(t, newTopic);
                                            t++;
                                        }
                                    }
                                }
                                // Leading and trailing placeholders stretch each timeline to
                                // EARLIEST_DATE and LATEST_DATE, so every channel spans the whole
                                // guide range.
                                Date startDate = new Date(EARLIEST_DATE.getTime());
                                if (timelineTopics.get(0).m_dateTopicStart != null
                                        && timelineTopics.get(0).m_dateTopicStart.after(startDate)) {
                                    ItemTopic newTopic = new ItemTopic();
                                    newTopic.m_sTitle = "Program information not available";
                                    newTopic.m_dateTopicStart = new Date(startDate.getTime());
                                    newTopic.m_dateTopicEnd = new Date(timelineTopics.get(0).m_dateTopicStart.getTime());
                                    newTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                    timelineTopics.add(0, newTopic);
                                }
                                Date endDate = new Date(LATEST_DATE.getTime());
                                if (timelineTopics.get(0).m_dateTopicEnd != null
                                        && timelineTopics.get(timelineTopics.size() - 1).m_dateTopicEnd.before(endDate)) {
                                    ItemTopic newTopic = new ItemTopic();
                                    newTopic.m_sTitle = "Program information not available";
                                    newTopic.m_dateTopicStart = new Date(timelineTopics.get(timelineTopics.size() - 1).m_dateTopicEnd.getTime());
                                    newTopic.m_dateTopicEnd = new Date(endDate.getTime());
                                    newTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                    timelineTopics.add(newTopic);
                                }
                            }
                        }
                        // Channels are ordered by number with ChannelComparator before being
                        // published.
                        Collections.sort(channels, new ChannelComparator());
                        runOnUiThread(() -> {
                            EPGDATA.addAll(channels);
                            llLoadingLayout.setVisibility(View.GONE);
                            updateEpg();
                        });
                    } catch (JSONException e) {
                        // On a JSON error EPGDATA stays empty and the guide is not refreshed.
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
     * Orders channels by number: empty numbers first, the rest numerically, so "9" comes before
     * "10" where a text comparison would put "10" first. Every non-empty number must parse as an
     * int.
     */
    public static class ChannelComparator implements Comparator<ChannelItem>  {
        @Override
        public int compare(ChannelItem channelItem1, ChannelItem channelItem2) {
            if(channelItem1.m_sTvNum.isEmpty()) {
                return channelItem2.m_sTvNum.isEmpty() ? 0 : -1;
            }
            if(channelItem2.m_sTvNum.isEmpty()) {
                return 1;
            }
            return Integer.compare(Integer.parseInt(channelItem1.m_sTvNum), Integer.parseInt(channelItem2.m_sTvNum));
        }
    }

    /**
     * Orders programmes by start time, earliest first; every start time must be non-null.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic itemTopic1, ItemTopic itemTopic2) {
            return Long.compare(itemTopic1.m_dateTopicStart.getTime(), itemTopic2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Sets channelCount on each category row. Server categories take their value from a
     * per-category tally, "0" from the whole list and "-1" from the favorites; when
     * "is_all_channels" is false, each count includes only channels with more than one topic. A
     * server category with no channels keeps its previous count.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> channelCountMap = new HashMap<>();
        for(ChannelItem channelItem: EPGDATA) {
            // Seeds each category with 0 before counting.
            if(channelCountMap.get(channelItem.m_sCategory_ID) == null) channelCountMap.put(channelItem.m_sCategory_ID, 0);
            if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                channelCountMap.put(channelItem.m_sCategory_ID, channelCountMap.get(channelItem.m_sCategory_ID) + 1);
            } else {
                if(channelItem.m_arrItemTopic.size() > 1) {
                    channelCountMap.put(channelItem.m_sCategory_ID, channelCountMap.get(channelItem.m_sCategory_ID) + 1);
                }
            }
        }

        for(CategoryItem categoryItem : CHANNEL_CATEGORY_LIST) {
            if(categoryItem.category_id.equalsIgnoreCase("0")) {
                if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    categoryItem.channelCount = EPGDATA.size();
                } else {
                    categoryItem.channelCount = 0;
                    for(ChannelItem channelItem: EPGDATA) {
                        if(channelItem.m_arrItemTopic.size() > 1) {
                            categoryItem.channelCount++;
                        }
                    }
                }
            } else if(categoryItem.category_id.equalsIgnoreCase("-1")) {
                if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    categoryItem.channelCount = 0;
                    for(ChannelItem channelItem: EPGDATA) {
                        if(FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                            categoryItem.channelCount++;
                        }
                    }
                } else {
                    categoryItem.channelCount = 0;
                    for(ChannelItem channelItem: EPGDATA) {
                        if(FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                            if(channelItem.m_arrItemTopic.size() > 1) {
                                categoryItem.channelCount++;
                            }
                        }
                    }
                }
            } else {
                if(channelCountMap.get(categoryItem.category_id) != null) {
                    categoryItem.channelCount = channelCountMap.get(categoryItem.category_id);
                }
            }
        }
    }

    /**
     * Shows the loaded data. It refreshes the menu, fills and trims the filtered list, recounts
     * categories, hands the list and range to the guide, and opens it with focus on the
     * categories. Finally it jumps to the channel in the "reminder_channel_number" intent extra
     * when that extra is present.
     */
    private void updateEpg() {
        liveMenuAdapter.notifyDataSetChanged();

        EPG_FILTERED_DATA.clear();
        if(Boolean.parseBoolean(getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
            EPG_FILTERED_DATA.addAll(EPGDATA);
        } else {
            for (ChannelItem channelItem : EPGDATA) {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    EPG_FILTERED_DATA.add(channelItem);
                }
            }
        }
        buildLive();

        calculateCountForCategory();

        epgView.setBackForwardMills(EARLIEST_DATE.getTime(), LATEST_DATE.getTime());
        epgView.setEPGData(EPG_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);

        llContent.setVisibility(View.VISIBLE);
        lvChannelList.requestFocus();

        if(getIntent().getStringExtra("reminder_channel_number") != null && !getIntent().getStringExtra("reminder_channel_number").isEmpty()) {
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
        }
    }

    /**
     * Trims each filtered channel's timeline to begin at its current programme, sets EARLIEST_DATE
     * to 30 minutes before now (1800 × 1000 ms), and makes each first programme start exactly
     * there. An empty list returns at once and leaves EARLIEST_DATE unchanged. Callers refill
     * EPG_FILTERED_DATA from EPGDATA first, so each call trims full timelines.
     */
    private void buildLive() {
        if(EPG_FILTERED_DATA.size() <= 0) {
            return;
        }

        Date guideStartDate = new Date(System.currentTimeMillis() - 1800 * 1000L);
        ArrayChannelItem tmpChannels = new ArrayChannelItem();
        for(ChannelItem channelItem : EPG_FILTERED_DATA) {
            ChannelItem tmpChannelItem = new ChannelItem(channelItem);
            int startIndex = tmpChannelItem.getCurrentTopicIndex();
            tmpChannelItem.m_arrItemTopic.clear();
            // If the current programme is the last one, the whole list is kept; otherwise the
            // programmes before it are left out.
            if(startIndex < channelItem.m_arrItemTopic.size() - 1) {
                for(int i = startIndex; i < channelItem.m_arrItemTopic.size(); i++) {
                    tmpChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                }
            } else {
                for(int i = 0; i < channelItem.m_arrItemTopic.size(); i++)
                    tmpChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
            }
            tmpChannels.add(tmpChannelItem);
        }

        EPG_FILTERED_DATA.clear();
        // For example, at 20:00 the guide starts at 19:30. A channel whose first kept programme
        // begins at 19:50 gets a 19:30–19:50 placeholder, and one whose programme began at 19:00
        // has its start moved to 19:30.
        EARLIEST_DATE.setTime(guideStartDate.getTime());
        for(ChannelItem channelItem : tmpChannels) {
            ArrayItemTopic timelineTopics = channelItem.m_arrItemTopic;
            if (timelineTopics.get(0).m_dateTopicStart != null
                    && timelineTopics.get(0).m_dateTopicStart.after(EARLIEST_DATE)) {
                ItemTopic newTopic = new ItemTopic();
                newTopic.m_sTitle = "Program information not available";
                newTopic.m_dateTopicStart = new Date(EARLIEST_DATE.getTime());
                newTopic.m_dateTopicEnd = new Date(timelineTopics.get(0).m_dateTopicStart.getTime());
                newTopic.m_sChannelNumber = channelItem.m_sTvNum;
                timelineTopics.add(0, newTopic);
            } else if(timelineTopics.get(0).m_dateTopicStart != null
                    && timelineTopics.get(0).m_dateTopicStart.before(EARLIEST_DATE)) {
                timelineTopics.get(0).m_dateTopicStart.setTime(EARLIEST_DATE.getTime());
            }
        }

        EPG_FILTERED_DATA.addAll(tmpChannels);
    }

    /**
     * Handles channel-number keys: digits append to the pending number, forward-delete removes the
     * last digit, and up/down step through the guide rows. Each search highlights the match in the
     * guide and leaves the switch to selectChannelRunnable, posted 2000 ms after the key. Typing
     * "1" then "2" therefore plays channel 12 two seconds after the second key.
     */
    private void selectChannelByNumber(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_0: {
                selectedChannelItem = null;

                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Android numbers KEYCODE_0 to KEYCODE_9 consecutively from 7, so subtracting
                // KEYCODE_1 and adding 1 gives the digit: KEYCODE_5 (12) − 8 + 1 = 5 and KEYCODE_0
                // (7) − 8 + 1 = 0.
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_1 + 1);
                if(selectedChannelNumber.isEmpty()) {
                    return;
                }

                // Finds a channel with exactly this number whose category is in the menu. A match
                // in category row 0 does not end the scan, so a later channel with the same number
                // can replace it.
                int categoryIndex = 0;
                for (ChannelItem channelItem : EPGDATA) {
                    if(channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for(int i = 0; i < CHANNEL_CATEGORY_LIST.size(); i++) {
                            if(CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelItem = channelItem;
                                categoryIndex = i;
                                break;
                            }
                        }
                        if(categoryIndex != 0) {
                            break;
                        }
                    }
                }
                if(selectedChannelItem != null) {
                    // Switches the menu and the guide to the channel's category before locating
                    // the channel's row.
                    liveMenuAdapter.setActiveMenuIndex(categoryIndex);
                    liveMenuAdapter.notifyDataSetChanged();

                    // Updating channel live based on selected category
                    filterChannel(categoryIndex);

                    boolean findFlag = false;
                    int psn = 0;
                    // psn is the channel's row in the filtered list. When there is no row, for
                    // example because "is_all_channels" hides the channel, the guide cursor stays
                    // put and the info panel is filled directly.
                    for (ChannelItem channelItem : EPG_FILTERED_DATA) {
                        if(!channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            psn++;
                            continue;
                        }

                        if(epgView != null)
                            epgView.setCurrentChannel(psn);
                        findFlag = true;
                        break;
                    }

                    // Opens the compact info mode if the guide is closed.
                    if(llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                    }
                    if(!findFlag)
                        showSelectedTopicInfo(selectedChannelItem);
                } else {
                    // With no match the overlay returns to its plain state, while the digits stay
                    // on screen until the commit clears them.
                    llContent.setVisibility(View.GONE);
                    llRoot.setVisibility(View.VISIBLE);
                    rlHeader.setVisibility(View.VISIBLE);
                    if(Boolean.parseBoolean(getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                        llDetails.setVisibility(View.GONE);
                    }
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            }
            case KeyEvent.KEYCODE_FORWARD_DEL: { // Backspace key
                // Cancelling the commit first means a number emptied by this key leaves nothing
                // scheduled.
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if(selectedChannelNumber.isEmpty()) {
                    return;
                }
                if(selectedChannelNumber.length() == 1) {
                    selectedChannelNumber = "";
                } else {
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }
                if(selectedChannelNumber.isEmpty()) {
                    return;
                }

                selectedChannelItem = null;

                int categoryIndex = 0;
                for (ChannelItem channelItem : EPGDATA) {
                    if(channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for(int i = 0; i < CHANNEL_CATEGORY_LIST.size(); i++) {
                            if(CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelItem = channelItem;
                                categoryIndex = i;
                                break;
                            }
                        }
                        if(categoryIndex != 0) {
                            break;
                        }
                    }
                }
                if(selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(categoryIndex);
                    liveMenuAdapter.notifyDataSetChanged();

                    // Updating channel live based on selected category
                    filterChannel(categoryIndex);

                    boolean findFlag = false;
                    int psn = 0;
                    for (ChannelItem channelItem : EPG_FILTERED_DATA) {
                        if(!channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            psn++;
                            continue;
                        }

                        if(epgView != null)
                            epgView.setCurrentChannel(psn);
                        findFlag = true;
                        break;
                    }

                    if(llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                    }
                    if(!findFlag)
                        showSelectedTopicInfo(selectedChannelItem);
                } else {
                    llContent.setVisibility(View.GONE);
                    llRoot.setVisibility(View.VISIBLE);
                    rlHeader.setVisibility(View.VISIBLE);
                    if(Boolean.parseBoolean(getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                        llDetails.setVisibility(View.GONE);
                    }
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            }
            // Moves the guide cursor up one row (there is none above row 0) and queues that
            // channel for the same delayed commit.
            case KeyEvent.KEYCODE_DPAD_UP: {
                selectedChannelItem = null;

                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if(epgView.getSelectedChannelIndex() > 0) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() - 1);
                    if(llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                    }
                    // The row's channel becomes pending and its number is shown, just as if it had
                    // been typed.
                    selectedChannelNumber = EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                selectedChannelItem = null;

                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // The bound keeps the cursor from moving past the last row.
                if(epgView.getSelectedChannelIndex() < EPG_FILTERED_DATA.size() - 1) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() + 1);
                    if(llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                    }
                    selectedChannelNumber = EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            }
        }
    }

    /**
     * Player Control
     */
    private void initializePlayer() {
        // Starts playback of streamUrl on the engine chosen by the preference. ExoPlayer reuses
        // its player if one exists and prepares a new source; Ijk sets the path and starts. VLC
        // releases any existing player and then builds a fresh LibVLC and player.
        if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {
                trackSelector = new DefaultTrackSelector();
                // Starts with the lowest-bitrate variant of adaptive streams.
                DefaultTrackSelector.Parameters parameters = trackSelector.getParameters().buildUpon().
                        setForceLowestBitrate(true).build();
                trackSelector.setParameters(parameters);
                // Keeps between 60 and 90 seconds buffered and starts playback once 2.5 seconds
                // are buffered; the threshold after a rebuffer stays at the library default.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder().
                        setBufferDurationsMs(60000, 90000, 2500, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).createDefaultLoadControl();

                player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);
                player.addListener(new PlayerEventListener());
                playerView.setPlayer(player);
                playerView.hideController();
                // The controller hides 1000 ms after being shown.
                playerView.setControllerShowTimeoutMs(1000);

                player.setPlayWhenReady(shouldAutoPlay);
                SubtitleView view = playerView.getSubtitleView();
                if (view != null) {
                    // Caption size comes from "preferred_font_size" in sp (default 12), drawn as
                    // white text on a transparent background.
                    int preferredFontSize = Integer.parseInt(getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
                    view.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    view.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, preferredFontSize);
                    view.setVisibility(View.VISIBLE);
                }
            }

            // Without a URL the player is built but nothing is prepared.
            if (streamUrl == null || streamUrl.isEmpty()) {
                return;
            }

            BaseMediaSource mediaSource;
            // A ".m3u8" ending selects an HLS source; any other URL is read as a progressive
            // stream.
            if (streamUrl.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            } else {
                mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            }

            // Seeks only when a window is known. Channel switches and reconnects clear it, so a
            // new stream is not sent to an old offset.
            boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(currentWindow, playbackPosition);
            }

            // Cleared so that onTracksChanged refills the menus for this stream.
            audioTrackList.clear();
            subTitleTrackList.clear();
            // Neither the position nor the state is reset, so the seek just made survives the
            // prepare.
            player.prepare(mediaSource, false, false);
        } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            mVideoView.setVisibility(View.VISIBLE);

            // The Ijk listeners are set on every call. An error schedules the same 5000 ms
            // reconnect as ExoPlayer does, and preparation hides the loader.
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

            // The Ijk path plays streamUrl as given, without makeAvaiableUrl.
            if(streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mVideoSurface.setVisibility(View.VISIBLE);

            ArrayList<String> args = new ArrayList<>();
            // The sp size is converted to pixels for VLC; for example, 12 sp at a scaled density
            // of 2.0 gives 24 px.
            int preferredFontSize = Integer.parseInt(getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
            preferredFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, preferredFontSize, getResources().getDisplayMetrics());
            // Options: Android display output, verbose logging, reconnect on HTTP drops, and the
            // subtitle font size.
            args.add("--vout=android-display");
            args.add("-vvv");
            args.add("--http-reconnect");
            args.add(String.format("--freetype-fontsize=%d", preferredFontSize));
            // An existing VLC player is released before a new one is attached to the surface.
            if (mMediaPlayer != null) {
                releasePlayer();
            }
            mLibVLC = new LibVLC(this, args);
            mMediaPlayer = new MediaPlayer(mLibVLC);
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mVideoSurface);
            vlcVout.attachViews(this);
            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.setEventListener(this);

            final Media media = new Media(mLibVLC, android.net.Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            mMediaPlayer.setMedia(media);
            // Following LibVLC's reference counting, the local Media handle is released once the
            // player has been given the media.
            media.release();

            // Create Callback on creating changing VideoLayout
            if(mOnLayoutChangeListener == null) {
                // Only real bound changes post an update, and removing the queued run first
                // collapses a burst into one updateVideoSurfaces call.
                mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                };
            }
            mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
            int videoWidth = mVideoSurfaceFrame.getWidth();
            int videoHeight = mVideoSurfaceFrame.getHeight();
            // The initial aspect ratio comes from the frame, for example "1920:1080"; before
            // layout the frame size is "0:0".
            mMediaPlayer.setAspectRatio(videoWidth +":"+videoHeight);
            mMediaPlayer.play();
        }
    }

    private void releasePlayer() {
        // Cancels any queued reconnect first, so it cannot rebuild the player after this release.
        reconnectHandler.removeCallbacks(reconnectRunnable);

        if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                // The position and play-when-ready flag are saved before release so the next
                // initializePlayer can restore them.
                updateStartPosition();
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                player = null;
                // trackSelector is nulled together with the player; the caption and audio menus
                // test it before changing parameters.
                trackSelector = null;
            }
        } else if(Integer.parseInt(getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            // The Ijk view is stopped and released but stays bound, and the next initializePlayer
            // reuses it.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            // This call does nothing on the VLC path because the ExoPlayer field is null. The
            // layout listener and queued surface updates are removed before the player is
            // released.
            updateStartPosition();
            if (mOnLayoutChangeListener != null) {
                mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }
            mHandler.removeCallbacks(mRunnable);

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.release();
                // mLibVLC is released but not nulled; the next VLC start replaces it.
                mLibVLC.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Fits the video inside the display while keeping its shape. LeftBottom and RightTop
     * orientations swap width and height, and a non-square sample aspect ratio rescales the width
     * (720 × 576 at 16:15 gives 768). The scale is the largest that fits both ways. A 640 × 480
     * video on 1920 × 1080 first tries 1920/640 = 3.0, but 480 × 3.0 = 1440 exceeds 1080, so the
     * scale becomes 1080/480 = 2.25.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        if (vtrack == null) return;

        final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
        int videoW = vtrack.width;
        int videoH = vtrack.height;

        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        if (vtrack.sarNum != vtrack.sarDen) videoW = videoW * vtrack.sarNum / vtrack.sarDen;

        float videoAR = (float) videoW / (float) videoH;
        float screenAR = (float) displayW / (float) displayH;

        float scaleFactor;
        if (screenAR >= videoAR) {
            scaleFactor = (float) displayW / (float) videoW;
            if (scaleFactor * (float) videoH > (float) displayH) {
                scaleFactor = (float) displayH / (float) videoH;
            }
        } else {
            scaleFactor = (float) displayH / (float) videoH;
            if (scaleFactor * (float) videoW > (float) displayW) {
                scaleFactor = (float) displayW / (float) videoW;
            }
        }

        // Change the video scale
        if(videoW != 0 && videoH != 0) {
            // The scale is applied only when the video size is known; the aspect ratio is then set
            // to the display's, for example "1920:1080".
            mMediaPlayer.setScale(scaleFactor);
        }

        // Change the video aspectRatio
        mMediaPlayer.setAspectRatio(displayW+":"+displayH);
    }

    /**
     * Update the Video Surfaces when the SurfaceView dimensions changed
     */
    private void updateVideoSurfaces() {
        // Frame size in pixels. A zero width or height, as before layout, makes the product zero
        // and skips the update.
        int sw = mVideoSurfaceFrame.getWidth();
        int sh = mVideoSurfaceFrame.getHeight();

        if (sw * sh == 0) return;

        // Change the IVLCVout size
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        // The surface and frame are set to fill their parents before the video scale is recomputed
        // for the frame size.
        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoSurface.setLayoutParams(lp);
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoSurfaceFrame.setLayoutParams(lp);

        changeMediaPlayerLayout(sw, sh);
    }

    /**
     * VLC Media Player Listeners
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // VLC reports a new video size, and the placement is recomputed for it.
        updateVideoSurfaces();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * Handles four VLC events. Buffering shows the loader, time and position changes hide it
     * because frames are advancing, and an error shows a toast. No reconnect is scheduled from
     * here.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch(event.type) {
            case MediaPlayer.Event.EncounteredError:
                onEncounteredError();
                break;
            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;
            case MediaPlayer.Event.PositionChanged:
                onPositionChanged();
                break;
            case MediaPlayer.Event.Buffering:
                onBuffering();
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
        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    private void onPositionChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    private void onTimeChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Jumps to a channel by its full number, as the reminder extra does. It runs the same search
     * and highlighting as digit entry, and the delayed commit then plays the channel. An empty
     * number cancels any pending commit and returns.
     */
    public void goToChannel(String channelNumber) {
        selectedChannelItem = null;

        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        selectedChannelNumber = channelNumber;
        if(selectedChannelNumber.isEmpty()) {
            return;
        }

        int categoryIndex = 0;
        for (ChannelItem channelItem : EPGDATA) {
            if(channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                for(int i = 0; i < CHANNEL_CATEGORY_LIST.size(); i++) {
                    if(CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                        selectedChannelItem = channelItem;
                        categoryIndex = i;
                        break;
                    }
                }
                if(categoryIndex != 0) {
                    break;
                }
            }
        }
        if(selectedChannelItem != null) {
            liveMenuAdapter.setActiveMenuIndex(categoryIndex);
            liveMenuAdapter.notifyDataSetChanged();

            // Updating channel live based on selected category
            filterChannel(categoryIndex);

            boolean findFlag = false;
            int psn = 0;
            for (ChannelItem channelItem : EPG_FILTERED_DATA) {
                if(!channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                    psn++;
                    continue;
                }

                if(epgView != null)
                    epgView.setCurrentChannel(psn);
                findFlag = true;
                break;
            }

            if(llContent.getVisibility() != View.VISIBLE) {
                rlHeader.setVisibility(View.INVISIBLE);
                llRoot.setVisibility(View.INVISIBLE);
                llDetails.setVisibility(View.VISIBLE);
                llContent.setVisibility(View.VISIBLE);
            }
            if(!findFlag)
                showSelectedTopicInfo(selectedChannelItem);
        } else {
            llContent.setVisibility(View.GONE);
            llRoot.setVisibility(View.VISIBLE);
            rlHeader.setVisibility(View.VISIBLE);
            if(Boolean.parseBoolean(getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                llDetails.setVisibility(View.GONE);
            }
        }

        tvSelectedChannelNumber.setText(selectedChannelNumber);
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
    }

    /**
     * Builds a table dialog for the active engine with a player section, a media section and one
     * section per track, followed by a network section. The ExoPlayer branch reads the player
     * directly, so it relies on the right-key check that the player exists and is playing.
     */
    public void showMediaInfo()
    {
        TableLayoutBinder builder = new TableLayoutBinder(this);
        if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 1) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            // The resolution row appears only when a video format is known; the length is always
            // shown as "--:--".
            if(player.getVideoFormat() != null) {
                builder.appendRow2(R.string.mi_resolution, player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            }
            builder.appendRow2(R.string.mi_length, "--:--");
            TrackGroupArray trackGroupArray = player.getCurrentTrackGroups();
            // Each track group is described by its first format; audio and video groups get the
            // same rows, including sample rate and channels.
            for(int t = 0; t < trackGroupArray.length; t++) {
                if(trackGroupArray.get(t) == null) {
                    continue;
                }

                if(trackGroupArray.get(t).length <= 0) {
                    continue;
                }

                if(trackGroupArray.get(t).getFormat(0).sampleMimeType == null) {
                    continue;
                }

                if(Objects.requireNonNull(trackGroupArray.get(t).getFormat(0).sampleMimeType).startsWith("audio")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, t) + " "+ getString(R.string.mi__selected_audio_track));
                    builder.appendRow2(R.string.mi_type, trackGroupArray.get(t).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroupArray.get(t).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroupArray.get(t).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroupArray.get(t).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroupArray.get(t).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroupArray.get(t).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackGroupArray.get(t).getFormat(0).bitrate + "kb/s");
                }
                if(Objects.requireNonNull(trackGroupArray.get(t).getFormat(0).sampleMimeType).startsWith("video")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, t) + " "+ getString(R.string.mi__selected_video_track));
                    builder.appendRow2(R.string.mi_type, trackGroupArray.get(t).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroupArray.get(t).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroupArray.get(t).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroupArray.get(t).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroupArray.get(t).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroupArray.get(t).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackGroupArray.get(t).getFormat(0).bitrate + "kb/s");
                }
            }
        }
        else if(Integer.parseInt(getSharePreferenceValue(LiveActivity.this, "is_exo_player", "2")) == 0) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

            // Ijk section titles depend on each track's position in the array, not its type:
            // positions 1, 2 and 4 are labelled video, audio and subtitle.
            int index = -1;
            ITrackInfo[] trackInfoArray = mVideoView.getTrackInfo();
            if(trackInfoArray != null) {
                for(ITrackInfo trackInfo : trackInfoArray) {
                    index++;

                    int trackType = trackInfo.getTrackType();
                    if(index == 1){
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " "+ getString(R.string.mi__selected_video_track));
                    }
                    else if(index == 2) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " "+ getString(R.string.mi__selected_audio_track));
                    }
                    else if(index == 4){
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " "+ getString(R.string.mi__selected_subtitle_track));
                    }
                    else{
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index));
                    }
                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(trackType));
                    builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(trackInfo.getLanguage()));

                    IMediaFormat mediaFormat = trackInfo.getFormat();
                    // Codec details are added only for Ijk's own format objects, with separate
                    // rows for video and audio.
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
                        }
                    }
                }
            }
        }
        else {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));
            builder.appendSection(R.string.mi_media);
            if(mMediaPlayer.getCurrentVideoTrack() != null) {
                builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
            }
            // getLength is the media length in milliseconds as LibVLC reports it.
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));

            // Unknown tracks are skipped. Audio and video tracks get detail rows, and any other
            // type is labelled as a subtitle.
            for(int t = 0; t < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); t++){
                if(mMediaPlayer.getMedia().getTrack(t).type == Media.Track.Type.Unknown){
                    continue;
                }

                if(mMediaPlayer.getMedia().getTrack(t).type == Media.Track.Type.Audio){
                    builder.appendSection(getString(R.string.mi_stream_fmt1, t) + " "+ getString(R.string.mi__selected_audio_track));
                    Media.AudioTrack track = (Media.AudioTrack)mMediaPlayer.getMedia().getTrack(t);
                    if(track != null) {
                        builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                        builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                        builder.appendRow2(R.string.mi_codec, track.codec);
                        builder.appendRow2(R.string.mi_profile_level, track.level + "");
                        builder.appendRow2(R.string.mi_bit_rate, track.bitrate + "");
                    }
                }
                else if(mMediaPlayer.getMedia().getTrack(t).type == Media.Track.Type.Video){
                    builder.appendSection(getString(R.string.mi_stream_fmt1, t) + " "+ getString(R.string.mi__selected_video_track));
                    Media.VideoTrack track = (Media.VideoTrack)mMediaPlayer.getMedia().getTrack(t);
                    if(track != null) {
                        builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                        builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                        builder.appendRow2(R.string.mi_codec, track.codec);
                        builder.appendRow2(R.string.mi_profile_level, track.level + "");
                        builder.appendRow2(R.string.mi_resolution, track.width + " * " + track.height);
                        builder.appendRow2(R.string.mi_frame_rate, track.frameRateNum + "");
                        builder.appendRow2(R.string.mi_bit_rate, track.bitrate + "");
                    }
                }
                else {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, t) + " "+ getString(R.string.mi__selected_subtitle_track));
                    Media.Track track = mMediaPlayer.getMedia().getTrack(t);
                    if(track != null) {
                        builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                        builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                    }
                }
            }
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is shown as disconnected; otherwise the type, state and extra info
        // are listed.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        Log.e("netInfo", String.valueOf(activeNetInfo));

        builder.appendSection(R.string.network_information);
        if(activeNetInfo == null) {
            // No active network: shown as disconnected
            builder.appendRow2(R.string.network_state, NetworkInfo.DetailedState.DISCONNECTED.toString());
        } else {
            builder.appendRow2(R.string.network_type, activeNetInfo.getTypeName());
            builder.appendRow2(R.string.network_state, activeNetInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, activeNetInfo.getExtraInfo());

            if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                int ipAddress;
                WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Wi-Fi gives the address as an int that Formatter.formatIpAddress turns into
                // dotted form; Ethernet uses the interface scan in getLocalIpAddress.
                ipAddress = wifiMgr.getConnectionInfo().getIpAddress();
                builder.appendRow2(R.string.network_ip, Formatter.formatIpAddress(ipAddress));
            } else if(activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                String ipV4Address = getLocalIpAddress();
                if(ipV4Address != null) {
                    builder.appendRow2(R.string.network_ip, ipV4Address);
                }
            }
            // Link bandwidth is read only on API levels above M.
            if (SDK_INT > Build.VERSION_CODES.M) {
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                builder.appendRow2(R.string.network_speed, capabilities.getLinkDownstreamBandwidthKbps()+" kb/s");
            }
        }

        AlertDialog.Builder mediaInfoDialogBuilder = builder.buildAlertDialogBuilder();
        mediaInfoDialogBuilder.setTitle(R.string.media_network_status);
        mediaInfoDialogBuilder.setNegativeButton(R.string.close, null);
        mediaInfoDialogBuilder.show();
    }

    /**
     * Returns the first non-loopback address on any network interface, in the order the system
     * lists them; it may be an IPv6 address or belong to another interface. Returns null when no
     * such address exists or listing fails.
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
}
