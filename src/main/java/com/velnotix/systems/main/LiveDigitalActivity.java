package com.velnotix.systems.main;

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
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Base64;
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
import android.widget.ProgressBar;
import android.widget.RatingBar;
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
import com.velnotix.systems.adapter.ChannelMenuListAdapter;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.ijkmedia.TableLayoutBinder;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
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
import java.util.Map;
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
 * The activity implements the LibVLC video-output and event callbacks itself, so the VLC branch of
 * initializePlayer can pass this to attachViews, addCallback and setEventListener. Deprecation
 * warnings are silenced for the whole class because it relies on older ExoPlayer factories and on
 * NetworkInfo.
 */
@SuppressWarnings("deprecation")
public class LiveDigitalActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    /**
     * Main-thread handler that only ever carries mRunnable. The VLC layout-change listener removes
     * any queued copy before posting again, so several bounds changes in one layout pass collapse
     * into a single updateVideoSurfaces call.
     */
    private final Handler mHandler = new Handler();
    /**
     * Assigned in the constructor to a lambda that calls updateVideoSurfaces. releasePlayer
     * removes it from mHandler, so a queued resize cannot reach a VLC player that has already been
     * released.
     */
    private final Runnable mRunnable;
    /**
     * Ijk engine view. initControl looks it up only when is_exo_player is 0; in the other modes it
     * stays null.
     */
    private IjkVideoView mVideoView;
    private RelativeLayout rlVideo;
    /**
     * Vertical categories label. Clicking it opens the end-side drawer that holds
     * lvLiveCategoryList, and filterChannel moves focus to it when a category leaves the channel
     * list empty.
     */
    private VerticalTextView vtvCategory;
    /**
     * Channel guide list. Its visibility is the test used throughout for whether the guide or
     * fullscreen video is showing, and its adapter wraps AppConstants.EPG_FILTERED_DATA, so every
     * filter rewrites that list in place and then calls notifyDataSetChanged.
     */
    private ListView lvChannelList;
    /**
     * Category list shown inside the drawer; its adapter wraps AppConstants.CHANNEL_CATEGORY_LIST,
     * whose first two entries are the synthetic All and Favorites categories added by
     * getLiveCategory.
     */
    private ListView lvLiveCategoryList;
    private RatingBar ratingBar;
    private ImageView ivChannel;
    private ImageView ivChannelLock;
    private ImageView ivChannelLogoCenter;
    private TextView tvCurrentTime;
    private TextView tvSelectedChannelNumber;
    private TextView tvTopicName;
    private TextView tvTopicDescription;
    private TextView tvTopicPlayTime;
    private TextView tvChannelNumber;
    private TextView tvChannelName;
    private LinearLayout llLoadingLayout;
    private TextView tvLoading;
    private LinearLayout llContent;
    private LinearLayout llProgressBar;
    private LinearLayout llSideBar;
    private LinearLayout llDetails;
    private TextView tvStartTime;
    private TextView tvEpgName;
    private TextView tvChannelGenre;
    private TextView tvDuration;
    private ImageView ivFullScreenMode;
    private EditText edtSearch;
    /**
     * Adapter over the shared category list; its active index marks the highlighted category and
     * is set when a category is clicked or a typed channel number resolves to a category.
     */
    private MenuListAdapter liveCategoryMenuAdapter;
    /**
     * Adapter over the filtered channel list. Its active index is the highlighted row, and -1
     * means no highlight, which also stops progressRunnable from rescheduling itself. It
     * separately remembers the playing channel, set by initializePlayer.
     */
    private ChannelMenuListAdapter liveMenuAdapter;
    private DrawerLayout drawerLayout;
    private ProgressBar videoProgressBar;
    /**
     * Category id whose parental password was last entered correctly. Tuning any channel outside a
     * locked category resets it to null, so the unlock only lasts while the viewer keeps switching
     * inside that one category.
     */
    private String padUnlockedCategory;
    /**
     * Channel whose stream is loaded. progressRunnable reads its current topic for the name, start
     * time and progress bar, and initializePlayer hands it to the adapter as the playing channel.
     */
    private ChannelItem currentChannelItem;
    /**
     * Channel that the debounced short-EPG request targets; it is set just before shortEpgRunnable
     * is posted and read when the request is built and when its result is applied.
     */
    private ChannelItem shortEpgChannel;
    /**
     * Null until the first channel is tuned. Each tune request compares the new URL with this one,
     * ignoring case, and restarts the player only when they differ, so reselecting the playing
     * channel leaves playback untouched.
     */
    private String streamUrl;
    private ImageView ivPlayBtn;
    // Exo player
    protected PlayerView playerView;
    protected DataSource.Factory mediaDataSourceFactory;
    protected SimpleExoPlayer player;
    protected DefaultTrackSelector trackSelector;
    /**
     * Passed to setPlayWhenReady when a new ExoPlayer is built. releasePlayer stores the outgoing
     * player's flag here, so a player rebuilt after onStop or onPause resumes in the same playing
     * or paused state.
     */
    protected boolean shouldAutoPlay;
    protected BandwidthMeter bandwidthMeter;
    protected Timeline.Window window;
    /**
     * Window half of the ExoPlayer resume point. INDEX_UNSET makes initializePlayer skip its
     * seekTo, so a freshly tuned stream starts at the player's own default position; onCreate sets
     * window 0 and position 0, or restores both from the saved bundle.
     */
    protected int currentWindow;
    protected long playbackPosition;
    /**
     * Written by updateStartPosition and saved with the instance state; onCreate reads it back
     * from the bundle on recreation.
     */
    protected boolean playWhenReady;
    /**
     * Schedules reconnectRunnable five seconds after an ExoPlayer error, an ExoPlayer end or pause
     * state, or an Ijk error. releasePlayer removes pending posts so a reconnect never fires
     * against a player torn down on purpose.
     */
    protected Handler reconnectHandler = new Handler();
    private View vDivider;
    /**
     * Retries the current stream: the resume point is cleared so the stream restarts at its
     * default position, and initializePlayer prepares streamUrl again, reusing an existing
     * ExoPlayer instance when there is one.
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
     * Bundle keys for the three ExoPlayer resume values; onSaveInstanceState writes them and
     * onCreate reads them when the activity is recreated.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    /**
     * Digits typed on the remote, or the number of the channel reached with D-pad up or down. It
     * is shown in tvSelectedChannelNumber and cleared once selectChannelRunnable has acted on it.
     */
    private String selectedChannelNumber = "";
    /**
     * Channel the pending number resolves to. Null when the timer fires means nothing is tuned and
     * only the typed digits are cleared.
     */
    private ChannelItem selectedChannelItem;
    /**
     * Debounce handler for channel entry; each digit or D-pad step removes the pending runnable
     * and posts it again two seconds later.
     */
    private Handler selectChannelHandler = new Handler();
    /**
     * Commits a channel-number entry two seconds after the last key. A locked category that is not
     * yet unlocked opens the password dialog; any other channel is tuned only if its URL differs
     * from the playing one. Afterwards the typed number is cleared, and the details panel is
     * scheduled to hide if it is open.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty entry means the last digit was deleted or nothing was typed, so there is
            // nothing to commit and the label is left as it is.
            if (selectedChannelNumber.isEmpty()) {
                return;
            }

            if (selectedChannelItem != null) {
                // Channel selected
                if (AppConstants.LIVE_PARENTAL_CONTROL.contains(selectedChannelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        String stream_url = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannelItem.m_sStreamID);
                        // First tune of the session: no player stream exists yet, so
                        // initializePlayer is enough. A different URL instead needs the old engine
                        // released and the resume point cleared.
                        if (streamUrl == null) {
                            currentChannelItem = selectedChannelItem;
                            streamUrl = stream_url;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                            currentChannelItem = selectedChannelItem;
                            streamUrl = stream_url;
                            // Releasing before rebuilding discards the old stream's engine.
                            // Setting the window to INDEX_UNSET makes initializePlayer skip its
                            // seek, so the new channel does not inherit the old position.
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                        // Cleared only in the paths that tune directly. In the dialog path the
                        // item must survive until the password button runs, so the dialog's
                        // dismiss listener clears it instead.
                        selectedChannelItem = null;
                    } else {
                        // Password prompt built from the parental_dialog layout. The confirm field
                        // is hidden because only one entry is checked here, and the set-password
                        // button is relabelled as a confirm button.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog dialog = new Dialog(LiveDigitalActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(layout);

                        TextView tvTitle = layout.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = layout.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = layout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView tvButton = layout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        tvTitle.setText(getString(R.string.confirm_password));
                        tvButton.setText(getString(R.string.confirm_password));

                        tvButton.setOnClickListener(view -> {
                            // Compares the typed text exactly with the parental_password
                            // preference. A mismatch shows a toast and leaves the dialog open so
                            // the viewer can try again.
                            if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveDigitalActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                // unlock
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;
                                String stream_url = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannelItem.m_sStreamID);
                                // Unlike the direct paths, this also rebuilds when ExoPlayer mode
                                // is active and no player exists, for example after it was
                                // released, even if the URL is unchanged; otherwise the usual
                                // first-tune or changed-URL rules apply.
                                if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "2")) == 1 && player == null) || streamUrl == null) {
                                    currentChannelItem = selectedChannelItem;
                                    streamUrl = stream_url;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                                    currentChannelItem = selectedChannelItem;
                                    streamUrl = stream_url;
                                    releasePlayer();
                                    currentWindow = C.INDEX_UNSET;
                                    playbackPosition = -1L;
                                    initializePlayer();
                                }
                                // Dismissing only after a correct password also fires the dismiss
                                // listener, which clears selectedChannelItem.
                                dialog.dismiss();
                            }
                        });

                        // Runs on every dismissal, whether the password succeeded or the dialog
                        // was cancelled, so a stale channel is never tuned by a later timer.
                        dialog.setOnDismissListener(dialogInterface -> {
                            selectedChannelItem = null;
                        });

                        dialog.show();
                    }
                } else {
                    // A channel outside the locked categories drops any earlier unlock, so
                    // returning to a locked category asks for the password again.
                    padUnlockedCategory = null;
                    String stream_url = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannelItem.m_sStreamID);
                    if (streamUrl == null) {
                        currentChannelItem = selectedChannelItem;
                        streamUrl = stream_url;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                        currentChannelItem = selectedChannelItem;
                        streamUrl = stream_url;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }

                    selectedChannelItem = null;
                }
            }

            // Reset runs whether or not a channel matched, so the next digit starts a fresh
            // number.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // If the details panel is open, it is scheduled to close five seconds after the entry
            // was committed.
            if (llDetails.getVisibility() == View.VISIBLE) {
                detailHandler.postDelayed(detailRunnable, 5000L);
            }
        }
    };
    /**
     * Handler for the details auto-hide; the D-pad left handler and selectChannelRunnable post to
     * it, and showGuide cancels it.
     */
    private Handler detailHandler = new Handler();
    /**
     * Closes the details panel and the caption and audio buttons, then moves focus back to the
     * video frame whose key listener handles digits and D-pad keys.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            llDetails.setVisibility(View.GONE);
            if (btnCloseCaption != null) {
                btnCloseCaption.setVisibility(View.GONE);
            }

            if (btnAudioTrack != null) {
                btnAudioTrack.setVisibility(View.GONE);
            }

            // Without this, focus could stay on a hidden button and the remote keys would stop
            // reaching the channel-selection listener.
            mVideoSurfaceFrame.requestFocus();
        }
    };
    /**
     * Clock handler; its runnable is removed in onBackPressed and onDestroy.
     */
    private Handler m_timeHandler = new Handler();
    /**
     * Refreshes the clock and posts itself again after AppConstants.UPDATE_TIME_DELAY, forming a
     * loop that runs until the callbacks are removed.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
    // VLC Player
    private SurfaceView mVideoSurface = null;
    /**
     * LibVLC instance; a new one is made by every VLC initializePlayer call and released together
     * with mMediaPlayer.
     */
    private LibVLC mLibVLC = null;
    /**
     * VLC player used when is_exo_player is neither 0 nor 1. It is null when no VLC stream is
     * active, which several playing-state checks rely on.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Created once, then added to rlVideo on each VLC start; releasePlayer removes it and sets it
     * back to null.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Frame around the video views. It holds the remote-key listener and receives focus whenever a
     * panel closes.
     */
    private FrameLayout mVideoSurfaceFrame = null;
    /**
     * Set for two seconds after a first back press during fullscreen playback; a second press
     * inside that window finishes the activity.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    /**
     * Inactivity handler; onUserInteraction restarts its four-hour timer and the continue dialog
     * re-arms it.
     */
    private Handler userInteractionHandler = new Handler();
    /**
     * Fires after four hours without interaction while playing. It shows a warning and starts a
     * two-minute countdown to continuePlayRunnable; dismissing the warning cancels that countdown.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LiveDigitalActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });

            // Kept in the field so continuePlayRunnable can close this warning if it is still open
            // when the countdown ends.
            dialog = builder.create();
            // Pressing OK or cancelling dismisses the dialog, and this listener cancels the
            // pending stop, so any response within two minutes keeps playback running.
            dialog.setOnDismissListener(dialog -> continuePlayHandler.removeCallbacks(continuePlayRunnable));
            dialog.show();
            // The positive button is styled only after show(); its layout params are cast to
            // LinearLayout.LayoutParams so the button can be centred.
            Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonPositive.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonPositive.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            buttonPositive.setLayoutParams(layoutParams);
            // 120000 ms is two minutes to answer before playback is stopped.
            continuePlayHandler.postDelayed(continuePlayRunnable, 120000L);
        }
    };
    /**
     * Inactivity warning dialog, read by continuePlayRunnable to close it.
     */
    private AlertDialog dialog;
    /**
     * Handler for the two-minute countdown that follows the inactivity warning.
     */
    private Handler continuePlayHandler = new Handler();
    /**
     * Stops whichever engine is active, then asks whether to continue. Yes restarts the stream and
     * arms another four-hour check; No finishes the activity.
     */
    private Runnable continuePlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes the warning first so only the continue question stays on screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "2")) == 1) {
                if (player != null) {
                    player.stop();
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "2")) == 0) {
                if (mVideoView != null) {
                    mVideoView.stopPlayback();
                }
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.skin_confirm_dialog, null, false);
            // This local dialog hides the field of the same name; the Yes and No handlers dismiss
            // this one.
            Dialog dialog = new Dialog(LiveDigitalActivity.this, R.style.Theme_CustomDialog);
            dialog.setContentView(layout);

            TextView tvDescription = dialog.findViewById(R.id.tvDescription);
            tvDescription.setText(getString(R.string.user_interaction_check_play_continue));
            TextView tvOk = dialog.findViewById(R.id.ID_BUTTON_OK);
            tvOk.setText(getString(R.string.yes));
            dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(view -> {
                initializePlayer();
                // 14400000 ms is four hours before the next inactivity warning.
                userInteractionHandler.postDelayed(userInteractionRunnable, 14400000L);
                dialog.dismiss();
            });

            TextView tvNo = dialog.findViewById(R.id.ID_BUTTON_CANCEL);
            tvNo.setText(getString(R.string.no));
            // Choosing No finishes the activity.
            dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(view -> {
                finish();
                dialog.dismiss();
            });
            dialog.show();
        }
    };
    /**
     * Progress handler; the ready and prepared callbacks start the loop, and releasePlayer stops
     * it.
     */
    protected Handler progressHandler = new Handler();
    /**
     * Updates the details bar every 500 ms. It reschedules itself only while a channel row is
     * highlighted, so clearing the highlight to -1 ends the loop until the next ready event
     * restarts it.
     */
    protected Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (lvChannelList != null && liveMenuAdapter.getActiveMenuIndex() >= 0) {
                boolean playing = false;
                // Each engine reports playing differently: ExoPlayer by reaching STATE_READY, Ijk
                // and VLC by isPlaying.
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "2")) == 1) {
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        playing = true;
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "2")) == 0) {
                    if (mVideoView != null && mVideoView.isPlaying()) {
                        playing = true;
                    }
                } else {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        playing = true;
                    }
                }

                // When the engine is not playing, nothing is refreshed but the loop still
                // continues.
                if (playing) {
                    if (currentChannelItem != null) {
                        // Title of the playing channel's current topic; the genre field shows the
                        // stream type and the rating is fixed at five stars.
                        tvEpgName.setText(currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()).m_sTitle);
                        tvChannelGenre.setText(currentChannelItem.m_sStreamType);
                        ratingBar.setRating(5);
                    }

                    // Both stay 0 when the topic has no dates, as with the placeholder topics from
                    // getChannelData.
                    int duration = 0, progress = 0;
                    String stringDuration = "";
                    // Millisecond span of the current topic and time elapsed in it. With start
                    // 20:00, end 21:00 and now 20:15, duration is 3600000 and progress is 900000.
                    if (currentChannelItem != null && currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()).m_dateTopicEnd != null && currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()).m_dateTopicStart != null) {
                        duration = (int) (currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()).m_dateTopicEnd.getTime() - currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()).m_dateTopicStart.getTime());
                        progress = (int) (Utils.CurrentTime().getTime() - currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()).m_dateTopicStart.getTime());
                        tvStartTime.setText(Utils.getShortTime(LiveDigitalActivity.this, currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()).m_dateTopicStart.getTime()));
                    } else {
                        tvStartTime.setText("");
                    }

                    // Less than 30 seconds left in the topic switches the info panel to the
                    // highlighted channel's next topic. With no dates both values are 0, so this
                    // branch is also taken on every tick.
                    if ((duration - progress) < 30000) {
                        updateSelectedTopicInfo(true);
                    }

                    // Splits the duration for display: 5400000 ms gives 1 h, 30 min, 0 s and
                    // prints 01:30:00, while 1800000 ms has no hours and prints 30:00.
                    final int secondsInMilli = 1000;
                    final int minutesInMilli = secondsInMilli * 60;
                    final int hoursInMilli = minutesInMilli * 60;
                    int durationHours = duration / hoursInMilli;
                    int durationMinutes = (duration - durationHours * hoursInMilli) / minutesInMilli;
                    // Seconds come straight from the total: 5400000 / 1000 % 60 gives 0.
                    int durationSeconds = duration / 1000 % 60;
                    if (durationHours > 0) {
                        stringDuration = String.format("%02d:%02d:%02d", durationHours, durationMinutes, durationSeconds);
                    } else {
                        stringDuration = String.format("%02d:%02d", durationMinutes, durationSeconds);
                    }
                    tvDuration.setText(stringDuration);
                    // Only a positive duration gives a percentage, which also keeps the division
                    // defined; 900000 * 100 / 3600000 sets the bar to 25.
                    if (videoProgressBar != null && duration > 0) {
                        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "2")) == 1) {
                            videoProgressBar.setProgress(progress * 100 / duration);
                        } else {
                            videoProgressBar.setProgress(progress * 100 / duration);
                        }
                    }
                }

                // Posted inside the highlight check, so the loop stops once no row is active.
                progressHandler.postDelayed(progressRunnable, 500L);
            }
        }
    };

    /**
     * Builds mRunnable here so it can call the instance method updateVideoSurfaces when the VLC
     * surface needs resizing.
     */
    public LiveDigitalActivity() {
        mRunnable = () -> updateVideoSurfaces();
    }

    /**
     * Keeps the screen on, prepares ExoPlayer state when that engine is selected, binds views and
     * listeners, then shows the cached guide or starts the network loading chain, and finally
     * starts the clock. initControl must run before setEventListener because the listeners are
     * attached to the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_digital);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only ExoPlayer keeps a resume point and a data source factory; the other engines take
        // the URL directly.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            // A fresh start uses window 0, position 0 and autoplay; a recreation restores the
            // values saved by onSaveInstanceState.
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
            // The bandwidth meter is also passed to the data source factory as its transfer
            // listener, so it sees every transfer ExoPlayer makes.
            bandwidthMeter = new DefaultBandwidthMeter();
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            window = new Timeline.Window();
        }
        initControl();

        setEventListener();

        // The guide stays hidden until updateEpg has filled the list.
        llContent.setVisibility(View.GONE);
        // Categories already in the static list mean an earlier visit loaded everything, so the
        // existing EPGDATA is reused; otherwise the full fetch chain starts.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            updateEpg();
        } else {
            getLiveCategory();
        }

        // Starts the clock loop, which then keeps posting itself.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }

    /**
     * Back handling runs in order: close the drawer if open, abort a stalled load, exit directly
     * in some playing states, otherwise require a second back press within two seconds while video
     * is fullscreen. Before finishing, the clock, inactivity and short-EPG callbacks are removed.
     */
    @Override
    public void onBackPressed() {
        // A back press while the category drawer is open only closes it.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            return;
        }

        boolean bExit = false;
        // While the loading overlay is showing and the engine is not playing, back abandons the
        // load.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            boolean bStopped;
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                bStopped = player == null;
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                bStopped = mVideoView != null && !mVideoView.isPlaying();
            } else {
                bStopped = mMediaPlayer != null && !mMediaPlayer.isPlaying();
            }

            // Pending requests are cancelled by their tags, and the category list is cleared so
            // the next visit fetches everything again instead of trusting a half-built cache.
            if (bStopped) {
                // stop loading
                AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
                AppConstants.CHANNEL_CATEGORY_LIST.clear();
                bExit = true;
            }
        }

        // ExoPlayer and Ijk exit directly while playing. VLC exits directly only when the guide
        // list is also visible, so fullscreen VLC playback falls through to the double-press
        // check.
        if (!bExit) {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                bExit = player != null && playerView != null && playerView.getVisibility() == View.VISIBLE;
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                bExit = mVideoView != null && mVideoView.isPlaying();
            } else {
                bExit = mMediaPlayer != null && mMediaPlayer.isPlaying() && lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE;
            }
        }

        // The two-press rule applies only when video plays fullscreen with the guide hidden; the
        // first press shows a hint and returns.
        if (!bExit && !doubleBackToExitPressedOnce) {
            boolean bPlaying;
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                bPlaying = player != null && playerView != null && playerView.getVisibility() == View.VISIBLE;
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                bPlaying = mVideoView != null && mVideoView.isPlaying();
            } else {
                bPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
            }

            if (bPlaying && lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
                // The flag resets after two seconds, so the second press must come within that
                // window.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000L);
                return;
            }
        }

        // Removes the activity's repeating and delayed callbacks before finishing, so none of them
        // runs against a closing activity.
        doubleBackToExitPressedOnce = true;
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        shortEpgHandler.removeCallbacks(shortEpgRunnable);
        super.onBackPressed();
    }

    /**
     * Above API level M the player is built in onStart and released in onStop; at M and below the
     * same pair runs in onResume and onPause instead. In both cases it restarts only when a stream
     * was already chosen.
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

    /**
     * Resume half of the lifecycle pairing used at API level M and below.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    /**
     * Releases the player at API level M and below, and on every pause saves
     * AppConstants.REMINDER_TOPIC_ARRAY as JSON under the ReminderArray preference.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }

        Utils.setSharePreferenceValue(LiveDigitalActivity.this, "ReminderArray", new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
    }

    /**
     * Stop half of the lifecycle pairing used above API level M.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    /**
     * Stops the clock loop and the inactivity timer when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
    }

    /**
     * Only ExoPlayer stores a resume point; updateStartPosition refreshes it from the live player
     * before it is written.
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
     * Each touch or key resets the four-hour inactivity timer. The timer is re-armed only while
     * the active engine is playing; with ExoPlayer, play-when-ready counts as playing.
     */
    @Override
    public void onUserInteraction() {
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null && player.getPlayWhenReady()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 14400000L);
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 14400000L);
            }
        } else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 14400000L);
            }
        }

        super.onUserInteraction();
    }

    /**
     * Copies position, window and play-when-ready from the ExoPlayer; it returns immediately when
     * no ExoPlayer exists, so calling it in other modes changes nothing.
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
     * Applies the background skin, binds every view, wires adapters to the shared static lists,
     * and reveals only the video view of the selected engine. Video clicks toggle the guide, but
     * only while something is playing.
     */
    @Override
    protected void initControl() {
        super.initControl();

        drawerLayout = findViewById(R.id.ID_DRAWER_LAYOUT);

        FrameLayout flRoot = findViewById(R.id.ID_FL_ROOT);
        // Skin indexes 0 to 3 use the bundled background drawable; a cached bitmap or GIF
        // background below replaces it when one exists.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", String.valueOf(0))) == 0
                || Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", String.valueOf(0))) == 1
                || Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", String.valueOf(0))) == 2
                || Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", String.valueOf(0))) == 3) {
            flRoot.setBackgroundResource(R.drawable.background);
        }

        if (Utils.bitmapBackground != null) {
            flRoot.setBackground(Utils.bitmapBackground);
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            flRoot.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(Utils.gifBackground);
            // When Utils.bIsFireStick is set, the GIF is loaded but its animation is not started.
            if (!Utils.bIsFireStick) {
                gifImageView.startAnimation();
            }
        }

        llContent = findViewById(R.id.ID_LL_CONTENT);
        llProgressBar = findViewById(R.id.ID_LL_PROGRESS_BAR);
        llSideBar = findViewById(R.id.ID_LL_SIDE_BAR);
        llDetails = findViewById(R.id.ID_LL_DETAILS);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);
        lvChannelList = findViewById(R.id.ID_CHANNEL_LIST);
        lvChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter reads AppConstants.EPG_FILTERED_DATA itself, so searchChannel, filterChannel
        // and updateEpg work on that list instead of giving the adapter a new one.
        liveMenuAdapter = new ChannelMenuListAdapter(this, AppConstants.EPG_FILTERED_DATA, "CHANNEL_ARRAY");
        lvChannelList.setAdapter(liveMenuAdapter);

        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        ivChannelLock = findViewById(R.id.ID_IMG_LOCK);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        vDivider = findViewById(R.id.ID_DIVIDER);
        vDivider.setVisibility(View.INVISIBLE);

        tvStartTime = findViewById(R.id.ID_TEXT_START_TIME);
        tvStartTime.setText("");
        tvEpgName = findViewById(R.id.ID_TEXT_EPG_NAME);
        tvEpgName.setText("");
        tvChannelGenre = findViewById(R.id.ID_TEXT_GENRE);
        tvChannelGenre.setText("");
        tvDuration = findViewById(R.id.ID_TEXT_VIDEO_LENGTH);
        tvDuration.setText("");

        ratingBar = findViewById(R.id.ID_RATING);
        ratingBar.setRating(0);

        vtvCategory = findViewById(R.id.ID_TEXT_CATEGORIES);
        ivFullScreenMode = findViewById(R.id.ID_IMG_FULL_SCREEN);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        lvLiveCategoryList = findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        liveCategoryMenuAdapter = new MenuListAdapter(this, AppConstants.CHANNEL_CATEGORY_LIST);
        lvLiveCategoryList.setAdapter(liveCategoryMenuAdapter);
        videoProgressBar = findViewById(R.id.ID_PROGRESS_BAR);
        ivChannelLogoCenter = findViewById(R.id.ID_IMG_CHANNEL_LOGO_CENTER);

        // Exactly one of playerView, mVideoView and mVideoSurface is looked up and shown, matching
        // the preference; code elsewhere tells the modes apart by which of them is non-null.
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
        // Tapping the video hides the guide if it is showing and shows it if not, but only while
        // the active engine is playing; the Ijk branch calls isPlaying on mVideoView without a
        // null check.
        rlVideo.setOnClickListener(view -> {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    showGuide();
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mVideoView.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mVideoView.isPlaying()) {
                    showGuide();
                }
            } else {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    showGuide();
                }
            }
        });

        mVideoSurfaceFrame = findViewById(R.id.ID_FL_VIDEO_SURFACE);
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    /**
     * Wires the remote-key handler on the video frame, the search box, the channel and category
     * lists, the drawer, the play button, and the caption and audio-track popups. Every handler
     * branches on is_exo_player, so each engine gets its own track selection code.
     */
    private void setEventListener() {
        // Returning true consumes the key. Digits and D-pad up or down act on key release, while
        // FORWARD_DEL acts on key press.
        mVideoSurfaceFrame.setOnKeyListener((view, iKeyCode, keyEvent) -> {

            switch (keyEvent.getKeyCode()) {
                // FORWARD_DEL erases the last typed digit.
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(iKeyCode);
                        return true;
                    }
                    break;
                // Digits build a channel number, and up or down step through the filtered list;
                // both commit after a two-second pause.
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
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(iKeyCode);
                        return true;
                    }
                    break;
                // Left, with the guide hidden and video playing, opens the details panel with the
                // caption and audio buttons for five seconds.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                            // The VLC test does not check the preference, so any non-null playing
                            // mMediaPlayer satisfies it.
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady())
                                    || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) || (mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                llDetails.setVisibility(View.VISIBLE);
                                llContent.setVisibility(View.VISIBLE);
                                if (((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null) || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null) || mVideoSurface != null)) {
                                    // Anchors the video's bottom edge to the bottom of the details
                                    // panel instead of to the top of the progress bar; showGuide
                                    // reverses this.
                                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                                    params.bottomToBottom = llDetails.getId();
                                    rlVideo.setLayoutParams(params);
                                }

                                // Shows details for the channel that is actually playing, not the
                                // highlighted row.
                                if (liveMenuAdapter != null && liveMenuAdapter.getCurrentPlayingChannel() != null) {
                                    showSelectedTopicInfo(liveMenuAdapter.getCurrentPlayingChannel());
                                }

                                if (btnCloseCaption != null) {
                                    btnCloseCaption.setVisibility(View.VISIBLE);
                                    btnCloseCaption.requestFocus();
                                }

                                if (btnAudioTrack != null) {
                                    btnAudioTrack.setVisibility(View.VISIBLE);
                                }

                                // Restarts the five-second auto-hide on each left press.
                                detailHandler.removeCallbacks(detailRunnable);
                                detailHandler.postDelayed(detailRunnable, 5000L);
                            }
                        }
                        return true;
                    }
                    break;
                // Right either stops playback, when the enable_live_pause preference is true, or
                // opens the media and network information dialog.
                case KeyEvent.KEYCODE_DPAD_RIGHT:

                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady()) ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) || (mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                // Playback is stopped, not paused. The play button restarts it
                                // through initializePlayer, which reconnects to the live stream
                                // instead of resuming where it stopped.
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
                        }
                        return true;
                    }
                    break;
                // Center opens the full guide while video plays fullscreen.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null && player.getPlayWhenReady())
                                    || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null && mVideoView.isPlaying()) || (mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                showGuide();
                            }
                        }
                        return true;
                    }

                    break;
            }
            return false;
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the filtered list from all channels through
                // searchChannel.
                searchChannel(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // On focus the list jumps to the highlighted row, so selection and highlight agree.
        lvChannelList.setOnFocusChangeListener((v, hasFocus) -> {
            if (liveMenuAdapter.getActiveMenuIndex() > -1) {
                lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex());
            }
        });

        // Moving the selection with the D-pad only highlights a row and refreshes the info panel;
        // nothing is tuned until the row is clicked.
        lvChannelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Guarding against the active index avoids redundant refreshes when the selection
                // is restored to the same row.
                if (i != liveMenuAdapter.getActiveMenuIndex()) {
                    liveMenuAdapter.setActiveMenuIndex(i);
                    liveMenuAdapter.notifyDataSetChanged();
                    updateSelectedTopicInfo(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A click on a different row only moves the highlight; clicking the already highlighted
        // row tunes it. With row 3 active, a click on row 5 highlights 5, and a second click on 5
        // plays it.
        lvChannelList.setOnItemClickListener((parent, view, position, id) -> {
            if (position != liveMenuAdapter.getActiveMenuIndex()) {
                liveMenuAdapter.setActiveMenuIndex(position);
                liveMenuAdapter.notifyDataSetChanged();
                updateSelectedTopicInfo(false);
                return;
            }

            // Positions index AppConstants.EPG_FILTERED_DATA, the list behind the adapter.
            ChannelItem selectedChannel = AppConstants.EPG_FILTERED_DATA.get(position);
            // Same locked, unlocked and open rules as selectChannelRunnable, with the clicked
            // channel held in a local instead of selectedChannelItem.
            if (AppConstants.LIVE_PARENTAL_CONTROL.contains(selectedChannel.m_sCategory_ID)) {
                if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannel.m_sCategory_ID)) {
                    String stream_url = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannel.m_sStreamID);
                    if (streamUrl == null) {
                        currentChannelItem = selectedChannel;
                        streamUrl = stream_url;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                        currentChannelItem = selectedChannel;
                        streamUrl = stream_url;
                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                } else {
                    // Password dialog for a locked category; a correct entry unlocks the category
                    // and tunes the clicked channel.
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.parental_dialog, null, false);
                    Dialog dialog = new Dialog(LiveDigitalActivity.this, R.style.Theme_CustomDialog);
                    dialog.setContentView(layout);

                    TextView tvTitle = layout.findViewById(R.id.ID_TEXT_HEADER);
                    EditText edtPassword = layout.findViewById(R.id.ID_EDIT_PASSWORD);
                    EditText edtConfirmPassword = layout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                    edtConfirmPassword.setVisibility(View.GONE);
                    TextView tvButton = layout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                    tvTitle.setText(getString(R.string.confirm_password));
                    tvButton.setText(getString(R.string.confirm_password));

                    tvButton.setOnClickListener(view1 -> {
                        if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "parental_password", ""))) {
                            Toast.makeText(LiveDigitalActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        } else {
                            // unlock
                            padUnlockedCategory = selectedChannel.m_sCategory_ID;
                            String stream_url = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannel.m_sStreamID);
                            if (streamUrl == null) {
                                currentChannelItem = selectedChannel;
                                streamUrl = stream_url;
                                initializePlayer();
                            } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                                currentChannelItem = selectedChannel;
                                streamUrl = stream_url;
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
                // A channel outside the locked categories clears any earlier unlock.
                padUnlockedCategory = null;
                String stream_url = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannel.m_sStreamID);
                if (streamUrl == null) {
                    currentChannelItem = selectedChannel;
                    streamUrl = stream_url;
                    initializePlayer();
                } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                    currentChannelItem = selectedChannel;
                    streamUrl = stream_url;
                    releasePlayer();
                    currentWindow = C.INDEX_UNSET;
                    playbackPosition = -1L;
                    initializePlayer();
                }
            }
        });

        // A long press toggles the channel's favorite state and consumes the event so no click
        // follows.
        lvChannelList.setOnItemLongClickListener((parent, view, position, id) -> {
            onFavoriteClicked(AppConstants.EPG_FILTERED_DATA.get(position));
            return true;
        });

        // The drawer opens from the end side, matching the isDrawerOpen check in onBackPressed.
        vtvCategory.setOnClickListener(view -> drawerLayout.openDrawer(Gravity.END));
        vtvCategory.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                vtvCategory.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                vtvCategory.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        // The fullscreen icon uses the same playing-only toggle as tapping the video.
        ivFullScreenMode.setOnClickListener(view -> {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    showGuide();
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mVideoView.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mVideoView.isPlaying()) {
                    showGuide();
                }
            } else {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    showGuide();
                }
            }
        });

        // Focusing the category list jumps to the active category.
        lvLiveCategoryList.setOnFocusChangeListener((v, hasFocus) -> {
            lvLiveCategoryList.setSelection(liveCategoryMenuAdapter.getActiveMenuIndex());
        });

        // Resets every visible row to normal size, enlarges the chosen row to 1.1 over 200 ms,
        // closes the drawer and filters channels to that category.
        lvLiveCategoryList.setOnItemClickListener((adapterView, view, i, l) -> {
            for (int nCount = 0; nCount < lvLiveCategoryList.getChildCount(); nCount++) {
                lvLiveCategoryList.getChildAt(nCount).animate().scaleX(1).scaleY(1).setDuration(200);
            }
            liveCategoryMenuAdapter.setActiveMenuIndex(i);
            liveCategoryMenuAdapter.notifyDataSetChanged();
            lvLiveCategoryList.setSelection(i);

            view.animate().scaleX((float) 1.1).scaleY((float) 1.1).setDuration(200);
            drawerLayout.closeDrawers();
            filterChannel(i);
        });

        // Set the drawer open and close listener for the activity
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View view, float v) {

            }

            // Opening the drawer moves focus into it so the remote can pick a category.
            @Override
            public void onDrawerOpened(View view) {
                lvLiveCategoryList.requestFocus();
            }

            // After closing, focus goes to the channel list when the filter left any channels,
            // otherwise to the categories label so the drawer can be reopened.
            @Override
            public void onDrawerClosed(View view) {
                if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
                    lvChannelList.requestFocus();
                } else {
                    vtvCategory.requestFocus();
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        // Restarts a stream stopped by the live-pause action and returns focus to the video frame.
        ivPlayBtn.setOnClickListener(view -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });

        // Subtitle picker. ExoPlayer uses the language list gathered in onTracksChanged, Ijk lists
        // its timed-text tracks, and VLC lists its SPU tracks. Menu titles are rebuilt and
        // compared by text when an item is clicked.
        if (btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(view -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                    // The list always starts with the disable label, so the menu appears only when
                    // at least one real subtitle language exists.
                    if (subTitleTrackList.size() > 1) {
                        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(wrapper, btnCloseCaption);
                        for (String language : subTitleTrackList) {
                            if (language == null || language.isEmpty()) {
                                continue;
                            }
                            if (language.equals(getString(R.string.disable))) {
                                popup.getMenu().add(getString(R.string.disable));
                            } else {
                                // Each code is shown by its own name, first letter capitalized: fr
                                // becomes Français.
                                Locale locale = new Locale(language);
                                String displayLanguage = locale.getDisplayLanguage(locale);
                                String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                                popup.getMenu().add(sRet);
                            }
                        }

                        // Maps the clicked title back to a language code by rebuilding every
                        // title. A language sets the preferred text language and shows the
                        // subtitle view; disable only hides the view and leaves the track
                        // selection unchanged.
                        popup.setOnMenuItemClickListener(item -> {
                            if (trackSelector != null) {
                                for (String language : subTitleTrackList) {
                                    if (language == null || language.isEmpty()) {
                                        continue;
                                    }
                                    if (!language.equals(getString(R.string.disable))) {
                                        Locale locale = new Locale(language);
                                        String displayLanguage = locale.getDisplayLanguage(locale);
                                        String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                                        if (sRet.equals(item.getTitle().toString())) {
                                            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(language));
                                            playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                            return true;
                                        }
                                    } else {
                                        if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                            playerView.getSubtitleView().setVisibility(View.GONE);
                                            return true;
                                        }
                                    }
                                }
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                    // Ijk menu: disable first, then one entry per timed-text track. When there are
                    // none the method returns without showing the menu.
                    if (mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        PopupMenu popup;
                        final ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        popup = new PopupMenu(wrapper, btnCloseCaption);

                        popup.getMenu().add(R.string.disable);

                        int mSubtitleCount = 0;
                        for (ITrackInfo trackInfo : trackInfos) {
                            if (trackInfo != null && trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                Locale locale = new Locale(trackInfo.getLanguage());
                                String displayLanguage = locale.getDisplayLanguage(locale);
                                String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                                popup.getMenu().add(sRet);
                                mSubtitleCount++;
                            }
                        }

                        if (mSubtitleCount == 0) {
                            return;
                        }

                        // nIndex counts every track in the array, not only subtitles, so it is the
                        // array position that selectTrack and deselectTrack expect.
                        popup.setOnMenuItemClickListener(item -> {
                            if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                // Deselects only when a subtitle is selected; -1 marks none.
                                if (currentSubTitleIndex > -1) {
                                    mVideoView.deselectTrack(currentSubTitleIndex);
                                }
                                currentSubTitleIndex = -1;
                            } else {
                                int nIndex = 0;
                                for (ITrackInfo trackInfo : trackInfos) {
                                    if (trackInfo != null && trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                        Locale locale = new Locale(trackInfo.getLanguage());
                                        String displayLanguage = locale.getDisplayLanguage(locale);
                                        String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                                        if (sRet.equals(item.getTitle().toString())) {
                                            if (currentSubTitleIndex != nIndex) {
                                                currentSubTitleIndex = nIndex;
                                                mVideoView.selectTrack(currentSubTitleIndex);
                                            }
                                            return true;
                                        }
                                    }

                                    nIndex++;
                                }
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else {
                    // VLC shows a menu only with more than one SPU track; the clicked title is
                    // matched ignoring case, and the track is chosen by its id, not its position.
                    if (mMediaPlayer != null && mMediaPlayer.getSpuTracksCount() > 1) {
                        MediaPlayer.TrackDescription[] subtitleTracks = mMediaPlayer.getSpuTracks();
                        PopupMenu popup = new PopupMenu(this, btnCloseCaption);

                        for (int nCount = 0; nCount < subtitleTracks.length; nCount++) {
                            MediaPlayer.TrackDescription track = subtitleTracks[nCount];
                            popup.getMenu().add(track.name);
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            int nIndex = 0;
                            for (int nCount = 0; nCount < subtitleTracks.length; nCount++) {
                                MediaPlayer.TrackDescription track = subtitleTracks[nCount];
                                if (track.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    break;
                                }
                                nIndex++;
                            }
                            mMediaPlayer.setSpuTrack(subtitleTracks[nIndex].id);
                            return true;
                        });
                        popup.show();
                    }
                }
            });
        }

        // Audio-track picker, with the same three engine paths as the subtitle picker but without
        // a disable entry.
        if (btnAudioTrack != null) {
            btnAudioTrack.setOnClickListener(view -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                    // A menu is offered only when more than one audio language was collected.
                    if (audioTrackList.size() > 1) {
                        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(wrapper, btnAudioTrack);
                        for (String language : audioTrackList) {
                            if (language == null || language.isEmpty()) {
                                continue;
                            }
                            Locale locale = new Locale(language);
                            String displayLanguage = locale.getDisplayLanguage(locale);
                            String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                            popup.getMenu().add(sRet);
                        }

                        // Sets ExoPlayer's preferred audio language to the code whose rebuilt
                        // title matches the clicked item.
                        popup.setOnMenuItemClickListener(item -> {
                            if (trackSelector != null) {
                                for (String language : audioTrackList) {
                                    if (language == null || language.isEmpty()) {
                                        continue;
                                    }
                                    Locale locale = new Locale(language);
                                    String displayLanguage = locale.getDisplayLanguage(locale);
                                    String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                                    if (sRet.equals(item.getTitle().toString())) {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(language));
                                        return true;
                                    }
                                }
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                    // Ijk menu lists only audio tracks; nIndex again counts every track, so it
                    // matches the array position given to selectTrack.
                    if (mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        PopupMenu popup;
                        final ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        popup = new PopupMenu(wrapper, btnAudioTrack);

                        int mAudioCount = 0;
                        for (ITrackInfo trackInfo : trackInfos) {
                            if (trackInfo != null && trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                Locale locale = new Locale(trackInfo.getLanguage());
                                String displayLanguage = locale.getDisplayLanguage(locale);
                                String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                                popup.getMenu().add(sRet);
                                mAudioCount++;
                            }
                        }
                        // With fewer than two audio tracks there is nothing to switch, so the menu
                        // is not shown.
                        if (mAudioCount < 2) {
                            return;
                        }

                        popup.setOnMenuItemClickListener(item -> {
                            int nIndex = 0;
                            for (ITrackInfo trackInfo : trackInfos) {
                                if (trackInfo != null && trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                    Locale locale = new Locale(trackInfo.getLanguage());
                                    String displayLanguage = locale.getDisplayLanguage(locale);
                                    String sRet = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                                    if (sRet.equals(item.getTitle().toString())) {
                                        if (currentAudioTrackIndex != nIndex) {
                                            currentAudioTrackIndex = nIndex;
                                            mVideoView.selectTrack(currentAudioTrackIndex);
                                        }
                                        return true;
                                    }
                                }

                                nIndex++;
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else {

                    // VLC shows a menu only with more than one audio track and selects by track
                    // id.
                    if (mMediaPlayer != null && mMediaPlayer.getAudioTracksCount() > 1) {
                        MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
                        PopupMenu popup = new PopupMenu(this, btnAudioTrack);

                        for (int nCount = 0; nCount < audioTracks.length; nCount++) {
                            MediaPlayer.TrackDescription track = audioTracks[nCount];
                            popup.getMenu().add(track.name);
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            int nIndex = 0;
                            for (int nCount = 0; nCount < audioTracks.length; nCount++) {
                                MediaPlayer.TrackDescription track = audioTracks[nCount];
                                if (track.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    break;
                                }
                                nIndex++;
                            }
                            mMediaPlayer.setAudioTrack(audioTracks[nIndex].id);
                            return true;
                        });
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Toggles the channel number in the shared favorites list, so all channels with the same
     * number change together. The category counts and both lists are refreshed so the Favorites
     * count updates at once.
     */
    private void onFavoriteClicked(ChannelItem selectedChannel) {
        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(selectedChannel.m_sTvNum)) {
            AppConstants.FAVORITE_CHANNEL_ARRAY.remove(selectedChannel.m_sTvNum);
        } else {
            AppConstants.FAVORITE_CHANNEL_ARRAY.add(selectedChannel.m_sTvNum);
        }

        calculateCountForCategory();
        liveMenuAdapter.notifyDataSetChanged();
        liveCategoryMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the info panel for a given channel: the logo from the shared bitmap cache or a Picasso
     * load, then number and name, then either the debounced short-EPG fetch or the locally stored
     * current topic.
     */
    private void showSelectedTopicInfo(ChannelItem selectedChannel) {
        vDivider.setVisibility(View.VISIBLE);

        // The bitmap cache is keyed by icon URL, so channels sharing an icon share one bitmap.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
            Bitmap mBitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
            Drawable dr = new BitmapDrawable(getResources(), mBitmap);
            ivChannel.setBackground(dr);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                // The Picasso Target is kept in CHANNEL_IMAGE_TARGET_CACHE while loading; a Target
                // held only by Picasso could be collected before its callback runs.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                        Drawable dr = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(dr);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure a fallback bitmap is cached under the icon URL:
                        // Utils.bitmapLogo when set, otherwise the bundled logo scaled to the
                        // 170dp by 45dp slot.
                        if (Utils.bitmapLogo == null) {
                            Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            float imageWidthInPX = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp);
                            // Each axis scales independently, so the aspect ratio may change: a
                            // 340 by 90 px logo with a 170 by 45 px slot gets 0.5 on both axes.
                            float scaleWidth = imageWidthInPX / originBitmap.getWidth();
                            float imageHeightInPX = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp);
                            float scaleHeight = imageHeightInPX / originBitmap.getHeight();
                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);
                            Bitmap scaledBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, scaledBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                        } else {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

                // Channels without an icon URL get no load; their target stays registered.
                if (selectedChannel.m_sStreamIcon != null && !selectedChannel.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(LiveDigitalActivity.this, selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
                }
            }
        }

        tvChannelNumber.setText(selectedChannel.m_sTvNum);
        tvChannelName.setText(selectedChannel.m_sTvName);
        // With Utils.bIsFireStick set, the topic comes from a short-EPG request one second later.
        // Removing the pending post restarts that wait, so fast scrolling sends one request for
        // the last channel reached.
        if (Utils.bIsFireStick) {
            shortEpgChannel = selectedChannel;
            shortEpgHandler.removeCallbacks(shortEpgRunnable);
            shortEpgHandler.postDelayed(shortEpgRunnable, 1000);
        } else {
            // Otherwise the channel's current topic comes from the full guide already loaded.
            ItemTopic selectedTopic = selectedChannel.m_arrItemTopic.get(selectedChannel.getCurrentTopicIndex());
            tvTopicName.setText(selectedTopic.m_sTitle);
            if (selectedTopic.m_dateTopicStart != null && selectedTopic.m_dateTopicEnd != null) {
                String sTime = Utils.getShortTime(this, selectedTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, selectedTopic.m_dateTopicEnd.getTime());
                tvTopicPlayTime.setText(sTime);
            } else {
                tvTopicPlayTime.setText(R.string.unlimited);
            }
            tvTopicDescription.setText(selectedTopic.m_sDescription);
        }
    }

    /**
     * Debounce handler for the per-channel short-EPG request.
     */
    private Handler shortEpgHandler = new Handler();
    /**
     * Requests the short EPG for shortEpgChannel, parses it on a worker thread, keeps the
     * channel's first topic plus up to two upcoming ones, and applies the result on the UI thread.
     */
    private Runnable shortEpgRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancels any request still in flight so an older channel's answer cannot overwrite
            // the newer one.
            AppController.getInstance().cancelPendingRequests("GET SIMPLE DATA TABLE");
            String userName = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "username", "");
            String password = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "password", "");
            String server_url = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "server_url", getString(R.string.base_url));
            XtreamAPI.getSimpleDataTable(userName, password, server_url, shortEpgChannel.m_sStreamID, new VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    // Parsing runs on a new thread and touches views only through runOnUiThread.
                    new Thread(() -> {
                        Date currentTime = Utils.CurrentTime();
                        // The topics are gathered in a copy and handed to the channel on the UI
                        // thread, which reads the channel's topics meanwhile.
                        ArrayList<ItemTopic> topics = new ArrayList<>(shortEpgChannel.m_arrItemTopic);
                        // Trims the copy to its first topic; new entries are appended after it.
                        while (topics.size() > 1) {
                            topics.remove(topics.size() - 1);
                        }
                        try {
                            // Expects an object with an epg_listings array; a JSONException is
                            // only printed and the panel stays unchanged.
                            JSONObject topicObject = new JSONObject(result);
                            JSONArray jsonArray = topicObject.getJSONArray("epg_listings");
                            for (int nCount = 0; nCount < jsonArray.length(); nCount++) {
                                ItemTopic item = new ItemTopic();
                                JSONObject jsonObject = jsonArray.getJSONObject(nCount);

                                item.m_sTitle = jsonObject.optString("title");
                                if (item.m_sTitle != null) {
                                    // Titles and descriptions arrive Base64-encoded and are
                                    // decoded as UTF-8.
                                    byte[] data = Base64.decode(item.m_sTitle, Base64.DEFAULT);
                                    item.m_sTitle = new String(data, StandardCharsets.UTF_8);
                                }
                                item.m_sDescription = jsonObject.optString("description");
                                if (item.m_sDescription != null) {
                                    byte[] data = Base64.decode(item.m_sDescription, Base64.DEFAULT);
                                    item.m_sDescription = new String(data, StandardCharsets.UTF_8);
                                }

                                item.m_sChannelID = jsonObject.optString("channel_id");
                                // Start and end text is stripped of dashes, spaces and colons,
                                // given a fixed -0500 suffix to match the pattern's zone field,
                                // passed through DateUtil.UTCStringToLocalString and parsed.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    String startTime = jsonObject.optString("start").replace("-", "").replace(" ", "").replace(":", "") + " -0500";
                                    String endTime = jsonObject.optString("end").replace("-", "").replace(" ", "").replace(":", "") + " -0500";

                                    item.m_dateTopicStart = sdf.parse(DateUtil.UTCStringToLocalString(startTime));
                                    item.m_dateTopicEnd = sdf.parse(DateUtil.UTCStringToLocalString(endTime));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // A listing whose times fail to parse is skipped.
                                    continue;
                                }

                                // Listings that already ended are skipped.
                                if (item.m_dateTopicEnd.before(currentTime)) {
                                    continue;
                                }

                                // The list holds at most three topics. From an existing [A, B, C],
                                // trimming leaves [A], and listings X (ended), Y, Z, W give [A, Y,
                                // Z]: X is skipped, and W is refused because three topics already
                                // exist.
                                if (topics.size() > 2) {
                                    break;
                                }

                                topics.add(item);
                            }

                            // The channel's topics are replaced on the UI thread, then the current
                            // topic's title, time span and description are shown.
                            runOnUiThread(() -> {
                                shortEpgChannel.m_arrItemTopic.clear();
                                shortEpgChannel.m_arrItemTopic.addAll(topics);
                                ItemTopic selectedTopic = shortEpgChannel.m_arrItemTopic.get(shortEpgChannel.getCurrentTopicIndex());
                                tvTopicName.setText(selectedTopic.m_sTitle);
                                if (selectedTopic.m_dateTopicStart != null && selectedTopic.m_dateTopicEnd != null) {
                                    String sTime = Utils.getShortTime(LiveDigitalActivity.this, selectedTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(LiveDigitalActivity.this, selectedTopic.m_dateTopicEnd.getTime());
                                    tvTopicPlayTime.setText(sTime);
                                } else {
                                    tvTopicPlayTime.setText(R.string.unlimited);
                                }
                                tvTopicDescription.setText(selectedTopic.m_sDescription);
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }).start();

                }

                @Override
                public void onError(Object result) {
                    // A failed request is only logged; the panel keeps its previous text.
                    Log.e("error", result.toString());
                }
            });
        }
    };

    /**
     * Refreshes the info panel for the highlighted channel. With bCheckTopic true it previews the
     * following topic when one exists; progressRunnable uses this when the current topic has under
     * 30 seconds left.
     */
    private void updateSelectedTopicInfo(boolean bCheckTopic) {
        // With no adapter, no channels or no highlight, every panel field is blanked and the lock
        // and divider are hidden.
        if (liveMenuAdapter == null || AppConstants.EPG_FILTERED_DATA.size() == 0 || liveMenuAdapter.getActiveMenuIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
            return;
        }

        // The highlighted row indexes the filtered list the adapter shows.
        ChannelItem selectedChannel = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex());
        if (liveMenuAdapter.getActiveMenuIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
        } else {
            vDivider.setVisibility(View.VISIBLE);
            // Same cached-or-Picasso logo loading as showSelectedTopicInfo.
            if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                Bitmap mBitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
                Drawable dr = new BitmapDrawable(getResources(), mBitmap);
                ivChannel.setBackground(dr);
            } else {
                if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                            Drawable dr = new BitmapDrawable(getResources(), bitmap);
                            ivChannel.setBackground(dr);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            if (Utils.bitmapLogo == null) {
                                Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                                float imageWidthInPX = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp);
                                float scaleWidth = imageWidthInPX / originBitmap.getWidth();
                                float imageHeightInPX = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp);
                                float scaleHeight = imageHeightInPX / originBitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(scaleWidth, scaleHeight);
                                Bitmap scaledBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                                AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, scaledBitmap);
                                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                            } else {
                                AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });

                    if (selectedChannel.m_sStreamIcon != null && !selectedChannel.m_sStreamIcon.isEmpty()) {
                        Utils.loadImageInto(LiveDigitalActivity.this, selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
                    }
                }
            }

            ItemTopic selectedTopic;
            tvChannelNumber.setText(selectedChannel.m_sTvNum);
            tvChannelName.setText(selectedChannel.m_sTvName);
            // The lock icon marks channels in a parental-control category.
            if (AppConstants.LIVE_PARENTAL_CONTROL.contains(selectedChannel.m_sCategory_ID)) {
                ivChannelLock.setVisibility(View.VISIBLE);
            } else {
                ivChannelLock.setVisibility(View.GONE);
            }

            // Same one-second debounce as showSelectedTopicInfo; the local topic path is skipped.
            if (Utils.bIsFireStick) {
                shortEpgChannel = selectedChannel;
                shortEpgHandler.removeCallbacks(shortEpgRunnable);
                shortEpgHandler.postDelayed(shortEpgRunnable, 1000);
            } else {
                // Previews the next topic only when one exists: with index 2 of 5 topics it shows
                // index 3, while index 4 of 5 stays on 4.
                if (bCheckTopic && selectedChannel.getCurrentTopicIndex() < selectedChannel.m_arrItemTopic.size() - 1) {
                    selectedTopic = selectedChannel.m_arrItemTopic.get(selectedChannel.getCurrentTopicIndex() + 1);
                } else {
                    selectedTopic = selectedChannel.m_arrItemTopic.get(selectedChannel.getCurrentTopicIndex());
                }
                tvTopicName.setText(selectedTopic.m_sTitle);
                tvTopicDescription.setText(selectedTopic.m_sDescription);
                // Topics without dates, such as placeholders, show the unlimited label.
                if (selectedTopic.m_dateTopicStart != null && selectedTopic.m_dateTopicEnd != null) {
                    String sTime = Utils.getShortTime(this, selectedTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, selectedTopic.m_dateTopicEnd.getTime());
                    tvTopicPlayTime.setText(sTime);
                } else {
                    tvTopicPlayTime.setText(R.string.unlimited);
                }
            }
        }
    }

    /**
     * Rebuilds the filtered list from all channels whose name contains the query, ignoring case,
     * regardless of the selected category. It then restores the highlight to the playing channel
     * if that channel survived the filter.
     */
    private void searchChannel(String query) {
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channel : AppConstants.EPGDATA) {
            // With is_all_channels false, channels holding at most one topic are left out,
            // including those given only the placeholder in getChannelData.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(channel.m_sTvName, query) || query.isEmpty()) {
                    AppConstants.EPG_FILTERED_DATA.add(channel);
                }
            } else {
                // An empty query keeps every channel that passes the topic rule.
                if (channel.m_arrItemTopic.size() > 1 && (StringUtils.containsIgnoreCase(channel.m_sTvName, query) || query.isEmpty())) {
                    AppConstants.EPG_FILTERED_DATA.add(channel);
                }
            }
        }
        liveMenuAdapter.notifyDataSetChanged();
        // IsSameWith finds the playing channel in the new list; if it is absent, the list scrolls
        // to the top with no highlight, which also stops progressRunnable.
        boolean bMatched = false;
        if (currentChannelItem != null) {
            int nIndex = 0;
            for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA) {
                if (channel.IsSameWith(currentChannelItem)) {
                    bMatched = true;
                    lvChannelList.setSelection(nIndex);
                    liveMenuAdapter.setActiveMenuIndex(nIndex);
                    break;
                }
                nIndex++;
            }
        }
        if (!bMatched && AppConstants.EPG_FILTERED_DATA.size() > 0) {
            lvChannelList.setSelection(0);
            liveMenuAdapter.setActiveMenuIndex(-1);
        } else if (AppConstants.EPG_FILTERED_DATA.size() == 0) {
            liveMenuAdapter.setActiveMenuIndex(-1);
        }
    }

    /**
     * Rebuilds the filtered list for the category at nIndex in CHANNEL_CATEGORY_LIST and restores
     * the highlight to the playing channel when it is in that category.
     */
    public void filterChannel(int nIndex) {
        if (lvChannelList == null) {
            return;
        }
        // Clearing the search box can trigger searchChannel through its TextWatcher; the list
        // built below replaces whatever that produced.
        edtSearch.setText("");
        String sCategory = AppConstants.CHANNEL_CATEGORY_LIST.get(nIndex).category_id;
        // Ids -1 and 0 belong to the synthetic Favorites and All entries and are swapped for their
        // localized names, which the loop compares against.
        if (sCategory.equalsIgnoreCase("-1")) {
            sCategory = getString(R.string.favorite_category);
        } else if (sCategory.equalsIgnoreCase("0")) {
            sCategory = getString(R.string.all_channels);
        }

        // Favorites matches channel numbers in FAVORITE_CHANNEL_ARRAY, All matches every channel,
        // and any other category matches channel category ids ignoring case; each still obeys the
        // is_all_channels topic rule.
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channel : AppConstants.EPGDATA) {
            if (sCategory.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channel.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channel);
                    } else {
                        if (channel.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channel);
                        }
                    }
                }
            } else {
                // && binds before ||, so the All category accepts every channel, including those
                // with a null category id.
                if (channel.m_sCategory_ID != null && channel.m_sCategory_ID.equalsIgnoreCase(sCategory) || sCategory.equals(getString(R.string.all_channels))) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channel);
                    } else {
                        if (channel.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channel);
                        }
                    }
                }
            }
        }
        liveMenuAdapter.notifyDataSetChanged();
        boolean bMatched = false;
        if (currentChannelItem != null) {
            int nFoundIndex = 0;
            for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA) {
                if (channel.IsSameWith(currentChannelItem)) {
                    bMatched = true;
                    lvChannelList.setSelection(nFoundIndex);
                    liveMenuAdapter.setActiveMenuIndex(nFoundIndex);
                    break;
                }
                nFoundIndex++;
            }
        }
        // No match scrolls to the top without a highlight; an empty result also moves focus to the
        // categories label.
        if (!bMatched && AppConstants.EPG_FILTERED_DATA.size() > 0) {
            lvChannelList.setSelection(0);
            liveMenuAdapter.setActiveMenuIndex(-1);
        } else if (AppConstants.EPG_FILTERED_DATA.size() == 0) {
            liveMenuAdapter.setActiveMenuIndex(-1);
            vtvCategory.requestFocus();
        }
    }

    /**
     * Shows the current time in the chosen style: with is_time_format_24 true a time prints as
     * 21:05, otherwise as 9:05 PM.
     */
    private void setTimeInfo() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat;
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)))) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm a");
        }
        String sTime = simpleDateFormat.format(calendar.getTime());
        tvCurrentTime.setText(sTime);
    }

    /**
     * Switches to guide layout: cancels a pending details hide, reveals the list and its side
     * panels, insets the video by 20dp on each side with its bottom above the progress bar, hides
     * the centre logo and focuses the list.
     */
    public void showGuide() {
        detailHandler.removeCallbacks(detailRunnable);
        if (llContent != null) {
            llContent.setVisibility(View.VISIBLE);
            lvChannelList.setVisibility(View.VISIBLE);
            llProgressBar.setVisibility(View.VISIBLE);
            llSideBar.setVisibility(View.VISIBLE);
            llDetails.setVisibility(View.VISIBLE);
            vtvCategory.setVisibility(View.VISIBLE);

            // Layout params are changed in place and set again so the ConstraintLayout re-applies
            // them.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
            int nMargin = getResources().getDimensionPixelOffset(R.dimen.margin_20dp);
            params.setMargins(nMargin, nMargin, nMargin, nMargin);
            params.bottomToTop = llProgressBar.getId();
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            rlVideo.setLayoutParams(params);
        }

        ivChannelLogoCenter.setVisibility(View.GONE);

        lvChannelList.requestFocus();
    }

    /**
     * Switches to fullscreen video: hides the guide panels, removes the video margins and shows
     * the playing channel's logo in the centre for three seconds. llContent itself stays visible.
     */
    public void hideGuide() {
        if (llContent != null) {
            lvChannelList.setVisibility(View.GONE);
            llProgressBar.setVisibility(View.GONE);
            llSideBar.setVisibility(View.GONE);
            llDetails.setVisibility(View.GONE);
            vtvCategory.setVisibility(View.GONE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            rlVideo.setLayoutParams(params);

            // The centre logo needs a playing channel; the Handler posted below hides it after
            // three seconds.
            if (liveMenuAdapter.getCurrentPlayingChannel() != null) {
                ivChannelLogoCenter.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> {
                    ivChannelLogoCenter.setVisibility(View.GONE);
                }, 3000);
                ChannelItem selectedChannel = liveMenuAdapter.getCurrentPlayingChannel();
                // Same cached-or-Picasso logo loading as the info panel, but into the centre logo
                // view.
                if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                    Bitmap mBitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
                    Drawable dr = new BitmapDrawable(getResources(), mBitmap);
                    ivChannelLogoCenter.setBackground(dr);
                } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                            Drawable dr = new BitmapDrawable(getResources(), bitmap);
                            ivChannelLogoCenter.setBackground(dr);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            if (Utils.bitmapLogo == null) {
                                Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                                float imageWidthInPX = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp);
                                float scaleWidth = imageWidthInPX / originBitmap.getWidth();
                                float imageHeightInPX = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp);
                                float scaleHeight = imageHeightInPX / originBitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(scaleWidth, scaleHeight);
                                Bitmap scaledBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                                AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, scaledBitmap);
                                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                            } else {
                                AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });

                    if (selectedChannel.m_sStreamIcon != null && !selectedChannel.m_sStreamIcon.isEmpty()) {
                        Utils.loadImageInto(LiveDigitalActivity.this, selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
                    }
                }
            }
        }
    }

    /**
     * First step of the loading chain. It replaces the category list with the server's categories,
     * marks locked ones, puts All and Favorites in front, then starts getAllEpgData; a parse
     * failure or network error hides the loading overlay and stops the chain.
     */
    private void getLiveCategory() {
        llLoadingLayout.setVisibility(View.VISIBLE);
        // Cleared before the request, so an abandoned load leaves the list empty and the next
        // visit fetches again.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        XtreamAPI.getLiveCategory(userName, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int nCount = 0; nCount < jsonArray.length(); nCount++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(nCount);
                        CategoryItem item = new CategoryItem();
                        // Missing keys fall back to an empty id, an empty name and parent id -1.
                        item.category_id = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                        item.category_name = jsonObject.has("category_name") ? jsonObject.getString("category_name") : "";
                        item.parent_id = jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1;
                        // A category is flagged locked when its id is in the parental-control
                        // list.
                        if (AppConstants.LIVE_PARENTAL_CONTROL.contains(item.category_id)) {
                            item.locked = true;
                        }
                        AppConstants.CHANNEL_CATEGORY_LIST.add(item);
                    }
                    // Both synthetic entries are inserted at index 0, so the final order is All
                    // (id 0), Favorites (id -1), then the server categories. Channel-number
                    // lookups treat index 0 as All.
                    CategoryItem item = new CategoryItem();
                    item.category_id = "-1";
                    item.category_name = getString(R.string.favorite_category);
                    item.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, item);

                    item = new CategoryItem();
                    item.category_id = "0";
                    item.category_name = getString(R.string.all_channels);
                    item.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, item);

                    llLoadingLayout.setVisibility(View.GONE);
                    // Runs only after the categories are in place.
                    getAllEpgData();
                } catch (JSONException e) {
                    // The raw response is logged when it is not a JSON array.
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
     * Second step: downloads the full programme guide as XML, builds one ChannelItem per channel
     * element in AppConstants.EPG_MAP keyed by its id, attaches programme entries, and widens the
     * global earliest and latest dates. Success, a parse exception and a network error all
     * continue to getChannelData, so channels still load without a guide.
     */
    private void getAllEpgData() {
        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);
        // The map is cleared before the request.
        AppConstants.EPG_MAP.clear();
        XtreamAPI.getAllEpgData(userName, password, serverUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // XML parsing runs on a worker thread; the chain continues on the UI thread
                // through runOnUiThread.
                new Thread(() -> {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    Document doc;
                    try {
                        DocumentBuilder builder = dbf.newDocumentBuilder();
                        // The response string is re-encoded as UTF-8 bytes for the DOM parser.
                        doc = builder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        doc.getDocumentElement().normalize();
                        // Each channel element gives its id attribute, display-name text and the
                        // src of its first icon.
                        NodeList channelList = doc.getElementsByTagName("channel");

                        ChannelItem channel;
                        for (int nCount = 0; nCount < channelList.getLength(); nCount++) {
                            Node node = channelList.item(nCount);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                channel = new ChannelItem();
                                channel.m_sEPGChannelID = element.getAttribute("id");
                                // Only channel elements with child nodes are stored in the map.
                                if (element.hasChildNodes()) {
                                    NodeList nodeList = ((Element) node).getElementsByTagName("display-name");
                                    if (nodeList != null && nodeList.getLength() > 0) {
                                        channel.m_sTvName = nodeList.item(0).getTextContent();
                                    }

                                    nodeList = ((Element) node).getElementsByTagName("icon");
                                    if (nodeList != null && nodeList.getLength() > 0) {
                                        // element is replaced by the icon element here, so any
                                        // later reads would use the icon, not the channel.
                                        element = (Element) element.getElementsByTagName("icon").item(0);
                                        channel.m_sStreamIcon = element.getAttribute("src");
                                    }

                                    AppConstants.EPG_MAP.put(channel.m_sEPGChannelID, channel);
                                }
                            }
                        }

                        ItemTopic topicItem;
                        // Programme elements carry channel, start and stop attributes plus title
                        // and desc children.
                        NodeList topicList = doc.getElementsByTagName("programme");
                        for (int nCount = 0; nCount < topicList.getLength(); nCount++) {
                            Node node = topicList.item(nCount);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                topicItem = new ItemTopic();
                                topicItem.m_sChannelID = element.getAttribute("channel");
                                topicItem.m_sTitle = Utils.getChildText(element, "title");
                                topicItem.m_sDescription = Utils.getChildText(element, "desc");

                                String startDate = element.getAttribute("start");
                                String endDate = element.getAttribute("stop");

                                // Times pass through DateUtil.UTCStringToLocalString and are
                                // parsed with a pattern that includes a zone field; an unparsable
                                // programme is skipped.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    topicItem.m_dateTopicStart = sdf.parse(DateUtil.UTCStringToLocalString(startDate));
                                    topicItem.m_dateTopicEnd = sdf.parse(DateUtil.UTCStringToLocalString(endDate));
                                    // EARLIEST_DATE and LATEST_DATE are stretched by every parsed
                                    // programme, including ones dropped just below; getChannelData
                                    // pads each channel's timeline out to this span.
                                    if (AppConstants.EARLIEST_DATE.after(topicItem.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(topicItem.m_dateTopicStart.getTime());
                                    }
                                    if (AppConstants.LATEST_DATE.before(topicItem.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(topicItem.m_dateTopicEnd.getTime());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                channel = AppConstants.EPG_MAP.get(topicItem.m_sChannelID);
                                // Programmes are dropped when their channel is unknown, when they
                                // end at or before their start, or when duplicatedTimeRange
                                // reports that they collide with one already attached.
                                if (channel == null || topicItem.m_dateTopicEnd.equals(topicItem.m_dateTopicStart) || topicItem.m_dateTopicEnd.before(topicItem.m_dateTopicStart) || channel.m_arrItemTopic.duplicatedTimeRange(topicItem)) {
                                    continue;
                                }
                                channel.m_arrItemTopic.add(topicItem);
                            }
                        }

                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });

                    } catch (Exception e) {
                        // A parsing failure still moves the chain on, so the stream list loads
                        // even without a guide.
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
                // A network error also continues to the stream list.
                llLoadingLayout.setVisibility(View.GONE);
                getChannelData();
            }
        });
    }

    /**
     * Orders topics by start time, oldest first; both topics must have a non-null start.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic a, ItemTopic b) {
            return Long.compare(a.m_dateTopicStart.getTime(), b.m_dateTopicStart.getTime());
        }
    }

    /**
     * Orders channels by number with empty numbers first. A non-empty number must parse as an int,
     * and ordering is numeric: "", "10", "9" become "", "9", "10".
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem a, ChannelItem b) {
            if (a.m_sTvNum.isEmpty()) {
                return b.m_sTvNum.isEmpty() ? 0 : -1;
            }
            if (b.m_sTvNum.isEmpty()) {
                return 1;
            }
            return Integer.compare(Integer.parseInt(a.m_sTvNum), Integer.parseInt(b.m_sTvNum));
        }
    }

    /**
     * Last network step: fetches the live stream list, merges each stream with its guide entry
     * from EPG_MAP, fills gaps in every channel's timeline with placeholder topics, sorts channels
     * by number and publishes them to EPGDATA before calling updateEpg. Catch-up capable channels
     * are also collected into EPG_CATCH_UP_DATA.
     */
    private void getChannelData() {

        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);
        // Both shared lists are cleared on the UI thread before the request; EPGDATA is refilled
        // in one addAll on the UI thread once the worker finishes.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(userName, password, serverUrl, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Now is taken once, so every channel's catch-up test uses the same instant.
                Date currentTime = Utils.CurrentTime();
                new Thread(() -> {
                    ArrayList<ChannelItem> channels = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int nCount = 0; nCount < jsonArray.length(); nCount++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(nCount);
                            String epg_channel_id = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            // A missing, empty or literal "null" epg_channel_id becomes empty, and
                            // the channel then gets an empty ChannelItem unless the map has an
                            // entry for that key.
                            if (epg_channel_id == null || epg_channel_id.isEmpty() || epg_channel_id.equalsIgnoreCase("null")) {
                                epg_channel_id = "";
                            }
                            // Without a map entry a new item is made. An entry whose m_sTvNum is
                            // still null is used as it is; once m_sTvNum is set below, later
                            // streams with the same EPG id get new ChannelItem(entry) instead of
                            // sharing that instance.
                            ChannelItem item = AppConstants.EPG_MAP.get(epg_channel_id) == null ? new ChannelItem() : (AppConstants.EPG_MAP.get(epg_channel_id) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_channel_id)).m_sTvNum != null) ? new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_channel_id))) : AppConstants.EPG_MAP.get(epg_channel_id);

                            item.m_sTvName = jsonObject.has("name") ? jsonObject.getString("name") : "";
                            item.m_sEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            item.m_sTvNum = jsonObject.has("num") ? jsonObject.getString("num") : "";
                            item.m_sStreamType = jsonObject.has("stream_type") ? jsonObject.getString("stream_type") : "";
                            item.m_sStreamID = jsonObject.has("stream_id") ? jsonObject.getString("stream_id") : "";
                            item.m_sStreamIcon = jsonObject.has("stream_icon") ? jsonObject.getString("stream_icon") : "";
                            item.m_sAdded = jsonObject.has("added") ? jsonObject.getString("added") : "";
                            item.m_sCategory_ID = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                            // Streams with no category id are skipped and never reach the channel
                            // list.
                            if (item.m_sCategory_ID.isEmpty() || item.m_sCategory_ID.equalsIgnoreCase("null")) {
                                continue;
                            }
                            item.m_sCustomSID = jsonObject.has("custom_sid") ? jsonObject.getString("custom_sid") : "";
                            item.m_sTVArchive = jsonObject.has("tv_archive") ? jsonObject.getString("tv_archive") : "";
                            item.m_sDirectSource = jsonObject.has("direct_source") ? jsonObject.getString("direct_source") : "";
                            item.m_sTVArchiveDuration = jsonObject.has("tv_archive_duration") ? jsonObject.getString("tv_archive_duration") : "";
                            channels.add(item);

                            // Each topic is stamped with the channel number.
                            for (ItemTopic topicItem : item.m_arrItemTopic) {
                                topicItem.m_sChannelNumber = item.m_sTvNum;
                            }

                            // Catch-up needs tv_archive equal to "1", more than one topic, and a
                            // first topic that started at or before now, tested before any padding
                            // is added.
                            if (item.m_sTVArchive.equals("1") && item.m_arrItemTopic.size() > 1 && item.m_arrItemTopic.get(0).m_dateTopicStart != null && !item.m_arrItemTopic.get(0).m_dateTopicStart.after(currentTime)) {
                                AppConstants.EPG_CATCH_UP_DATA.add(item);
                            }

                            // A channel without guide data gets one undated placeholder topic,
                            // which is later shown as unlimited.
                            if (item.m_arrItemTopic.size() == 0) {
                                ItemTopic topicItem = new ItemTopic();
                                topicItem.m_sTitle = "Program information not available";
                                topicItem.m_dateTopicStart = null;
                                topicItem.m_dateTopicEnd = null;
                                topicItem.m_sChannelNumber = item.m_sTvNum;
                                item.m_arrItemTopic.add(topicItem);
                            } else {
                                // After sorting, every gap between consecutive topics gets a
                                // placeholder. With A from 10:00 to 11:00 and B from 11:30 to
                                // 12:00, a 11:00 to 11:30 entry is inserted between them.
                                Collections.sort(item.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic arrItemTopic = item.m_arrItemTopic;
                                for (int nIndex = 1; nIndex < arrItemTopic.size(); nIndex++) {
                                    if (!arrItemTopic.get(nIndex - 1).m_dateTopicEnd.equals(arrItemTopic.get(nIndex).m_dateTopicStart) && arrItemTopic.get(nIndex - 1).m_dateTopicEnd.before(arrItemTopic.get(nIndex).m_dateTopicStart)) {
                                        ItemTopic topicItem = new ItemTopic();
                                        topicItem.m_sTitle = "Program information not available";
                                        topicItem.m_dateTopicStart = new Date(arrItemTopic.get(nIndex - 1).m_dateTopicEnd.getTime());
                                        topicItem.m_dateTopicEnd = new Date(arrItemTopic.get(nIndex).m_dateTopicStart.getTime());
                                        topicItem.m_sChannelNumber = item.m_sTvNum;
                                        arrItemTopic.add(nIndex, topicItem);
                                        // Skips past the inserted placeholder so the next
                                        // comparison is between B and the topic after it.
                                        nIndex++;
                                    }
                                }

                                // Pads the start so every timeline begins at the global earliest
                                // date: with that date at 06:00 and a first topic at 08:00, a
                                // 06:00 to 08:00 placeholder is added.
                                Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (arrItemTopic.get(0).m_dateTopicStart != null && arrItemTopic.get(0).m_dateTopicStart.after(earliestDate)) {
                                    ItemTopic topicItem = new ItemTopic();
                                    topicItem.m_sTitle = "Program information not available";
                                    topicItem.m_dateTopicStart = new Date(earliestDate.getTime());
                                    topicItem.m_dateTopicEnd = new Date(arrItemTopic.get(0).m_dateTopicStart.getTime());
                                    topicItem.m_sChannelNumber = item.m_sTvNum;
                                    arrItemTopic.add(0, topicItem);
                                }

                                // Pads the end the same way, from the last topic's end to the
                                // global latest date.
                                Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                if (arrItemTopic.get(0).m_dateTopicEnd != null && arrItemTopic.get(arrItemTopic.size() - 1).m_dateTopicEnd.before(latestDate)) {
                                    ItemTopic topicItem = new ItemTopic();
                                    topicItem.m_sTitle = "Program information not available";
                                    topicItem.m_dateTopicStart = new Date(arrItemTopic.get(arrItemTopic.size() - 1).m_dateTopicEnd.getTime());
                                    topicItem.m_dateTopicEnd = new Date(latestDate.getTime());
                                    topicItem.m_sChannelNumber = item.m_sTvNum;
                                    arrItemTopic.add(topicItem);
                                }
                            }
                        }

                        // Sorting happens on the worker; the result reaches the UI thread in one
                        // piece.
                        Collections.sort(channels, new ChannelComparator());

                        runOnUiThread(() -> {
                            AppConstants.EPGDATA.addAll(channels);
                            llLoadingLayout.setVisibility(View.GONE);
                            updateEpg();
                        });
                    } catch (JSONException e) {
                        // A JSON failure only hides the loading overlay; EPGDATA stays empty and
                        // updateEpg is not called.
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                        });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                // A network error also leaves the channel list empty.
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Recomputes each category's channel count from EPGDATA, applying the is_all_channels topic
     * rule. All counts every eligible channel, Favorites counts eligible channels whose number is
     * a favorite, and other categories use per-id totals.
     */
    private void calculateCountForCategory() {
        Map<String, Integer> mapChannelCountForCategory = new HashMap<>();
        // Every category id seen starts at 0, so a category whose channels all fail the topic rule
        // shows 0.
        for (ChannelItem channel : AppConstants.EPGDATA) {
            if (mapChannelCountForCategory.get(channel.m_sCategory_ID) == null) {
                mapChannelCountForCategory.put(channel.m_sCategory_ID, 0);
            }

            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                mapChannelCountForCategory.put(channel.m_sCategory_ID, Objects.requireNonNull(mapChannelCountForCategory.get(channel.m_sCategory_ID)) + 1);
            } else {
                if (channel.m_arrItemTopic.size() > 1) {
                    mapChannelCountForCategory.put(channel.m_sCategory_ID, Objects.requireNonNull(mapChannelCountForCategory.get(channel.m_sCategory_ID)) + 1);
                }
            }
        }

        for (CategoryItem category : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (category.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    category.channelCount = AppConstants.EPGDATA.size();
                } else {
                    category.channelCount = 0;
                    for (ChannelItem channel : AppConstants.EPGDATA) {
                        if (channel.m_arrItemTopic.size() > 1) {
                            category.channelCount++;
                        }
                    }
                }
            } else if (category.category_id.equalsIgnoreCase("-1")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    category.channelCount = 0;
                    for (ChannelItem channel : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channel.m_sTvNum)) {
                            category.channelCount++;
                        }
                    }
                } else {
                    category.channelCount = 0;
                    for (ChannelItem channel : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channel.m_sTvNum)) {
                            if (channel.m_arrItemTopic.size() > 1) {
                                category.channelCount++;
                            }
                        }
                    }
                }
            } else {
                // Categories with no channels in EPGDATA keep their previous count.
                if (mapChannelCountForCategory.get(category.category_id) != null) {
                    category.channelCount = Objects.requireNonNull(mapChannelCountForCategory.get(category.category_id));
                }
            }
        }
    }

    /**
     * Publishes loaded or cached data: refreshes both lists, fills the filtered list as the All
     * view, updates counts, highlights the first channel, shows the guide, and finally jumps to a
     * reminder channel when the intent carries one.
     */
    private void updateEpg() {
        liveCategoryMenuAdapter.notifyDataSetChanged();
        liveMenuAdapter.notifyDataSetChanged();

        // Rebuilt from EPGDATA with the same is_all_channels topic rule the filters use.
        AppConstants.EPG_FILTERED_DATA.clear();
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        } else {
            for (ChannelItem channel : AppConstants.EPGDATA) {
                if (channel.m_arrItemTopic.size() > 1) {
                    AppConstants.EPG_FILTERED_DATA.add(channel);
                }
            }
        }
        calculateCountForCategory();
        liveMenuAdapter.notifyDataSetChanged();
        // Highlighting row 0 also fills the info panel; an empty list leaves no highlight.
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            lvChannelList.setSelection(0);
            liveMenuAdapter.setActiveMenuIndex(0);
            updateSelectedTopicInfo(false);
        }

        llContent.setVisibility(View.VISIBLE);
        lvChannelList.requestFocus();
        // A non-empty reminder_channel_number extra moves to that channel, and goToChannel tunes
        // it after its two-second delay.
        if (getIntent().getStringExtra("reminder_channel_number") != null && !getIntent().getStringExtra("reminder_channel_number").isEmpty()) {
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
        }
    }

    /**
     * Handles channel-entry keys from the video frame. Up and down move the highlight one row in
     * the filtered list, digits build a number looked up across all channels, and FORWARD_DEL
     * removes a digit. Each path restarts the two-second timer that tunes the result.
     */
    private void selectChannelByNumber(int keyCode) {
        switch (keyCode) {
            // Up stops at row 0; down stops at the last row.
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (liveMenuAdapter.getActiveMenuIndex() > 0) {
                    lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex() - 1);
                    liveMenuAdapter.setActiveMenuIndex(liveMenuAdapter.getActiveMenuIndex() - 1);
                    // When fullscreen, the details panel opens with the video anchored above it,
                    // as with D-pad left.
                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if (((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null) || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null) || mVideoSurface != null)) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    updateSelectedTopicInfo(false);

                    // The stepped-to channel becomes the pending selection, so it is tuned two
                    // seconds after the last step.
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000L);
                }
                break;
            // Mirror of the up case, moving one row down.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (liveMenuAdapter.getActiveMenuIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1) {
                    lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex() + 1);
                    liveMenuAdapter.setActiveMenuIndex(liveMenuAdapter.getActiveMenuIndex() + 1);
                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if (((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null) || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null) || mVideoSurface != null)) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    updateSelectedTopicInfo(false);

                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000L);
                }
                break;
            // Digit keys are consecutive key codes, so keyCode minus KEYCODE_0 gives the digit;
            // pressing 1 then 2 within two seconds builds "12".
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
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                if (selectedChannelNumber.isEmpty()) {
                    return;
                }

                // Searches all channels for an exact number match and finds its category index.
                // The scan continues past a match that resolves to index 0, the All entry, hoping
                // to find a specific category.
                int nCategoryIndex = 0;
                for (ChannelItem channel : AppConstants.EPGDATA) {
                    if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int nIndex = 0; nIndex < AppConstants.CHANNEL_CATEGORY_LIST.size(); nIndex++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(nIndex).category_id.equalsIgnoreCase(channel.m_sCategory_ID)) {
                                selectedChannelItem = channel;
                                nCategoryIndex = nIndex;
                                break;
                            }
                        }
                        if (nCategoryIndex != 0) {
                            break;
                        }
                    }
                }

                // A match switches to its category, re-filters, highlights the channel and shows
                // its info; the channel is tuned when the timer fires.
                if (selectedChannelItem != null) {
                    liveCategoryMenuAdapter.setActiveMenuIndex(nCategoryIndex);
                    liveCategoryMenuAdapter.notifyDataSetChanged();

                    // filterChannel also resets the highlight, so the channel is highlighted again
                    // after the filter.
                    filterChannel(nCategoryIndex);
                    int nChannelIndex = 0;
                    for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA) {
                        if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                            if (lvChannelList != null) {
                                lvChannelList.setSelection(nChannelIndex);
                                liveMenuAdapter.setActiveMenuIndex(nChannelIndex);
                            }
                            break;
                        }
                        nChannelIndex++;
                    }

                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if (((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null) || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null) || mVideoSurface != null)) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    showSelectedTopicInfo(selectedChannelItem);
                } else {
                    // No channel with that number hides the details panel, but the digits stay on
                    // screen so more can be typed.
                    llDetails.setVisibility(View.GONE);
                }

                // The typed digits are shown, and the commit timer restarts.
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000L);
                break;
            // Erases the last digit and looks the shorter number up again: "123" becomes "12".
            case KeyEvent.KEYCODE_FORWARD_DEL:
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (selectedChannelNumber.isEmpty()) {
                    return;
                }
                // Erasing the only digit leaves an empty number; the method then returns with the
                // timer removed, so nothing is tuned.
                if (selectedChannelNumber.length() == 1) {
                    selectedChannelNumber = "";
                } else {
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }
                if (selectedChannelNumber.isEmpty()) {
                    return;
                }

                // Same lookup, category switch and highlight as the digit path, using the
                // shortened number.
                int nDelCategoryIndex = 0;
                selectedChannelItem = null;
                for (ChannelItem channel : AppConstants.EPGDATA) {
                    if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int nIndex = 0; nIndex < AppConstants.CHANNEL_CATEGORY_LIST.size(); nIndex++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(nIndex).category_id.equalsIgnoreCase(channel.m_sCategory_ID)) {
                                selectedChannelItem = channel;
                                nDelCategoryIndex = nIndex;
                                break;
                            }
                        }
                        if (nDelCategoryIndex != 0) {
                            break;
                        }
                    }
                }

                if (selectedChannelItem != null) {
                    liveCategoryMenuAdapter.setActiveMenuIndex(nDelCategoryIndex);
                    liveCategoryMenuAdapter.notifyDataSetChanged();

                    filterChannel(nDelCategoryIndex);
                    int nChannelIndex = 0;
                    for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA) {
                        if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                            if (lvChannelList != null) {
                                lvChannelList.setSelection(nChannelIndex);
                                liveMenuAdapter.setActiveMenuIndex(nChannelIndex);
                            }
                            break;
                        }
                        nChannelIndex++;
                    }

                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if (((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null) || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null) || mVideoSurface != null)) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    showSelectedTopicInfo(selectedChannelItem);
                } else {
                    llDetails.setVisibility(View.GONE);
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000L);
                break;
        }
    }

    /**
     * Selects a channel by its full number, the way typed digits do, and tunes it two seconds
     * later through selectChannelRunnable; updateEpg calls it for a reminder's channel.
     */
    public void goToChannel(String channelNumber) {
        int nCategoryIndex = 0;
        selectedChannelItem = null;
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        // Replaces, rather than appends to, any digits typed so far.
        selectedChannelNumber = channelNumber;
        if (selectedChannelNumber.isEmpty()) {
            return;
        }

        // Same search as the digit path: an exact number match, whose category index becomes the
        // active category.
        for (ChannelItem channel : AppConstants.EPGDATA) {
            if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                for (int nIndex = 0; nIndex < AppConstants.CHANNEL_CATEGORY_LIST.size(); nIndex++) {
                    if (AppConstants.CHANNEL_CATEGORY_LIST.get(nIndex).category_id.equalsIgnoreCase(channel.m_sCategory_ID)) {
                        selectedChannelItem = channel;
                        nCategoryIndex = nIndex;
                        break;
                    }
                }
                if (nCategoryIndex != 0) {
                    break;
                }
            }
        }

        // Shows the channel in its category and opens the details panel if video is fullscreen.
        if (selectedChannelItem != null) {
            liveCategoryMenuAdapter.setActiveMenuIndex(nCategoryIndex);
            liveCategoryMenuAdapter.notifyDataSetChanged();

            filterChannel(nCategoryIndex);
            int nChannelIndex = 0;
            for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA) {
                if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                    if (lvChannelList != null) {
                        lvChannelList.setSelection(nChannelIndex);
                        liveMenuAdapter.setActiveMenuIndex(nChannelIndex);
                    }
                    break;
                }
                nChannelIndex++;
            }

            if (lvChannelList.getVisibility() != View.VISIBLE) {
                llDetails.setVisibility(View.VISIBLE);
                llContent.setVisibility(View.VISIBLE);
                if (((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1 && playerView != null) || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0 && mVideoView != null) || mVideoSurface != null)) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.bottomToBottom = llDetails.getId();
                    rlVideo.setLayoutParams(params);
                }
            }
            showSelectedTopicInfo(selectedChannelItem);
        } else {
            llDetails.setVisibility(View.GONE);
        }

        tvSelectedChannelNumber.setText(selectedChannelNumber);
        // The two-second delay gives the details panel time to show before playback switches.
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000L);
    }

    /**
     * Starts playback of streamUrl on the engine chosen by is_exo_player. ExoPlayer is built once
     * and re-prepared for each URL, Ijk is pointed at the URL and started, and VLC is rebuilt from
     * scratch each time. The adapter is told which channel plays first, so the list marks it.
     */
    private void initializePlayer() {
        liveMenuAdapter.setCurrentPlayingChannel(currentChannelItem);
        liveMenuAdapter.notifyDataSetChanged();
        // streamUrl is logged at error level.
        Log.e("Stream URL : ", streamUrl);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            playerView.setVisibility(View.VISIBLE);

            // The ExoPlayer is created only when none exists; releasePlayer sets it to null, so
            // the next call builds a fresh one.
            if (player == null) {
                trackSelector = new DefaultTrackSelector();
                // Track selection always takes the lowest-bitrate variant.
                DefaultTrackSelector.Parameters parameters = trackSelector.getParameters().buildUpon()
                        .setForceLowestBitrate(true)
                        .build();
                trackSelector.setParameters(parameters);
                // Buffers at least 60 s and at most 90 s of media, and starts playback once 2.5 s
                // are buffered.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(60000, 90000, 2500, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                        .createDefaultLoadControl();
                player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);

                // PlayerEventListener drives the loading overlay, the progress loop and
                // reconnection.
                player.addListener(new PlayerEventListener());
                playerView.setPlayer(player);
                // The controller is hidden and times out after one second, so playback shows
                // without on-screen controls.
                playerView.hideController();
                playerView.setControllerShowTimeoutMs(1000);

                player.setPlayWhenReady(shouldAutoPlay);
                SubtitleView subtitleView = playerView.getSubtitleView();
                if (subtitleView != null) {
                    // Subtitles are drawn as white text with no background or edge, at the
                    // preferred_font_size preference in sp.
                    int nPreferredFontSize = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, nPreferredFontSize);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }

            // Without a URL the player is built but not prepared.
            if (streamUrl == null || streamUrl.isEmpty()) {
                return;
            }

            // A window other than INDEX_UNSET means a saved position to restore, as after onStop;
            // channel switches clear it.
            boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
            BaseMediaSource mediaSource;
            // A URL ending in .m3u8 is played as HLS; any other URL goes to the progressive
            // extractor source. Both pass through Utils.makeAvaiableUrl first.
            if (streamUrl.endsWith(".m3u8")) {
                // HLS mediaSource
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            } else {
                // ExtractorMediaSource
                mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            }

            if (haveStartPosition) {
                player.seekTo(currentWindow, playbackPosition);
            }
            // Clearing the track lists lets onTracksChanged collect the new stream's languages,
            // since it only fills them while the audio list is empty.
            audioTrackList.clear();
            subTitleTrackList.clear();
            // The seek above is kept because neither the position nor the state is reset here.
            player.prepare(mediaSource, false, false);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            // Ijk path: the error listener schedules a reconnect in five seconds, and the prepared
            // listener hides the loading overlay and starts the progress loop.
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setOnErrorListener((mp, what, extra) -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                reconnectHandler.postDelayed(reconnectRunnable, 5000L);
                return true;
            });

            mVideoView.setOnPreparedListener(mp -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);

                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 500L);
            });
            // Native libraries are loaded before the first path is set.
            IjkMediaPlayer.loadLibrariesOnce(null);

            // The overlay stays visible until the prepared or error callback hides it. Unlike the
            // other engines, Ijk receives streamUrl without Utils.makeAvaiableUrl.
            if (streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // VLC path: a new LibVLC and MediaPlayer are built each call, bound to the
            // SurfaceView, and given the URL with fill-screen and an aspect ratio matching
            // rlVideo.
            mVideoSurface.setVisibility(View.VISIBLE);
            final ArrayList<String> args = new ArrayList<>();
            int nPreferredFontSize = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
            // The sp size becomes pixels for VLC's freetype option; at density 2.0 with normal
            // font scale, 12 sp gives 24 px.
            nPreferredFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, nPreferredFontSize, getResources().getDisplayMetrics());
            // Options set the Android display output, verbose logging and HTTP reconnection.
            args.add("--vout=android-display");
            args.add("-vvv");
            args.add("--http-reconnect");
            args.add(String.format("--freetype-fontsize=%d", nPreferredFontSize));
            // A running VLC player is released first so two never share the surface.
            if (mMediaPlayer != null) {
                releasePlayer();
            }
            // LibVLC and the player are built fresh with the current options.
            mLibVLC = new LibVLC(this, args);
            mMediaPlayer = new MediaPlayer(mLibVLC);
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            // The surface is attached, and this activity receives VLC output and player events.
            vlcVout.setVideoView(mVideoSurface);
            vlcVout.attachViews(this);
            mMediaPlayer.getVLCVout().addCallback(this);

            mMediaPlayer.setEventListener(this);
            Uri uri = Uri.parse(Utils.makeAvaiableUrl(streamUrl));
            Media m = new Media(mLibVLC, uri);

            // The Media is released right after setMedia; only the player keeps using it.
            m.addOption(":fill-screen");
            mMediaPlayer.setMedia(m);
            m.release();
            // Width and height give a ratio string such as 1280:720; before layout this can be
            // 0:0, and updateVideoSurfaces corrects it once rlVideo has a size.
            int winWidth = rlVideo.getWidth();
            int winHeight = rlVideo.getHeight();
            String aspectRatio = winWidth + ":" + winHeight;
            mMediaPlayer.setAspectRatio(aspectRatio);
            mMediaPlayer.play();

            // The listener is created once and reused; it reacts only when rlVideo's bounds
            // actually change.
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                };
            }
            // Added on each start and removed in releasePlayer, so repeated starts do not stack
            // listeners.
            rlVideo.addOnLayoutChangeListener(mOnLayoutChangeListener);

            // VLC has no prepared callback here, so the progress loop starts right away.
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.postDelayed(progressRunnable, 500L);
        }
    }

    /**
     * Stops the progress loop and any pending reconnect, then tears down the active engine.
     * ExoPlayer keeps its resume point and autoplay flag for the next initializePlayer, and VLC is
     * fully released together with its LibVLC instance.
     */
    private void releasePlayer() {
        // Both callbacks are removed before release so neither fires against a player that no
        // longer exists.
        progressHandler.removeCallbacks(progressRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);

        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                // Position and autoplay are saved from the live player before it is released.
                updateStartPosition();
                shouldAutoPlay = player.getPlayWhenReady();

                player.release();
                player = null;
                trackSelector = null;
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            // Ijk mode always stops, releases and ends background play on mVideoView, without a
            // null check.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            updateStartPosition();

            // Removing the layout listener and the queued resize keeps updateVideoSurfaces from
            // calling into a released player.
            if (mOnLayoutChangeListener != null) {
                rlVideo.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }
            mHandler.removeCallbacks(mRunnable);
            // Stops, detaches the surface and callbacks, then releases the player and LibVLC. Only
            // the player field is set to null.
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
     * Required by the VLC output callback; surface creation needs no action here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    /**
     * Required by the VLC output callback; surface destruction needs no action here.
     */
    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    /**
     * Handle libvlc asynchronous events
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Only buffering, error, time and position events change the overlay; all other events are
        // ignored.
        switch (event.type) {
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
            default:
                break;
        }
    }

    /**
     * Fits the VLC video inside a display box without distortion. Width and height are swapped for
     * rotated tracks, the width is adjusted by the sample aspect ratio, and the scale is the
     * largest that fits both axes.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        final Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        // With no video track yet, nothing is changed.
        if (vtrack == null)
            return;

        // Left-bottom and right-top orientations are rotated a quarter turn, so width and height
        // trade places.
        final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
        int videoW = vtrack.width;
        int videoH = vtrack.height;
        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        // Non-square samples widen or narrow the picture: 720 wide with a sample ratio of 16:15
        // becomes 768.
        if (vtrack.sarNum != vtrack.sarDen)
            videoW = videoW * vtrack.sarNum / vtrack.sarDen;

        // fit the video inside the display while keeping its aspect ratio
        float scale;
        // Worked case: a 1920x1080 display and a 768x576 picture. The display is wider, so the
        // scale starts at 1920/768 = 2.5; 2.5 × 576 = 1440 exceeds 1080, so the scale becomes
        // 1080/576 = 1.875.
        if ((float) displayW / displayH >= (float) videoW / videoH) {
            scale = (float) displayW / videoW; /* horizontal */
            if (scale * videoH > displayH)
                scale = (float) displayH / videoH;
        } else {
            // For a taller display the height decides first, and the width check caps the scale.
            scale = (float) displayH / videoH; /* vertical */
            if (scale * videoW > displayW)
                scale = (float) displayW / videoW;
        }

        // The scale is applied only for non-zero video sizes, while the display ratio is set in
        // every case.
        if (videoW != 0 && videoH != 0) {
            mMediaPlayer.setScale(scale);
        }
        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);

        mVideoSurface.invalidate();
    }

    /**
     * Resizes VLC's output window to rlVideo and recomputes the fit; it returns when rlVideo has
     * zero width or height, as before layout.
     */
    private void updateVideoSurfaces() {
        int sw = rlVideo.getWidth();
        int sh = rlVideo.getHeight();

        if (sw * sh == 0)
            return;

        // The window size must be set before the layout is recomputed for that size.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);
        changeMediaPlayerLayout(sw, sh);
    }

    /**
     * VLC reports a new video size or aspect ratio, so the surface is refitted.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        updateVideoSurfaces();
    }

    /**
     * Buffering shows the loading overlay and hides tvLoading.
     */
    private void onBuffering() {
        tvLoading.setVisibility(View.GONE);
        llLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * An error hides the overlay and shows a toast; unlike ExoPlayer and Ijk, VLC schedules no
     * reconnect.
     */
    private void onEncounteredError() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
        Toast.makeText(LiveDigitalActivity.this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Position events mean playback advances, so the overlay is hidden.
     */
    private void onPositionChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Time events hide the overlay the same way.
     */
    private void onTimeChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Builds a media and network report for the active engine as table rows through
     * TableLayoutBinder and shows it in an alert dialog. The engine section lists the player,
     * resolution, length and per-track details; the network section lists type, state, local
     * address and, above API level M, downstream speed.
     */
    public void showMediaInfo() {
        TableLayoutBinder builder = new TableLayoutBinder(this);
        // The ExoPlayer branch calls player methods directly, so a player must exist when the
        // dialog is opened in that mode.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            if (player.getVideoFormat() != null) {
                builder.appendRow2(R.string.mi_resolution, player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            }
            // Live streams report no length here, so a fixed --:-- is shown.
            builder.appendRow2(R.string.mi_length, "--:--");

            // Each track group is described by its first format; audio and video groups get codec,
            // sample rate, channel and bitrate rows.
            TrackGroupArray mTrackGroups = player.getCurrentTrackGroups();
            for (int nTrackGroupIndex = 0; nTrackGroupIndex < mTrackGroups.length; nTrackGroupIndex++) {
                if (mTrackGroups.get(nTrackGroupIndex) != null && mTrackGroups.get(nTrackGroupIndex).length > 0 && mTrackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType != null) {
                    if (Objects.requireNonNull(mTrackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType).startsWith("audio")) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, nTrackGroupIndex) + " " + getString(R.string.mi__selected_audio_track));

                        builder.appendRow2(R.string.mi_type, mTrackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType);
                        builder.appendRow2(R.string.mi_language, mTrackGroups.get(nTrackGroupIndex).getFormat(0).language);
                        builder.appendRow2(R.string.mi_codec, mTrackGroups.get(nTrackGroupIndex).getFormat(0).codecs);
                        builder.appendRow2(R.string.mi_profile_level, mTrackGroups.get(nTrackGroupIndex).getFormat(0).containerMimeType);
                        builder.appendRow2(R.string.mi_sample_rate, mTrackGroups.get(nTrackGroupIndex).getFormat(0).sampleRate + "Hz");
                        builder.appendRow2(R.string.mi_channels, String.valueOf(mTrackGroups.get(nTrackGroupIndex).getFormat(0).channelCount));
                        builder.appendRow2(R.string.mi_bit_rate, mTrackGroups.get(nTrackGroupIndex).getFormat(0).bitrate + "kb/s");
                    }

                    if (Objects.requireNonNull(mTrackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType).startsWith("video")) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, nTrackGroupIndex) + " " + getString(R.string.mi__selected_video_track));

                        builder.appendRow2(R.string.mi_type, mTrackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType);
                        builder.appendRow2(R.string.mi_language, mTrackGroups.get(nTrackGroupIndex).getFormat(0).language);
                        builder.appendRow2(R.string.mi_codec, mTrackGroups.get(nTrackGroupIndex).getFormat(0).codecs);
                        builder.appendRow2(R.string.mi_profile_level, mTrackGroups.get(nTrackGroupIndex).getFormat(0).containerMimeType);
                        builder.appendRow2(R.string.mi_sample_rate, mTrackGroups.get(nTrackGroupIndex).getFormat(0).sampleRate + "Hz");
                        builder.appendRow2(R.string.mi_channels, String.valueOf(mTrackGroups.get(nTrackGroupIndex).getFormat(0).channelCount));
                        builder.appendRow2(R.string.mi_bit_rate, mTrackGroups.get(nTrackGroupIndex).getFormat(0).bitrate + "kb/s");
                    }
                }
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

            // Ijk tracks are listed in array order.
            ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
            if (trackInfos != null) {
                int nIndex = -1;
                for (ITrackInfo trackInfo : trackInfos) {
                    nIndex++;

                    int trackType = trackInfo.getTrackType();
                    // Section labels come from array position, not from the track type: position 1
                    // is labelled video, 2 audio and 4 subtitle.
                    if (nIndex == 1) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, nIndex) + " " + getString(R.string.mi__selected_video_track));
                    } else if (nIndex == 2) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, nIndex) + " " + getString(R.string.mi__selected_audio_track));
                    } else if (nIndex == 4) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, nIndex) + " " + getString(R.string.mi__selected_subtitle_track));
                    } else {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, nIndex));
                    }

                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(trackType));
                    builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(trackInfo.getLanguage()));

                    IMediaFormat mediaFormat = trackInfo.getFormat();
                    // Codec and format rows are added only for Ijk formats, and only for video and
                    // audio tracks.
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
        } else {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));
            builder.appendSection(R.string.mi_media);
            if (mMediaPlayer.getCurrentVideoTrack() != null) {
                builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
            }
            // Length is the raw value from getLength, shown as a number without formatting.
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));

            // Every media track except unknown ones is listed; audio and video are cast to their
            // track classes, and anything else is labelled subtitle.
            for (int nCount = 0; nCount < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); nCount++) {
                if (mMediaPlayer.getMedia().getTrack(nCount).type == Media.Track.Type.Unknown) {
                    continue;
                }

                if (mMediaPlayer.getMedia().getTrack(nCount).type == Media.Track.Type.Audio) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, nCount) + " " + getString(R.string.mi__selected_audio_track));
                    Media.AudioTrack track = (Media.AudioTrack) mMediaPlayer.getMedia().getTrack(nCount);
                    if (track != null) {
                        builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                        builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                        builder.appendRow2(R.string.mi_codec, track.codec);
                        builder.appendRow2(R.string.mi_profile_level, "" + track.level);
                        builder.appendRow2(R.string.mi_bit_rate, "" + track.bitrate);
                    }
                } else if (mMediaPlayer.getMedia().getTrack(nCount).type == Media.Track.Type.Video) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, nCount) + " " + getString(R.string.mi__selected_video_track));
                    Media.VideoTrack track = (Media.VideoTrack) mMediaPlayer.getMedia().getTrack(nCount);
                    if (track != null) {
                        builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                        builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                        builder.appendRow2(R.string.mi_codec, track.codec);
                        builder.appendRow2(R.string.mi_profile_level, "" + track.level);
                        builder.appendRow2(R.string.mi_resolution, track.width + " * " + track.height);
                        builder.appendRow2(R.string.mi_frame_rate, "" + track.frameRateNum);
                        builder.appendRow2(R.string.mi_bit_rate, "" + track.bitrate);
                    }
                } else {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, nCount) + " " + getString(R.string.mi__selected_subtitle_track));
                    Media.Track track = mMediaPlayer.getMedia().getTrack(nCount);
                    if (track != null) {
                        builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                        builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                    }
                }
            }
        }

        // The active network is read through NetworkInfo; no active network produces a single
        // disconnected state row.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        Log.e("netInfo", String.valueOf(networkInfo));
        builder.appendSection(R.string.network_information);
        if (networkInfo == null) {
            // No active network: shown as disconnected
            builder.appendRow2(R.string.network_state, NetworkInfo.DetailedState.DISCONNECTED.toString());
        } else {
            builder.appendRow2(R.string.network_type, networkInfo.getTypeName());
            builder.appendRow2(R.string.network_state, networkInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, networkInfo.getExtraInfo());
            // Wi-Fi reads its address from WifiManager; Ethernet falls back to the first
            // non-loopback interface address.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                // WifiInfo gives the address as an int, which Formatter turns into dotted-decimal
                // text.
                String ip = Formatter.formatIpAddress(ipAddress);
                builder.appendRow2(R.string.network_ip, ip);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                String ethernetIp = getLocalIpAddress();
                if (ethernetIp != null) {
                    builder.appendRow2(R.string.network_ip, ethernetIp);
                }
            }

            // Above API level M, the downstream speed comes from the active network's
            // capabilities.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Network network = mConnectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                builder.appendRow2(R.string.network_speed, networkCapabilities.getLinkDownstreamBandwidthKbps() + " kb/s");
            }
        }

        // The table is wrapped in an alert dialog with a close button.
        AlertDialog.Builder adb = builder.buildAlertDialogBuilder();
        adb.setTitle(R.string.media_network_status);
        adb.setNegativeButton(R.string.close, null);
        adb.show();
    }

    /**
     * Returns the first non-loopback address found on any interface, in enumeration order, which
     * may be IPv6 or may belong to another interface; it returns null when there is none or when
     * enumeration throws.
     */
    public String getLocalIpAddress() {
        String ip = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback addresses are skipped; the first other address ends the search.
                    if (!inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getHostAddress();
                        return ip;
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        // Stays null when no address qualified or an exception was logged.
        return ip;
    }

    /**
     * Listen for changes to media player events.
     */
    protected class PlayerEventListener implements Player.EventListener {
        /**
         * Maps ExoPlayer states to the overlay. Buffering shows it; ready hides it and starts the
         * progress loop. IDLE while play-when-ready is true keeps the screen on. Ended, or any
         * other state while paused, clears keep-screen-on and schedules a reconnect in five
         * seconds, so a finished live stream restarts.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Buffering shows the overlay and hides tvLoading.
            if (playbackState == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);

                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 500L);
            } else if (playbackState != Player.STATE_ENDED && playWhenReady) {
                playerView.setKeepScreenOn(true);
            } else {
                // Clears keep-screen-on before the reconnect is scheduled.
                playerView.setKeepScreenOn(false);
                runOnUiThread(() -> {
                    llLoadingLayout.setVisibility(View.GONE);
                    tvLoading.setVisibility(View.VISIBLE);
                });
                // The reconnect clears the resume point and prepares the same URL again.
                reconnectHandler.postDelayed(reconnectRunnable, 5000L);
            }
        }

        /**
         * Collects audio and subtitle languages once per prepare: it runs only while the audio
         * list is empty, which initializePlayer arranges before each prepare. The subtitle list
         * starts with the disable label that the caption menu relies on.
         */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            if (audioTrackList.size() == 0) {
                subTitleTrackList.clear();
                // The disable label is always first, so the subtitle list has one entry even when
                // the stream has no subtitles.
                subTitleTrackList.add(getString(R.string.disable));
                for (int nTrackGroupIndex = 0; nTrackGroupIndex < trackGroups.length; nTrackGroupIndex++) {
                    if (trackGroups.get(nTrackGroupIndex) != null && trackGroups.get(nTrackGroupIndex).length > 0 && trackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType != null) {
                        if (Objects.requireNonNull(trackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType).startsWith("audio") && trackGroups.get(nTrackGroupIndex).getFormat(0).language != null && !Objects.requireNonNull(trackGroups.get(nTrackGroupIndex).getFormat(0).language).isEmpty()) {
                            audioTrackList.add(trackGroups.get(nTrackGroupIndex).getFormat(0).language);
                        }
                        // Groups with an application MIME type count as subtitles and are added
                        // once per language; audio languages are added without removing repeats.
                        if (Objects.requireNonNull(trackGroups.get(nTrackGroupIndex).getFormat(0).sampleMimeType).startsWith("application") && !subTitleTrackList.contains(trackGroups.get(nTrackGroupIndex).getFormat(0).language) && trackGroups.get(nTrackGroupIndex).getFormat(0).language != null && !Objects.requireNonNull(trackGroups.get(nTrackGroupIndex).getFormat(0).language).isEmpty()) {
                            subTitleTrackList.add(trackGroups.get(nTrackGroupIndex).getFormat(0).language);
                        }
                    }
                }
            }
        }

        /**
         * Checks connectivity on a worker thread and updates the UI through runOnUiThread. Without
         * a connection it shows a toast, stops the player and hides its view; in every case a
         * reconnect is scheduled five seconds later.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            new Thread(() -> {
                // Connected means the stream failed, so only the overlay changes and the reconnect
                // retries it.
                if (Utils.getConnectivityStatus(LiveDigitalActivity.this) != Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(LiveDigitalActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        // Offline, the player is stopped and its view hidden; initializePlayer
                        // makes the view visible again on the next attempt.
                        player.stop();
                        playerView.setVisibility(View.INVISIBLE);
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                }
            }).start();

            // Posted on the main thread right away, independent of the connectivity check's
            // result.
            reconnectHandler.postDelayed(reconnectRunnable, 5000L);
        }
    }
}
