/*
 * Browses archived catch-up TV programmes in a scrollable guide and plays a chosen programme
 * through either ExoPlayer or an IjkVideoView. The engine is picked on every call from the
 * "is_exo_player" preference: 1 means ExoPlayer, anything else means Ijk. Loading runs as a chain:
 * getLiveCategory fetches categories, getAllEpgData parses the XML guide into
 * AppConstants.EPG_MAP, and getChannelData merges the stream list with it and fills gaps.
 * buildCatchUp then keeps only archived programmes that have already aired, and updateEpg hands
 * the filtered list to the CatchUpEPGView. The channel, category, favourite and image collections
 * are static AppConstants members, and a chosen programme becomes streamUrl through
 * Utils.makeCatchUpTVURL before initializePlayer and releasePlayer bracket it.
 */
package com.velnotix.systems.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CatchUpEPGView;
import com.velnotix.systems.view.VerticalTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Acts as its own click listener for the transport buttons and its own seek-bar listener, so
 * button clicks and seek callbacks both end up in the shared onPlay, onForward, onReplay, onPrev
 * and onNext methods.
 */
public class SimpleCatchUpTvActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Language codes of the current ExoPlayer stream, filled by
     * PlayerEventListener.onTracksChanged and emptied before each prepare so that a new stream
     * lists only its own tracks. The subtitle list begins with the "disable" label.
     */
    private ArrayList<String> audioTrackList = new ArrayList<>(), subTitleTrackList = new ArrayList<>();

    /**
     * Bundle keys under which onSaveInstanceState stores the ExoPlayer play state, window and
     * position, for onCreate to restore after the activity is recreated.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";

    protected Handler reconnectHandler = new Handler();
    /**
     * Retries the current stream after an error. Resetting the window to C.INDEX_UNSET and the
     * position to -1 makes initializePlayer start the programme from its beginning instead of
     * seeking to where it failed. It is posted 5 s after an Ijk error or an ExoPlayer error.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1;
            initializePlayer();
        }
    };
    protected Handler progressHandler = new Handler();
    /**
     * Polls every 500 ms while a programme is loaded. Each tick updates the elapsed/total label
     * and the seek bar, and moves to the next programme once the player position passes the
     * programme's scheduled length.
     */
    protected Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Both checks are needed because the event index is used below to look up the
            // programme's times, and a negative index would fail that list lookup.
            if ((epgView.getPlayingChannelItem() != null) && (epgView.getCurrentPlayingEventIndex() >= 0)) {
                boolean playerStarted = false;
                // Only a READY ExoPlayer or a playing Ijk view counts as started. While buffering
                // or paused the labels are left alone, but polling keeps going.
                if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
                    playerStarted = (player != null) && (player.getPlaybackState() == Player.STATE_READY);
                } else {
                    playerStarted = (mVideoView != null) && mVideoView.isPlaying();
                }

                if (playerStarted) {

                    // The programme length comes from the guide, not from the player: end minus
                    // start in milliseconds, so a 20:00–20:30 slot gives 1,800,000 ms. It is
                    // stored in the field so SeekRunnable can turn a seek-bar percentage into a
                    // position.
                    duration = epgView.getPlayingChannelItem().m_arrItemTopic.get(epgView.getCurrentPlayingEventIndex()).m_dateTopicEnd.getTime() - epgView.getPlayingChannelItem().m_arrItemTopic.get(epgView.getCurrentPlayingEventIndex()).m_dateTopicStart.getTime();
                    // Once the position exceeds the guide length the next programme is played and
                    // this tick ends without rescheduling itself. The new stream restarts polling
                    // when it becomes ready.
                    if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1
                            ? player.getCurrentPosition() > duration : mVideoView.getCurrentPosition() > duration) {
                        onNext();
                        return;
                    } else {
                        int pos_hours = 0, pos_minutes = 0, pos_seconds = 0;
                        long currentPosition = 0;
                        int dur_hours = 0, dur_minutes = 0, dur_seconds = 0;
                        String displayTime = "", durationTime = "";

                        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
                            currentPosition = player.getCurrentPosition();
                        } else {
                            currentPosition = mVideoView.getCurrentPosition();
                        }
                        // Splits milliseconds into hours, minutes and seconds after dropping the
                        // fraction. For example, 3,725,000 ms is 3725 s, which gives 1 h, (3725 %
                        // 3600) / 60 = 2 min and 3725 % 60 = 5 s.
                        pos_hours = (int) ((currentPosition / 1000) / 3600);
                        pos_minutes = (int) ((currentPosition / 1000) % 3600) / 60;
                        pos_seconds = (int) ((currentPosition / 1000) % 60);
                        dur_hours = (int) ((duration / 1000) / 3600);
                        dur_minutes = (int) ((duration / 1000) % 3600) / 60;
                        dur_seconds = (int) ((duration / 1000) % 60);

                        // Hours appear only when nonzero, so 3,725,000 ms reads "01:02:05 / " and
                        // 125,000 ms reads "02:05 / ". The total follows the same rule, so
                        // 1,800,000 ms becomes "30:00".
                        if (pos_hours > 0) {
                            displayTime = String.format("%02d:%02d:%02d / ", pos_hours, pos_minutes, pos_seconds);
                        } else {
                            displayTime = String.format("%02d:%02d / ", pos_minutes, pos_seconds);
                        }

                        if (dur_hours > 0) {
                            durationTime = String.format("%02d:%02d:%02d", dur_hours, dur_minutes, dur_seconds);
                        } else {
                            durationTime = String.format("%02d:%02d", dur_minutes, dur_seconds);
                        }
                        tvDuration.setText(displayTime + durationTime);

                        if (seekBar != null) {
                            if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
                                // Progress is a 0–100 percentage of the guide length: 900,000 ms
                                // into a 1,800,000 ms slot gives 900,000 * 100 / 1,800,000 = 50.
                                // Multiplying before dividing keeps the integer division from
                                // dropping to zero.
                                seekBar.setProgress((int) (player.getCurrentPosition() * 100 / duration));
                            } else {
                                seekBar.setProgress((int) (mVideoView.getCurrentPosition() * 100 / duration));
                            }
                        }
                    }
                }
                // Rescheduling sits inside the outer check, so polling continues through pauses
                // and buffering but ends once the playing channel or event is cleared.
                progressHandler.postDelayed(progressRunnable, 500);
            }
        }
    };

    /**
     * Idle warning shown by userInteractionRunnable. continuePlayRunnable dismisses it if it is
     * still on screen when the two-minute grace period runs out.
     */
    private AlertDialog dialog;
    private LinearLayout llContent, llCategory, llLoadingLayout, llController, llDetailsBottom;
    private ImageView ivChannelBottom, ivChannelLock;
    private DrawerLayout drawerLayout;
    private ListView lvCategoryList;
    private CatchUpEPGView epgView;
    private MenuListAdapter catchUpMenuAdapter;
    private TextView tvCurrentTime, tvChannelNumber, tvChannelName, tvTopicNameBottom, tvTopicDescriptionBottom, tvTopicPlayTimeBottom, tvChannelNumberBottom;
    private TextView tvChannelNameBottom, tvSelectedChannelNumber, tvLoading;
    protected TextView tvTitle;
    private EditText edtSearch;
    private IjkVideoView mVideoView;
    private View vDivider;
    /**
     * streamUrl is the catch-up URL currently loaded; it is compared case-insensitively before a
     * restart, so re-selecting the same programme keeps playback running. padUnlockedCategory
     * holds the one parental-locked category ID whose password was entered, and is reset to null
     * when an unlocked category is chosen.
     */
    private String streamUrl, padUnlockedCategory;
    /**
     * Guide length in ms of the playing programme, written by progressRunnable. It stays 0 until
     * the first poll, which keeps SeekRunnable from seeking before then.
     */
    long duration;

    /**
     * Digits typed on the remote, collected by selectChannelByNumber and consumed by
     * selectChannelRunnable two seconds after the last key.
     */
    private String selectedChannelNumber = "";
    private Handler selectChannelHandler = new Handler();
    /**
     * Jumps to the channel whose number was typed. It switches the drawer to that channel's
     * category, filters the guide, moves the guide cursor to the channel, runs the parental check
     * and starts the selected programme. A number that matches no channel leaves categoryIndex at
     * 0, so the first category (All channels) is activated and nothing plays.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // Guard for a timer that fires after the digits were deleted back to empty.
            if (selectedChannelNumber.isEmpty()) {
                return;
            }

            int i = 0;
            int categoryIndex = 0;
            // Searches the unfiltered catch-up data, because the channel may sit outside the
            // category currently shown.
            for (ChannelItem item : AppConstants.EPG_CATCH_UP_DATA) {
                if (item.m_sTvNum.equals(selectedChannelNumber)) {
                    for (int j = 0; j < AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.size(); j++) {
                        if (AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.get(j).category_id.equalsIgnoreCase(item.m_sCategory_ID)) {
                            categoryIndex = j;
                            break;
                        }
                    }
                    // The outer search stops at the first matching channel whose category has a
                    // nonzero index in the catch-up category list. A match whose category is at
                    // index 0 lets the scan continue.
                    if (categoryIndex != 0) {
                        break;
                    }
                }
            }

            // Highlights the category in the drawer before filtering, so that the drawer and the
            // filtered guide agree.
            catchUpMenuAdapter.setActiveMenuIndex(categoryIndex);
            catchUpMenuAdapter.notifyDataSetChanged();
            filterChannel(categoryIndex);

            // i counts positions in the filtered list, so it is the row index handed to
            // setCurrentChannel.
            for (ChannelItem mItem : AppConstants.EPG_CATCH_UP_FILTERED_DATA) {
                if (mItem.m_sTvNum.equals(selectedChannelNumber)) {
                    if (epgView != null) {
                        epgView.setCurrentChannel(i);
                    }
                    // An unlocked category clears any remembered unlock. A locked category other
                    // than the one already unlocked shows the password dialog and breaks out,
                    // leaving playback unchanged until the password is accepted.
                    if (!AppConstants.LIVE_PARENTAL_CONTROL.contains(mItem.m_sCategory_ID)) {
                        padUnlockedCategory = null;
                    } else if (!mItem.m_sCategory_ID.equals(padUnlockedCategory)) {
                        LayoutInflater dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") View dialogLayout = dialogInflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog confirmDialog = new Dialog(SimpleCatchUpTvActivity.this, R.style.Theme_CustomDialog);
                        confirmDialog.setContentView(dialogLayout);
                        TextView tvHeader = dialogLayout.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = dialogLayout.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = dialogLayout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        TextView btnConfirmPassword = dialogLayout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        tvHeader.setText(getString(R.string.confirm_password));
                        btnConfirmPassword.setText(getString(R.string.confirm_password));
                        btnConfirmPassword.setOnClickListener(view -> {
                            // Both fields must match each other and the stored "parental_password"
                            // preference. Either mismatch shows a toast and keeps the dialog open.
                            if (!edtPassword.getText().toString().equals(edtConfirmPassword.getText().toString())) {
                                Toast.makeText(SimpleCatchUpTvActivity.this, "Please confirm password!", Toast.LENGTH_SHORT).show();
                            } else if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "parental_password", ""))) {
                                Toast.makeText(SimpleCatchUpTvActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                // unlocked: the number is taken again and now plays
                                padUnlockedCategory = mItem.m_sCategory_ID;
                                selectedChannelNumber = mItem.m_sTvNum;
                                run();
                                confirmDialog.dismiss();
                            }
                        });

                        confirmDialog.show();
                        break;
                    }
                    // Marks this channel and the guide's selected programme as playing.
                    // initializePlayer reads both for the title, and progressRunnable reads them
                    // for the programme length.
                    epgView.setPlayingChannelItem(mItem);
                    epgView.setCurrentPlayingEventIndex(epgView.getSelectedTopicIndex());
                    // The URL is built from the guide's current row and programme selection rather
                    // than from mItem directly.
                    String stream_url = Utils.makeCatchUpTVURL(SimpleCatchUpTvActivity.this, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sStreamID, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicStart, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicEnd);

                    // Restarts the player only when the URL differs. The reset window and position
                    // make the new programme start from its beginning.
                    if ((streamUrl == null) || (!streamUrl.equalsIgnoreCase(stream_url))) {
                        streamUrl = stream_url;

                        releasePlayer();
                        currentWindow = C.INDEX_UNSET;
                        playbackPosition = -1L;
                        initializePlayer();
                    }
                    break;
                }
                i++;
            }

            // This reset also runs after the password dialog was shown, which is why the dialog's
            // unlock path puts the number back before calling run again.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            Log.e("runnable","passed");
            // Refreshes the info panel for whatever the guide now has selected, whether or not a
            // stream was started.
            updateSelectedTopicInfo();
        }
    };

    private Handler m_timeHandler = new Handler();
    /**
     * Refreshes the clock label and reschedules itself every AppConstants.UPDATE_TIME_DELAY ms
     * until it is removed in onBackPressed or onDestroy.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();

            m_timeHandler.postDelayed(this, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    /**
     * Used by SeekRunnable to post its view updates onto the main thread queue.
     */
    private final Handler mHandler = new Handler();
    private LinearLayout mVideoSurfaceFrame = null;
    /**
     * Index in the Ijk track array of the selected subtitle track, or -1 when none is selected. It
     * is reset to -1 on every Ijk initializePlayer.
     */
    private int currentSubTitleIndex = -1;
    /**
     * Set for two seconds by the first back press during full-screen playback; a second press
     * inside that window exits. It is also set when back cancels loading.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private Handler seekHandler = new Handler();
    /**
     * A single reusable runnable whose progress field is overwritten on each seek-bar move, so
     * only the last position within the 2 s debounce is applied.
     */
    private SeekRunnable seekRunnable = new SeekRunnable();

    private Handler userInteractionHandler = new Handler();
    /**
     * Fires after 240 minutes without user input during playback and shows a warning. If the
     * warning is still up after 120,000 ms (two minutes), continuePlayRunnable pauses playback and
     * asks whether to continue.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(SimpleCatchUpTvActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            // Dismissing the warning by any means, including its OK button, cancels the pending
            // pause, so answering in time keeps playback running.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    continuePlayHandler.removeCallbacks(continuePlayRunnable);
                }
            });

            dialog.show();

            // The positive button is only available after show(), which is why it is styled after
            // the dialog is displayed. Its layout params are cast to LinearLayout's so it can be
            // centred.
            Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveBtn.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)positiveBtn.getLayoutParams();
            params.gravity = Gravity.CENTER;
            positiveBtn.setLayoutParams(params);

            // The two-minute grace period starts once the warning is visible.
            continuePlayHandler.postDelayed(continuePlayRunnable, 120000);
        }
    };

    private Handler continuePlayHandler = new Handler();
    /**
     * Runs when the idle warning went unanswered. It closes the warning, pauses whichever engine
     * is active and offers to continue: Yes resumes and re-arms the 240-minute timer, No finishes
     * the activity.
     */
    private Runnable continuePlayRunnable = () -> {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }

        // Checks for a live player or view before pausing, so nothing is called after the stream
        // was released.
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if (this.player != null) {
                onPauseVideo();
            }
        } else {
            if (mVideoView != null) {
                onPauseVideo();
            }
        }

        LayoutInflater dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogLayout = dialogInflater.inflate(R.layout.skin_confirm_dialog, null, false);

        final Dialog confirmDialog = new Dialog(this, R.style.Theme_CustomDialog);

        confirmDialog.setContentView(dialogLayout);
        TextView tvDescription = confirmDialog.findViewById(R.id.tvDescription);
        tvDescription.setText(getString(R.string.user_interaction_check_play_continue));

        TextView ok_button = confirmDialog.findViewById(R.id.ID_BUTTON_OK);
        ok_button.setText(getString(R.string.yes));
        confirmDialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            onPlay();
            // 240 * 60 * 1000 = 14,400,000 ms, the same idle period that onUserInteraction uses.
            userInteractionHandler.postDelayed(userInteractionRunnable, 240 * 60 * 1000);
            confirmDialog.dismiss();
        });

        TextView cancel_button = confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL);
        cancel_button.setText(getString(R.string.no));
        confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            finish();
            confirmDialog.dismiss();
        });

        confirmDialog.show();
    };

    protected ImageButton btnPlay, btnPrev, btnNext, btnReplay, btnForward, btnClosedCaption, btnAudioTrack, btnShowGuide;

    /**
     * ExoPlayer engine. It is null when Ijk is chosen, and also between releasePlayer and the next
     * initializePlayer.
     */
    protected SimpleExoPlayer player;
    protected PlayerView playerView;
    protected SeekBar seekBar;
    protected DefaultTimeBar exo_progress;
    protected TextView tvDuration;
    protected DefaultTrackSelector trackSelector;
    /**
     * Play-when-ready applied to a newly built ExoPlayer. releasePlayer copies the old player's
     * state here, so a rebuilt player resumes or stays paused as before.
     */
    protected boolean shouldAutoPlay;
    protected BandwidthMeter bandwidthMeter;
    /**
     * Created in onCreate only when ExoPlayer is selected. initializePlayer uses it to build the
     * HLS or progressive media source.
     */
    protected DataSource.Factory mediaDataSourceFactory;
    protected Timeline.Window window;

    /**
     * Saved ExoPlayer resume point. A currentWindow of C.INDEX_UNSET means start without seeking,
     * and a playbackPosition of -1 means start from the beginning on Ijk, which seeks only for
     * positive values.
     */
    protected boolean playWhenReady;
    protected int currentWindow;
    protected long playbackPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup_simple);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The player fields are set up only for ExoPlayer. With Ijk they stay at their defaults
        // and the Exo paths that read them are not taken.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
            if (savedInstanceState == null) {
                playWhenReady = true;
                currentWindow = 0;
                playbackPosition = 0;
            } else {
                // Restores the values saved by onSaveInstanceState, so a recreated activity
                // resumes where the previous instance stopped.
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            }

            shouldAutoPlay = true;
            bandwidthMeter = new DefaultBandwidthMeter();
            // The bandwidth meter doubles as the transfer listener, so it sees the bytes loaded by
            // every data source from this factory.
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            window = new Timeline.Window();
        }
        // initControl must run before setEventListener, because the listeners are attached to the
        // views it looks up.
        initControl();
        setEventListener();
        // Categories persist in AppConstants between visits. A filled list lets the guide be
        // rebuilt from cached channel data without network calls, while an empty list starts the
        // full fetch chain.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            buildCatchUp();
        } else {
            getLiveCategory();
        }

        // The clock label is first filled when this fires, after UPDATE_TIME_DELAY ms.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources resolve in the language chosen through
        // LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @SuppressLint("ShowToast")
    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the drawer; cancel loading if nothing plays; return
        // from the guide to full-screen video; require a second press within two seconds during
        // full-screen playback; otherwise leave.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            boolean isRequestCancelled = false;
            // A visible loading layout with no ExoPlayer, or with a stopped Ijk view, means data
            // is still loading. The tagged Volley requests are cancelled and both category lists
            // are cleared, so the next visit refetches everything instead of using half-loaded
            // data.
            if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
                if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
                    if (player == null) {
                        AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                        AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                        AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
                        AppConstants.CHANNEL_CATEGORY_LIST.clear();
                        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
                        // Setting the flag and isRequestCancelled skips the guide and double-press
                        // checks below, so this press exits.
                        doubleBackToExitPressedOnce = true;
                        isRequestCancelled = true;
                    }
                } else {
                    if ((mVideoView != null) && (!mVideoView.isPlaying())) {
                        AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                        AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                        AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
                        AppConstants.CHANNEL_CATEGORY_LIST.clear();
                        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
                        doubleBackToExitPressedOnce = true;
                        isRequestCancelled = true;
                    }
                }
            }

            // When playback is running with the guide on top, back hides the guide and returns to
            // the video instead of leaving.
            if (!isRequestCancelled) {
                if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
                    if ((player != null) && (playerView != null) && (playerView.getVisibility() == View.VISIBLE) && ((llContent != null) && (llContent.getVisibility() == View.VISIBLE))) {
                        hideGuide();
                        llLoadingLayout.setVisibility(View.GONE);
                        return;
                    }
                } else {
                    if ((mVideoView != null) && mVideoView.isPlaying() && ((llContent != null) && (llContent.getVisibility() == View.VISIBLE))) {
                        hideGuide();
                        llLoadingLayout.setVisibility(View.GONE);
                        return;
                    }
                }

                // During full-screen playback the first press only shows a toast and sets the
                // flag. The posted reset clears it after 2000 ms, so only a second press inside
                // that time falls through to exit.
                if (!doubleBackToExitPressedOnce) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
                        if ((player != null) && (playerView != null) && (playerView.getVisibility() == View.VISIBLE) && ((llContent != null) && (llContent.getVisibility() != View.VISIBLE))) {
                            doubleBackToExitPressedOnce = true;
                            Toast.makeText(SimpleCatchUpTvActivity.this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                            return;
                        }
                    } else {
                        if ((mVideoView != null) && mVideoView.isPlaying() && ((llContent != null) && (llContent.getVisibility() != View.VISIBLE))) {
                            doubleBackToExitPressedOnce = true;
                            Toast.makeText(SimpleCatchUpTvActivity.this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                            return;
                        }
                    }
                }
            }

            // Leaving: the guide selection is cleared and the clock and idle timers are removed
            // before the activity finishes.
            doubleBackToExitPressedOnce = true;
            epgView.clearSelection();
            m_timeHandler.removeCallbacks(runnableUpdateTime);
            userInteractionHandler.removeCallbacks(userInteractionRunnable);

            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 an activity can be visible in multi-window while paused, so the player is
        // tied to onStart/onStop there and to onResume/onPause on older levels. A player is built
        // only if a stream was chosen earlier.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if ((streamUrl != null) && (!streamUrl.isEmpty())) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counterpart of onStart for API 23 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if ((streamUrl != null) && (!streamUrl.isEmpty())) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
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
        // Removes every pending runnable, so none of them touches views or players after
        // destruction.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        continuePlayHandler.removeCallbacks(continuePlayRunnable);
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        progressHandler.removeCallbacks(progressRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
        seekHandler.removeCallbacks(seekRunnable);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only ExoPlayer state is saved. The current position is captured first so the bundle
        // holds an up-to-date value.
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            updateStartPosition();

            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key restarts the 240-minute idle countdown, but only while something is
        // playing, so a paused or stopped screen does not raise the warning.
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if ((player != null) && (player.getPlayWhenReady())) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 240 * 60 * 1000);
            }
        } else {
            if ((mVideoView != null) && mVideoView.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 240 * 60 * 1000);
            }
        }

        super.onUserInteraction();
    }

    @Override
    public void onClick(View v) {
        // The ID_BTN_* and ID_IJK_BTN_* IDs map to the same actions. The buttons looked up in
        // initControl use the ID_IJK_* IDs.
        switch (v.getId()) {
            case R.id.ID_BTN_AUDIO_TRACK:
                onAudioTrack();
                break;
            case R.id.ID_BTN_CLOSED_CAPTION:
                onCC();
                break;
            case R.id.ID_BTN_FORWARD:
                onForward();
                break;
            case R.id.ID_BTN_NEXT:
                onNext();
                break;
            case R.id.ID_BTN_PLAY:
                onPlay();
                break;
            case R.id.ID_BTN_PREV:
                onPrev();
                break;
            case R.id.ID_BTN_REPLAY:
                onReplay();
                break;
            case R.id.ID_BTN_SHOW_GUIDE:
                showGuide();
                break;
            case R.id.ID_IJK_BTN_AUDIO_TRACK:
                onAudioTrack();
                break;
            case R.id.ID_IJK_BTN_CLOSED_CAPTION:
                onCC();
                break;
            case R.id.ID_IJK_BTN_FORWARD:
                onForward();
                break;
            case R.id.ID_IJK_BTN_NEXT:
                onNext();
                break;
            case R.id.ID_IJK_BTN_PLAY:
                onPlay();
                break;
            case R.id.ID_IJK_BTN_PREV:
                onPrev();
                break;
            case R.id.ID_IJK_BTN_REPLAY:
                onReplay();
                break;
            case R.id.ID_IJK_BTN_SHOW_GUIDE:
                showGuide();
                break;
        }
    }

    /**
     * Captures the resume point from the active engine; for Ijk only the position is kept. With no
     * player or view the stored values are left untouched.
     */
    protected void updateStartPosition()
    {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if (player == null) {
                return;
            }

            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
        } else {
            if (mVideoView == null) {
                return;
            }

            playbackPosition = mVideoView.getCurrentPosition();
        }
    }

    private void initControl()
    {
        drawerLayout = findViewById(R.id.ID_DRAWER_LAYOUT);
        llController = findViewById(R.id.ID_LL_CONTROLLER);
        seekBar = findViewById(R.id.ID_IJK_SEEKBAR);
        btnPlay = findViewById(R.id.ID_IJK_BTN_PLAY);
        btnReplay = findViewById(R.id.ID_IJK_BTN_REPLAY);
        btnForward = findViewById(R.id.ID_IJK_BTN_FORWARD);
        btnPrev = findViewById(R.id.ID_IJK_BTN_PREV);
        btnNext = findViewById(R.id.ID_IJK_BTN_NEXT);
        btnClosedCaption = findViewById(R.id.ID_IJK_BTN_CLOSED_CAPTION);
        btnAudioTrack = findViewById(R.id.ID_IJK_BTN_AUDIO_TRACK);
        btnShowGuide = findViewById(R.id.ID_IJK_BTN_SHOW_GUIDE);
        tvTitle = findViewById(R.id.ID_IJK_TV_TITLE);
        tvDuration = findViewById(R.id.ID_IJK_TV_DURATION);

        // The previous/next, skip and track buttons start hidden, leaving only play and show-guide
        // visible in the controller row.
        btnPrev.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnReplay.setVisibility(View.GONE);
        btnForward.setVisibility(View.GONE);
        btnAudioTrack.setVisibility(View.GONE);
        btnClosedCaption.setVisibility(View.GONE);

        FrameLayout flRoot = findViewById(R.id.ID_FL_ROOT);
        // Skin index 0 uses the bundled background. A cached bitmap background or an animated GIF
        // then takes priority when present.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0) {
            flRoot.setBackgroundResource(R.drawable.background);
        }

        if (Utils.bitmapBackground != null) {
            flRoot.setBackground(Utils.bitmapBackground);

            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            flRoot.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackground.setVisibility(View.VISIBLE);
            gifBackground.setBytes(Utils.gifBackground);

            // When Utils.bIsFireStick is set, the GIF is shown without starting its animation.
            if (!Utils.bIsFireStick) {
                gifBackground.startAnimation();
            }
        }

        llContent = findViewById(R.id.ID_LL_CONTENT);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        llCategory = findViewById(R.id.ID_LL_CATEGORIES);
        lvCategoryList = findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        // The adapter shares AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST, so buildCatchUp edits
        // that list in place and only notifyDataSetChanged is needed afterwards.
        lvCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        catchUpMenuAdapter = new MenuListAdapter(SimpleCatchUpTvActivity.this, AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST);
        lvCategoryList.setAdapter(catchUpMenuAdapter);
        epgView = findViewById(R.id.ID_LIVE_GUIDE);
        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        ivChannelLock = findViewById(R.id.ID_IMG_LOCK);
        llDetailsBottom = findViewById(R.id.ID_LL_DETAILS_BOTTOM);
        ivChannelBottom = findViewById(R.id.ID_IMG_CHANNEL_BOTTOM);
        tvTopicNameBottom = findViewById(R.id.ID_TEXT_TOPIC_NAME_BOTTOM);
        tvTopicDescriptionBottom = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION_BOTTOM);
        tvTopicPlayTimeBottom = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME_BOTTOM);
        tvChannelNumberBottom = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER_BOTTOM);
        tvChannelNameBottom = findViewById(R.id.ID_TEXT_CHANNEL_NAME_BOTTOM);
        vDivider = findViewById(R.id.ID_DIVIDER_BOTTOM);

        // Only the view for the chosen engine is looked up, so the other field stays null. The
        // code reads the preference again on each call and relies on it not changing while this
        // activity is open.
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        } else {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
        }
        mVideoSurfaceFrame = findViewById(R.id.ID_LL_VIDEO_SURFACE);
    }

    private void setEventListener() {
        // Each keystroke in the search box refilters the guide immediately.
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

        // Clicks on the video frame reopen the guide. showGuide disables clicks on the frame while
        // the guide is up, and hideGuide enables them again.
        mVideoSurfaceFrame.setOnClickListener(v -> showGuide());

        // Swipe up shows the custom controller for 10 s and focuses play; a tap shows the guide;
        // swipe down hides the controller. Left and right swipes fall to the empty default
        // handlers.
        mVideoSurfaceFrame.setOnTouchListener(new OnSwipeTouchListener(SimpleCatchUpTvActivity.this) {
            public void onSwipeTop() {
                llController.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> llController.setVisibility(View.GONE), 10000);
                btnPlay.requestFocus();
            }

            public void onTap() {
                showGuide();
            }

            public void onSwipeBottom() {
                llController.setVisibility(View.GONE);
            }
        });

        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) ->
        {
            // While the guide is showing and nothing plays, keys are left for the guide to handle.
            if ((llContent.getVisibility() == View.VISIBLE) && (player == null) && ((mVideoView == null) || (!mVideoView.isPlaying()))) {
                return false;
            }

            Log.e("onkeyDown","passed");
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Key-down is consumed and the action runs on key-up, so one press acts once
                    // even with key repeat.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    // Left during full-screen playback with the controller hidden shows the
                    // playing programme's info banner for 5 s. Otherwise the key is not consumed.
                    if (llContent.getVisibility() != View.VISIBLE) {
                        if (((mVideoView != null) && (mVideoView.isPlaying()) && (llController.getVisibility() != View.VISIBLE))
                                || ((player != null) && (!playerView.isControllerVisible()))) {
                            showSelectedTopicInfo();
                            llCategory.setVisibility(View.GONE);
                            llContent.setVisibility(View.GONE);
                            llDetailsBottom.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(() -> llDetailsBottom.setVisibility(View.GONE), 5000);
                            return true;
                        }
                    }

                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    // Right during full-screen playback with the controller hidden opens the
                    // controller for 10 s and moves focus to play.
                    if (llContent.getVisibility() != View.VISIBLE) {
                        if (((mVideoView != null) && (mVideoView.isPlaying()) && (llController.getVisibility() != View.VISIBLE))
                                || ((player != null) && (!playerView.isControllerVisible()))) {
                            llController.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(() -> llController.setVisibility(View.GONE), 10000);
                            btnPlay.requestFocus();
                            return true;
                        }
                    }
                    // otherwise seeks forward like the fast-forward key
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    onForward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    onReplay();
                    return true;
                // The track-skip keys are swallowed, so they do nothing here.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return true;
                // All play, pause and stop keys toggle through onPlay, so stop behaves like pause.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    onPlay();
                    return true;
            }

            return false;
        });
        seekBar.setOnSeekBarChangeListener(this);
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
        btnShowGuide.setOnClickListener(this);
        // The vertical category strip opens the drawer, and its label is tinted with the accent
        // colour while it has focus.
        llCategory.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        llCategory.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                VerticalTextView textView = v.findViewById(R.id.ID_TEXT_CATEGORIES);
                textView.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                VerticalTextView textView = v.findViewById(R.id.ID_TEXT_CATEGORIES);
                textView.setTextColor(getResources().getColor(android.R.color.white));
            }
        });
        lvCategoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Resets every visible row to normal size and enlarges the selected one by 10 %,
                // animated over 200 ms.
                for (int i = 0; i < lvCategoryList.getChildCount(); i++) {
                    lvCategoryList.getChildAt(i).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
                }

                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Focusing the list moves its selection back to the active category.
        lvCategoryList.setOnFocusChangeListener((v, hasFocus) -> {
            lvCategoryList.setSelection(catchUpMenuAdapter.getActiveMenuIndex());
        });
        // Choosing a category marks it active, closes the drawer and refilters the guide.
        lvCategoryList.setOnItemClickListener((parent, view, position, id) -> {
            catchUpMenuAdapter.setActiveMenuIndex(position);
            catchUpMenuAdapter.notifyDataSetChanged();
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
                // After the drawer closes, focus goes to the guide unless the filter left it
                // empty. In that case the category strip takes focus so the remote still has a
                // target.
                if (AppConstants.EPG_CATCH_UP_FILTERED_DATA.size() == 0) {
                    llCategory.requestFocus();
                } else {
                    epgView.requestFocus();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        epgView.setEPGClickListener(new CatchUpEPGView.EPGClickListener() {
            @Override
            public void onFavoriteClicked(int groupIndex, ChannelItem channelItem) {
                // Favourites are stored by channel number. Toggling one updates the counts in the
                // drawer and redraws the guide.
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.remove(channelItem.m_sTvNum);
                } else {
                    AppConstants.FAVORITE_CHANNEL_ARRAY.add(channelItem.m_sTvNum);
                }

                calculateCountForCategory();
                catchUpMenuAdapter.notifyDataSetChanged();
                epgView.invalidate();
            }

            @Override
            public void onLostFocus() {
            }

            @Override
            public void onEventClicked(int groupIndex, int childIndex, ItemTopic itemTopic) {
                Log.e("onEventClicked","passed");
                updateSelectedTopicInfo();
            }

            @Override
            public void onChannelClicked(int groupIndex, ChannelItem channelItem) {
                // Placeholder gaps and the still-airing "Now Catching" slot cannot be played, so
                // clicking them shows an error toast instead.
                if (!AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_sTitle.equalsIgnoreCase("Program information not available") && !AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_sTitle.equalsIgnoreCase("Now Catching")) {
                    boolean isPassedParentalControl = false;

                    // A locked category asks for the password once. The unlocked ID is remembered,
                    // so later picks in the same category play directly.
                    if (AppConstants.LIVE_PARENTAL_CONTROL.contains(channelItem.m_sCategory_ID)) {
                        if ((padUnlockedCategory != null) && (padUnlockedCategory.equals(channelItem.m_sCategory_ID))) {
                            isPassedParentalControl = true;
                        } else {
                            LayoutInflater dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            @SuppressLint("InflateParams") View dialogLayout = dialogInflater.inflate(R.layout.parental_dialog, null, false);
                            final Dialog confirmDialog = new Dialog(SimpleCatchUpTvActivity.this, R.style.Theme_CustomDialog);
                            confirmDialog.setContentView(dialogLayout);
                            TextView tvHeader = dialogLayout.findViewById(R.id.ID_TEXT_HEADER);
                            EditText edtPassword = dialogLayout.findViewById(R.id.ID_EDIT_PASSWORD);
                            EditText edtConfirmPassword = dialogLayout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                            TextView btnConfirmPassword = dialogLayout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                            tvHeader.setText(getString(R.string.confirm_password));
                            btnConfirmPassword.setText(getString(R.string.confirm_password));
                            btnConfirmPassword.setOnClickListener(view -> {
                                if (!edtPassword.getText().toString().equals(edtConfirmPassword.getText().toString())) {
                                    Toast.makeText(SimpleCatchUpTvActivity.this, "Please confirm password!", Toast.LENGTH_SHORT).show();
                                } else if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "parental_password", ""))) {
                                    Toast.makeText(SimpleCatchUpTvActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                                } else {
                                    // On acceptance, the same start-or-switch logic as the
                                    // unlocked path below runs inside the dialog handler, because
                                    // the outer method has already returned by then.
                                    padUnlockedCategory = channelItem.m_sCategory_ID;

                                    String stream_url = Utils.makeCatchUpTVURL(SimpleCatchUpTvActivity.this, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_sStreamID, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicStart, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicEnd);

                                    hideGuide();
                                    epgView.setPlayingChannelItem(AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex));
                                    epgView.setCurrentPlayingEventIndex(epgView.getSelectedTopicIndex());
                                    // With no earlier stream the player is built without resetting
                                    // the resume fields. A different URL releases the old stream
                                    // and starts the new one from its beginning, and the same URL
                                    // leaves playback as it is.
                                    if (streamUrl == null) {
                                        streamUrl = stream_url;

                                        initializePlayer();
                                    } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                                        streamUrl = stream_url;

                                        releasePlayer();
                                        currentWindow = C.INDEX_UNSET;
                                        playbackPosition = -1L;
                                        initializePlayer();
                                    }
                                    confirmDialog.dismiss();
                                }
                            });

                            confirmDialog.show();
                        }
                    } else {
                        // Choosing a channel outside locked categories forgets the unlocked
                        // category, so going back to it asks for the password again.
                        padUnlockedCategory = null;

                        isPassedParentalControl = true;
                    }

                    // Shared start path for unlocked categories and for a locked category that is
                    // already unlocked.
                    if (isPassedParentalControl) {
                        String stream_url = Utils.makeCatchUpTVURL(SimpleCatchUpTvActivity.this, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_sStreamID, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicStart, AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicEnd);

                        hideGuide();
                        epgView.setPlayingChannelItem(AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(groupIndex));
                        epgView.setCurrentPlayingEventIndex(epgView.getSelectedTopicIndex());
                        if (streamUrl == null) {
                            streamUrl = stream_url;

                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(stream_url)) {
                            streamUrl = stream_url;
                            releasePlayer();
                            currentWindow = C.INDEX_UNSET;
                            playbackPosition = -1L;
                            initializePlayer();
                        }
                    }
                } else {
                    Toast.makeText(SimpleCatchUpTvActivity.this, getString(R.string.catup_data_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSelectedChannelByNumber(int keyCode) {
                // Digit and delete keys pressed in the guide feed the typed channel number.
                selectChannelByNumber(keyCode);
            }

            @Override
            public void onResetButtonClicked() {
                // Reset only asks the guide to recompute and redraw its layout.
                epgView.recalculateAndRedraw(true);
            }
        });
    }

    /**
     * Fills the top info line and the bottom banner from the guide's cursor, meaning the selected
     * row and programme rather than what is playing.
     */
    private void updateSelectedTopicInfo() {
        Log.e("updatedSelect","passed");
        // Blank state when the guide has no channels or no selected row; the divider is hidden
        // along with the rest.
        if ((epgView == null) || (AppConstants.EPG_CATCH_UP_FILTERED_DATA.size() == 0) || (epgView.getSelectedChannelIndex() < 0)) {
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            ivChannelBottom.setBackground(null);
            tvTopicNameBottom.setText("");
            tvTopicDescriptionBottom.setText("");
            tvTopicPlayTimeBottom.setText("");
            tvChannelNumberBottom.setText("");
            tvChannelNameBottom.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);

            return;
        }

        ChannelItem selectedChannelItem = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
        if (epgView.getSelectedTopicIndex() < 0) {
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            ivChannelBottom.setBackground(null);
            tvTopicNameBottom.setText("");
            tvTopicDescriptionBottom.setText("");
            tvTopicPlayTimeBottom.setText("");
            tvChannelNumberBottom.setText("");
            tvChannelNameBottom.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);

            return;
        } else {
            vDivider.setVisibility(View.VISIBLE);
        }

        // Icons come from a bitmap cache keyed by icon URL. On a miss a Picasso Target is kept in
        // CHANNEL_IMAGE_TARGET_CACHE, because Picasso holds targets only weakly; it is removed
        // from there once the bitmap arrives.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannelItem.m_sStreamIcon);

            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            ivChannelBottom.setBackground(drawable);
        } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannelItem.m_sStreamIcon)) {
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannelItem.m_sStreamIcon, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannelItem.m_sStreamIcon, bitmap);

                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    ivChannelBottom.setBackground(drawable);
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannelItem.m_sStreamIcon);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // When the load fails, the app logo scaled to the banner size is cached under
                    // this URL, so later lookups hit the cache instead of retrying. When a
                    // preloaded logo exists, that is cached instead.
                    if (Utils.bitmapLogo == null) {
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                        // Each scale factor is the target size over the source size; for example,
                        // a 340 px target for a 680 px wide logo gives 0.5.
                        float scaleWidth = (float) (getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / icon.getWidth();
                        float scaleHeight = (float) (getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / icon.getHeight();

                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);
                        Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);

                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannelItem.m_sStreamIcon, resizedBitmap);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannelItem.m_sStreamIcon);
                    } else {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });

            // A null or empty icon URL skips the network load, so the target registered above
            // receives no callback.
            if ((selectedChannelItem.m_sStreamIcon != null) && (!selectedChannelItem.m_sStreamIcon.isEmpty())) {
                Utils.loadImageInto(SimpleCatchUpTvActivity.this, selectedChannelItem.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannelItem.m_sStreamIcon));
            }
        }

        tvChannelNumber.setText(selectedChannelItem.m_sTvNum);
        tvChannelName.setText(selectedChannelItem.m_sTvName);

        // The lock icon shows for any channel in a parental-controlled category, whether or not it
        // was unlocked this session.
        if (AppConstants.LIVE_PARENTAL_CONTROL.contains(selectedChannelItem.m_sCategory_ID)) {
            ivChannelLock.setVisibility(View.VISIBLE);
        } else {
            ivChannelLock.setVisibility(View.GONE);
        }

        ItemTopic mCurrentItemTopic = selectedChannelItem.m_arrItemTopic.get(epgView.getSelectedTopicIndex());
        tvTopicNameBottom.setText(mCurrentItemTopic.m_sTitle);

        // Placeholder entries created for channels without guide data have null times, so they
        // show the "unlimited" label instead of a time range.
        if ((mCurrentItemTopic.m_dateTopicStart != null) && (mCurrentItemTopic.m_dateTopicEnd != null)) {
            String strPlayTime = Utils.getShortTime(SimpleCatchUpTvActivity.this, mCurrentItemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(SimpleCatchUpTvActivity.this, mCurrentItemTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTimeBottom.setText(strPlayTime);
        } else {
            tvTopicPlayTimeBottom.setText(R.string.unlimited);
        }
        tvTopicDescriptionBottom.setText(mCurrentItemTopic.m_sDescription);
    }

    /**
     * Same layout as updateSelectedTopicInfo, but it describes the programme actually playing,
     * taken from the playing channel and event index rather than the guide cursor. The left key
     * calls it during playback.
     */
    private void showSelectedTopicInfo() {
        vDivider.setVisibility(View.VISIBLE);
        if ((epgView == null) || (epgView.getPlayingChannelItem() == null)) {
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            ivChannelBottom.setBackground(null);
            tvTopicNameBottom.setText("");
            tvTopicDescriptionBottom.setText("");
            tvTopicPlayTimeBottom.setText("");
            tvChannelNumberBottom.setText("");
            tvChannelNameBottom.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);

            return;
        }

        ChannelItem selectedChannelItem = epgView.getPlayingChannelItem();
        // Blank state when no event is playing on that channel.
        if (epgView.getCurrentPlayingEventIndex() < 0) {
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            ivChannelBottom.setBackground(null);
            tvTopicNameBottom.setText("");
            tvTopicDescriptionBottom.setText("");
            tvTopicPlayTimeBottom.setText("");
            tvChannelNumberBottom.setText("");
            tvChannelNameBottom.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);

            return;
        }

        // Same cache-or-load logic as in updateSelectedTopicInfo.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannelItem.m_sStreamIcon);

            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            ivChannelBottom.setBackground(drawable);
        } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannelItem.m_sStreamIcon)) {
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannelItem.m_sStreamIcon, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannelItem.m_sStreamIcon, bitmap);

                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    ivChannelBottom.setBackground(drawable);
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannelItem.m_sStreamIcon);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    if (Utils.bitmapLogo == null) {
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                        float scaleWidth = (float) (getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / icon.getWidth();
                        float scaleHeight = (float) (getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / icon.getHeight();

                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);
                        Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);

                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannelItem.m_sStreamIcon, resizedBitmap);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannelItem.m_sStreamIcon);
                    } else {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });

            if ((selectedChannelItem.m_sStreamIcon != null) && (!selectedChannelItem.m_sStreamIcon.isEmpty())) {
                Utils.loadImageInto(SimpleCatchUpTvActivity.this, selectedChannelItem.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannelItem.m_sStreamIcon));
            }
        }

        tvChannelNumber.setText(selectedChannelItem.m_sTvNum);
        tvChannelName.setText(selectedChannelItem.m_sTvName);

        // Uses the playing event index, which onPrev and onNext move as playback steps along the
        // channel.
        ItemTopic mCurrentItemTopic = selectedChannelItem.m_arrItemTopic.get(epgView.getCurrentPlayingEventIndex());
        tvTopicNameBottom.setText(mCurrentItemTopic.m_sTitle);

        if ((mCurrentItemTopic.m_dateTopicStart != null) && (mCurrentItemTopic.m_dateTopicEnd != null)) {
            String strPlayTime = Utils.getShortTime(SimpleCatchUpTvActivity.this, mCurrentItemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(SimpleCatchUpTvActivity.this, mCurrentItemTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTimeBottom.setText(strPlayTime);
        } else {
            tvTopicPlayTimeBottom.setText(R.string.unlimited);
        }
        tvTopicDescriptionBottom.setText(mCurrentItemTopic.m_sDescription);
    }

    /**
     * Rebuilds the filtered guide list from all catch-up channels by case-insensitive name match;
     * an empty query keeps every channel. With "is_all_channels" false, only channels holding more
     * than one programme are kept.
     */
    private void searchChannel(String query) {
        epgView.clearSelection();
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();
        for (ChannelItem item : AppConstants.EPG_CATCH_UP_DATA) {
            // The preference defaults to true, which keeps every matching channel.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(item.m_sTvName, query) || query.isEmpty()) {
                    AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(item);
                }
            } else {
                if ((item.m_arrItemTopic.size() > 1) && ((StringUtils.containsIgnoreCase(item.m_sTvName, query)) || query.isEmpty())) {
                    AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(item);
                }
            }
        }
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Rebuilds the filtered guide list for the category at the given index in the catch-up
     * category list. The search box is cleared first so an old query does not narrow the result.
     */
    private void filterChannel(int index) {
        if (epgView == null) {
            return;
        }

        edtSearch.setText("");

        String category_ID = AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.get(index).category_id;
        // The two synthetic category IDs are turned into their display names so the loop below can
        // test for them. Any other ID matches channels by category ID, ignoring case.
        if (category_ID.equalsIgnoreCase("-1")) {
            category_ID = getString(R.string.favorite_category);
        } else if (category_ID.equalsIgnoreCase("0")) {
            category_ID = getString(R.string.all_channels);
        }
        epgView.clearSelection();
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();

        for (ChannelItem item : AppConstants.EPG_CATCH_UP_DATA) {
            if (category_ID.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(item.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(item);
                    } else {
                        if (item.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(item);
                        }
                    }
                }
            } else {
                // All channels matches every channel regardless of its category ID.
                if (((item.m_sCategory_ID != null) && (item.m_sCategory_ID.equalsIgnoreCase(category_ID))) || (category_ID.equals(getString(R.string.all_channels)))) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(item);
                    } else {
                        if (item.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(item);
                        }
                    }
                }
            }
        }
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Formats the current time as 24-hour "HH:mm" (14:05) or 12-hour "h:mm a" (2:05 PM), depending
     * on "is_time_format_24".
     */
    private void setTimeInfo() {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat simpleDateFormat;
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)))) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm a");
        }

        String strTime = simpleDateFormat.format(calendar.getTime());
        tvCurrentTime.setText(strTime);
    }

    public void setFocusOnMenu() {
        llCategory.requestFocus();
    }

    /**
     * Brings the guide over the video and makes the video frame non-clickable so taps and keys go
     * to the guide. Both kinds of player controls are hidden.
     */
    public void showGuide() {
        if (llContent != null) {
            llCategory.setVisibility(View.VISIBLE);
            llContent.setVisibility(View.VISIBLE);
            llDetailsBottom.setVisibility(View.GONE);
        }
        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(false);
        }
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if (playerView != null) {
                playerView.hideController();
            }
        } else {
            if (llController != null) {
                llController.setVisibility(View.GONE);
            }
        }
        // Focus moves to the guide so that the remote navigates it.
        epgView.requestFocus();
    }

    /**
     * Returns to full-screen video and hands focus to the video frame, whose key listener then
     * handles the remote.
     */
    public void hideGuide() {
        if (llContent != null) {
            llCategory.setVisibility(View.GONE);
            llContent.setVisibility(View.GONE);
        }
        mVideoSurfaceFrame.requestFocus();
        mVideoSurfaceFrame.setClickable(true);
    }

    /**
     * First step of the loading chain, called only when CHANNEL_CATEGORY_LIST is empty. Parsed
     * categories are appended to that list, and getAllEpgData follows on success.
     */
    private void getLiveCategory() {
        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        XtreamAPI.getLiveCategory(username, password, serverUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray responseArray = new JSONArray(result);
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject jsonObject = responseArray.getJSONObject(i);
                        CategoryItem mCategoryItem = new CategoryItem();

                        // Missing keys default to empty strings and a parent_id of -1 rather than
                        // failing the whole response.
                        mCategoryItem.category_id = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                        mCategoryItem.category_name = jsonObject.has("category_name") ? jsonObject.getString("category_name") : "";
                        mCategoryItem.parent_id = jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1;

                        if (AppConstants.LIVE_PARENTAL_CONTROL.contains(mCategoryItem.category_id)) {
                            mCategoryItem.locked = true;
                        }

                        AppConstants.CHANNEL_CATEGORY_LIST.add(mCategoryItem);
                    }

                    // Favourites (ID "-1") is inserted at position 0, then All channels (ID "0")
                    // is inserted in front of it. All therefore ends up at 0 and Favourites at 1,
                    // and buildCatchUp depends on that order.
                    CategoryItem topCategoryItem = new CategoryItem();
                    topCategoryItem.category_id = "-1";
                    topCategoryItem.category_name = getString(R.string.favorite_category);
                    topCategoryItem.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, topCategoryItem);

                    topCategoryItem = new CategoryItem();
                    topCategoryItem.category_id = "0";
                    topCategoryItem.category_name = getString(R.string.all_channels);
                    topCategoryItem.parent_id = -1;

                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, topCategoryItem);
                    llLoadingLayout.setVisibility(View.GONE);

                    // Guide data is fetched only after the categories have been stored.
                    getAllEpgData();
                } catch (JSONException e) {
                    // A response that is not a JSON array hides the loading view and ends the
                    // chain here.
                    Log.e("Response Error", result);
                    llLoadingLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                // A server error hides the loading view and ends the chain, leaving the category
                // list empty so the next onCreate fetches again.
                Log.e("Server Error", result.toString());
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Second step of the chain. It downloads the XML guide, parses it on a worker thread into
     * EPG_MAP channels with programme lists, and widens AppConstants.EARLIEST_DATE/LATEST_DATE to
     * the guide's time span. Success, parse failure and network failure all continue to
     * getChannelData, so channels still load without guide data.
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
                // Parsing the whole guide with DOM runs off the main thread; only the final view
                // changes are posted back.
                new Thread(() -> {

                    DocumentBuilderFactory dbFactory
                            = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder;
                    try {
                        dBuilder = dbFactory.newDocumentBuilder();

                        Document doc = dBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        doc.getDocumentElement().normalize();
                        // Channels are read in a first pass, so every programme in the second pass
                        // can find its channel regardless of where it appears in the document.
                        NodeList nList = doc.getElementsByTagName("channel");
                        for (int i = 0; i < nList.getLength(); i++) {
                            Node nNode = nList.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                ChannelItem channelItem = new ChannelItem();
                                channelItem.m_sEPGChannelID = eElement.getAttribute("id");
                                // A channel element with no child nodes is not added to EPG_MAP,
                                // so its programmes find no channel below and are dropped.
                                if (eElement.hasChildNodes()) {
                                    NodeList displayNames = eElement.getElementsByTagName("display-name");
                                    if ((displayNames != null) && (displayNames.getLength() > 0)) {
                                        Node node = displayNames.item(0);
                                        channelItem.m_sTvName = node.getTextContent();
                                    }

                                    NodeList icons = eElement.getElementsByTagName("icon");
                                    if ((icons != null) && (icons.getLength() > 0)) {
                                        Element e = (Element) eElement.getElementsByTagName("icon").item(0);
                                        channelItem.m_sStreamIcon = e.getAttribute("src");
                                    }

                                    // Keyed by the guide's channel id, which getChannelData
                                    // matches against each stream's epg_channel_id.
                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }

                        nList = doc.getElementsByTagName("programme");

                        for (int i = 0; i < nList.getLength(); i++) {
                            Node nNode = nList.item(i);

                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;

                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sChannelID = eElement.getAttribute("channel");
                                itemTopic.m_sTitle = Utils.getChildText(eElement, "title");
                                itemTopic.m_sDescription = Utils.getChildText(eElement, "desc");
                                // Start and stop are converted by DateUtil.UTCStringToLocalString
                                // and then parsed as 14 date-time digits followed by a zone
                                // offset. A value that fails to parse skips that programme.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    itemTopic.m_dateTopicStart = sdf.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("start")));
                                    itemTopic.m_dateTopicEnd = sdf.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("stop")));

                                    // Widens the global span covered by the guide; getChannelData
                                    // pads every channel out to these bounds.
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

                                ChannelItem channelItem = AppConstants.EPG_MAP.get(itemTopic.m_sChannelID);

                                // Programmes for unknown channels, of zero length, or ending
                                // before they start are dropped. So are programmes for which
                                // duplicatedTimeRange reports a clash with one already stored.
                                if ((channelItem != null) && !(itemTopic.m_dateTopicEnd.equals(itemTopic.m_dateTopicStart)) && (itemTopic.m_dateTopicEnd.after(itemTopic.m_dateTopicStart))) {
                                    if (!channelItem.m_arrItemTopic.duplicatedTimeRange(itemTopic)) {
                                        channelItem.m_arrItemTopic.add(itemTopic);
                                    }
                                }
                            }
                        }

                        // Back on the UI thread, the loading view is hidden and the chain
                        // continues.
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
     * Third step of the chain. It loads the stream list, joins each stream with its guide entry,
     * and sorts and pads its programmes into a continuous timeline before storing it in EPGDATA.
     * It then calls buildCatchUp on the UI thread; a JSON or server error hides the loading view
     * and stops the chain.
     */
    private void getChannelData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();

        XtreamAPI.getLiveStreams(username, password, serverUrl, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Taken once on the main thread, so every channel in this response is judged
                // against the same moment.
                Date currTime = Utils.CurrentTime();
                new Thread(() -> {
                    try {
                        JSONArray responseArray = new JSONArray(result);
                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject jsonObject = responseArray.getJSONObject(i);
                            String epg_channel_id = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            // A missing, empty or literal "null" EPG ID becomes "", so the map
                            // lookups below find no guide entry for it.
                            if ((epg_channel_id == null) || (epg_channel_id.isEmpty()) || (epg_channel_id.equalsIgnoreCase("null"))) {
                                epg_channel_id = "";
                            }

                            ChannelItem mChannelItem = null;
                            // No guide entry gives a fresh channel. An entry already claimed by an
                            // earlier stream (its number is set) is copied, so that earlier
                            // stream's fields are not overwritten. An unclaimed entry is used as
                            // is, keeping its parsed programmes.
                            if (AppConstants.EPG_MAP.get(epg_channel_id) == null) {
                                mChannelItem = new ChannelItem();
                            } else if ((AppConstants.EPG_MAP.get(epg_channel_id) != null) && (AppConstants.EPG_MAP.get(epg_channel_id).m_sTvNum != null)) {
                                mChannelItem = new ChannelItem(AppConstants.EPG_MAP.get(epg_channel_id));
                            } else {
                                mChannelItem = AppConstants.EPG_MAP.get(epg_channel_id);
                            }

                            mChannelItem.m_sTvName = jsonObject.has("name") ? jsonObject.getString("name") : "";
                            mChannelItem.m_sEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            mChannelItem.m_sTvNum = jsonObject.has("num") ? jsonObject.getString("num") : "";
                            mChannelItem.m_sStreamType = jsonObject.has("stream_type") ? jsonObject.getString("stream_type") : "";
                            mChannelItem.m_sStreamID = jsonObject.has("stream_id") ? jsonObject.getString("stream_id") : "";
                            mChannelItem.m_sStreamIcon = jsonObject.has("stream_icon") ? jsonObject.getString("stream_icon") : "";
                            mChannelItem.m_sAdded = jsonObject.has("added") ? jsonObject.getString("added") : "";
                            mChannelItem.m_sCategory_ID = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";

                            // Streams without a category are skipped and never reach EPGDATA.
                            if ((mChannelItem.m_sCategory_ID.isEmpty()) || (mChannelItem.m_sCategory_ID.equalsIgnoreCase("null"))) {
                                continue;
                            }

                            mChannelItem.m_sCustomSID = jsonObject.has("custom_sid") ? jsonObject.getString("custom_sid") : "";
                            mChannelItem.m_sTVArchive = jsonObject.has("tv_archive") ? jsonObject.getString("tv_archive") : "";
                            mChannelItem.m_sDirectSource = jsonObject.has("direct_source") ? jsonObject.getString("direct_source") : "";
                            mChannelItem.m_sTVArchiveDuration = jsonObject.has("tv_archive_duration") ? jsonObject.getString("tv_archive_duration") : "";

                            AppConstants.EPGDATA.add(mChannelItem);
                            // Stamps each programme with its channel's number.
                            for (ItemTopic itemTopic : mChannelItem.m_arrItemTopic) {
                                itemTopic.m_sChannelNumber = mChannelItem.m_sTvNum;
                            }

                            // buildCatchUp later clears EPG_CATCH_UP_DATA and rebuilds it from
                            // EPGDATA, so what is added here lasts only until then.
                            if ((mChannelItem.m_sTVArchive.equals("1")) && (mChannelItem.m_arrItemTopic.size() > 1) && (mChannelItem.m_arrItemTopic.get(0).m_dateTopicStart != null) && (!mChannelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(currTime))) {
                                AppConstants.EPG_CATCH_UP_DATA.add(mChannelItem);
                            }

                            // A channel without guide data gets one undated "Program information
                            // not available" entry. buildCatchUp and the size checks treat such a
                            // channel as having nothing to offer.
                            if (mChannelItem.m_arrItemTopic.size() == 0) {
                                ItemTopic mItemTopic = new ItemTopic();
                                mItemTopic.m_sTitle = "Program information not available";
                                mItemTopic.m_dateTopicStart = null;
                                mItemTopic.m_dateTopicEnd = null;
                                mItemTopic.m_sChannelNumber = mChannelItem.m_sTvNum;
                                mChannelItem.m_arrItemTopic.add(mItemTopic);
                            } else {
                                // Programmes are sorted by start time before gaps are found.
                                // TopicComparator needs non-null start dates, which every parsed
                                // programme here has.
                                Collections.sort(mChannelItem.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic arrItemTopics = mChannelItem.m_arrItemTopic;
                                // Inserts a filler wherever consecutive programmes leave a gap;
                                // for example, 10:00–11:00 followed by 11:30–12:00 gets an
                                // 11:00–11:30 filler. Touching programmes are skipped by the
                                // equality check, and overlapping ones get no filler.
                                for (int j = 1; j < arrItemTopics.size(); j++) {
                                    if (arrItemTopics.get(j - 1).m_dateTopicEnd.equals(arrItemTopics.get(j).m_dateTopicStart)) {
                                        continue;
                                    }

                                    if (arrItemTopics.get(j - 1).m_dateTopicEnd.before(arrItemTopics.get(j).m_dateTopicStart)) {
                                        ItemTopic mItemTopic = new ItemTopic();
                                        mItemTopic.m_sTitle = "Program information not available";
                                        mItemTopic.m_dateTopicStart = new Date(arrItemTopics.get(j - 1).m_dateTopicEnd.getTime());
                                        mItemTopic.m_dateTopicEnd = new Date(arrItemTopics.get(j).m_dateTopicStart.getTime());
                                        mItemTopic.m_sChannelNumber = mChannelItem.m_sTvNum;
                                        arrItemTopics.add(j, mItemTopic);
                                        // After the insert at j, the original next programme sits
                                        // at j + 1. This increment plus the loop's own moves on to
                                        // compare that programme with the one after it.
                                        j++;
                                    }
                                }

                                // A leading filler stretches the channel back to the earliest
                                // start in the whole guide, so all rows in the grid begin at the
                                // same time.
                                Date minStartTime = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if ((arrItemTopics.get(0).m_dateTopicStart != null) && (arrItemTopics.get(0).m_dateTopicStart.after(minStartTime))) {
                                    ItemTopic mItemTopic = new ItemTopic();
                                    mItemTopic.m_sTitle = "Program information not available";
                                    mItemTopic.m_dateTopicStart = new Date(minStartTime.getTime());
                                    mItemTopic.m_dateTopicEnd = new Date(arrItemTopics.get(0).m_dateTopicStart.getTime());
                                    mItemTopic.m_sChannelNumber = mChannelItem.m_sTvNum;
                                    arrItemTopics.add(0, mItemTopic);
                                }

                                // A trailing filler runs from the last programme's end to the
                                // latest end in the guide, giving every row the same right edge.
                                Date maxEndTime = new Date(AppConstants.LATEST_DATE.getTime());
                                if ((arrItemTopics.get(0).m_dateTopicEnd != null) && (arrItemTopics.get(arrItemTopics.size() - 1).m_dateTopicEnd.before(maxEndTime))) {
                                    ItemTopic mItemTopic = new ItemTopic();
                                    mItemTopic.m_sTitle = "Program information not available";
                                    mItemTopic.m_dateTopicStart = new Date(arrItemTopics.get(arrItemTopics.size() - 1).m_dateTopicEnd.getTime());
                                    mItemTopic.m_dateTopicEnd = new Date(maxEndTime.getTime());
                                    mItemTopic.m_sChannelNumber = mChannelItem.m_sTvNum;
                                    arrItemTopics.add(mItemTopic);
                                }
                            }
                        }

                        // Orders the channels by number, with unnumbered ones first.
                        Collections.sort(AppConstants.EPG_CATCH_UP_DATA, new ChannelComparator());

                        // buildCatchUp touches views, so it is posted to the UI thread.
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            buildCatchUp();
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
     * Builds the catch-up view of EPGDATA. For each archived channel it keeps the programmes that
     * have already ended and cuts the one on air into a "Now Catching" entry that stops at the
     * current time. It then rebuilds the catch-up category list from the channels that remain, and
     * requires CHANNEL_CATEGORY_LIST to start with All channels and Favourites.
     */
    private void buildCatchUp() {
        Date currTime = Utils.CurrentTime();

        // All channels and Favourites are always the first two drawer entries. Real categories
        // follow in the order in which their first channel appears.
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(AppConstants.CHANNEL_CATEGORY_LIST.get(0));
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(AppConstants.CHANNEL_CATEGORY_LIST.get(1));

        List<String> strCategoryIDs = new ArrayList<>();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        for (int i = 0; i < AppConstants.EPGDATA.size(); i++) {
            ChannelItem channelItem = AppConstants.EPGDATA.get(i);
            // Skips channels without tv_archive "1", channels holding only the undated
            // placeholder, and channels whose first programme has not started yet.
            if (!(channelItem.m_sTVArchive.equalsIgnoreCase("1")) || ((channelItem.m_arrItemTopic.size() == 1) && (channelItem.m_arrItemTopic.get(0).m_dateTopicStart == null)) || (channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(currTime))) {
                continue;
            }

            // The kept programmes go into a new ChannelItem built from this channel, whose
            // programme list is refilled below.
            ChannelItem mChannelItem = new ChannelItem(channelItem);
            mChannelItem.m_arrItemTopic.clear();

            // Undated entries are skipped. At 10:20, with programmes 08:00–09:00, 09:00–10:00 and
            // 10:00–11:00, the first two are kept and the third becomes "Now Catching"
            // 10:00–10:20. The loop then stops, so any later programmes are dropped.
            for (ItemTopic itemTopic : channelItem.m_arrItemTopic) {
                if ((itemTopic.m_dateTopicStart == null) || (itemTopic.m_dateTopicEnd == null)) {
                    continue;
                }

                if (itemTopic.m_dateTopicEnd.before(currTime)) {
                    mChannelItem.m_arrItemTopic.add(itemTopic);
                } else {
                    ItemTopic firstItemTopic = new ItemTopic();
                    firstItemTopic.m_sTitle = "Now Catching";
                    firstItemTopic.m_dateTopicStart = itemTopic.m_dateTopicStart;
                    firstItemTopic.m_dateTopicEnd = currTime;

                    mChannelItem.m_arrItemTopic.add(firstItemTopic);
                    break;
                }
            }

            // A channel needs at least two entries to be offered, so one whose only entry is the
            // live slot is left out.
            if (mChannelItem.m_arrItemTopic.size() > 1) {
                AppConstants.EPG_CATCH_UP_DATA.add(mChannelItem);
                // Each category ID is looked up once. Its CategoryItem from CHANNEL_CATEGORY_LIST
                // is the same object placed in the catch-up list, so channelCount set later shows
                // in both.
                if (!strCategoryIDs.contains(channelItem.m_sCategory_ID)) {
                    strCategoryIDs.add(channelItem.m_sCategory_ID);

                    CategoryItem mCategoryItem;
                    for (int j = 0; j < AppConstants.CHANNEL_CATEGORY_LIST.size(); j++) {
                        mCategoryItem = AppConstants.CHANNEL_CATEGORY_LIST.get(j);
                        if (mCategoryItem.category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                            AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(mCategoryItem);
                            break;
                        }
                    }
                }
            }
        }

        updateEpg();
    }

    /**
     * Recounts channels per category for the drawer labels, including the synthetic All and
     * Favourites entries. With "is_all_channels" false, only channels holding more than one
     * programme are counted. A category with no channel in the catch-up data keeps its previous
     * count.
     */
    private void calculateCountForCategory() {
        Map<String, Integer> categoryCount = new HashMap<>();
        int favoriteCount = 0;

        for (ChannelItem channelItem : AppConstants.EPG_CATCH_UP_DATA) {
            if (categoryCount.get(channelItem.m_sCategory_ID) == null) {
                categoryCount.put(channelItem.m_sCategory_ID, 0);
            }

            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                categoryCount.put(channelItem.m_sCategory_ID, categoryCount.get(channelItem.m_sCategory_ID) + 1);
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) {
                    favoriteCount++;
                }
            } else {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    categoryCount.put(channelItem.m_sCategory_ID, categoryCount.get(channelItem.m_sCategory_ID) + 1);
                }

                if ((AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)) && (channelItem.m_arrItemTopic.size() > 1)) {
                    favoriteCount++;
                }
            }
        }

        // IDs "0" and "-1" are the synthetic All channels and Favourites entries. All counts the
        // whole catch-up list, or only the multi-programme channels when "is_all_channels" is
        // false.
        for (CategoryItem item : AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST) {
            if (item.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    item.channelCount = AppConstants.EPG_CATCH_UP_DATA.size();
                } else {
                    item.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPG_CATCH_UP_DATA) {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            item.channelCount++;
                        }
                    }
                }
            } else if (item.category_id.equalsIgnoreCase("-1")) {
                item.channelCount = favoriteCount;
            } else {
                if (categoryCount.get(item.category_id) != null) {
                    item.channelCount = categoryCount.get(item.category_id);
                }
            }
        }
    }

    /**
     * Publishes the catch-up data to the guide. It refreshes the drawer, fills the filtered list
     * for the All view, recounts the categories, hands the list to the guide and shows it.
     */
    private void updateEpg() {
        catchUpMenuAdapter.notifyDataSetChanged();

        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_CATCH_UP_FILTERED_DATA.addAll(AppConstants.EPG_CATCH_UP_DATA);
        } else {
            for (ChannelItem channelItem : AppConstants.EPG_CATCH_UP_DATA) {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(channelItem);
                }
            }
        }
        calculateCountForCategory();

        // The guide receives the filtered list object itself. searchChannel and filterChannel
        // later clear and refill that same list and only ask for a redraw.
        epgView.setEPGData(AppConstants.EPG_CATCH_UP_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);

        // Shows the guide with focus on the category strip once the data is ready.
        llCategory.setVisibility(View.VISIBLE);
        llContent.setVisibility(View.VISIBLE);
        llCategory.requestFocus();
    }

    /**
     * Builds the typed channel number. Each digit is appended and the two-second timer restarted,
     * so pressing 1 then 2 within two seconds selects channel 12. Forward-delete removes the last
     * digit and restarts the timer, and other keys are ignored.
     */
    private void selectChannelByNumber(int keyCode)
    {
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
                selectChannelHandler.removeCallbacks(selectChannelRunnable);

                // Key codes 0–9 are consecutive, so subtracting KEYCODE_0 gives the digit:
                // KEYCODE_7 - KEYCODE_0 = 7.
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                tvSelectedChannelNumber.setText(selectedChannelNumber);

                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                selectChannelHandler.removeCallbacks(selectChannelRunnable);

                if (selectedChannelNumber.isEmpty()) {
                    return;
                }
                // Deleting a single digit empties the number; the timer still restarts, and the
                // runnable then returns at its empty check.
                if (selectedChannelNumber.length() == 1) {
                    selectedChannelNumber = "";
                } else {
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);

                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
        }
    }

    /**
     * Starts streamUrl on the chosen engine. It needs the playing channel and event index to be
     * set already, because the title is read from them. ExoPlayer is built once and reused across
     * prepare calls until releasePlayer, while Ijk gets its listeners again on every call.
     */
    private void initializePlayer()
    {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) != 1) {
            mVideoView.setOnErrorListener((mp, what, extra) -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);

                // An Ijk error hides the spinner and retries after 5 s through reconnectRunnable.
                // Returning true tells the view the error was handled.
                reconnectHandler.postDelayed(reconnectRunnable, 5000);

                return true;
            });
            // Once the stream is prepared, progress polling restarts from a single pending tick.
            mVideoView.setOnPreparedListener(mp -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);

                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 500);
            });
            // A finished programme moves straight on to the next playable one.
            mVideoView.setOnCompletionListener(mp -> onNext());
        }

        // The controller title shows the playing programme's name.
        if (tvTitle != null) {
            tvTitle.setText(epgView.getPlayingChannelItem().m_arrItemTopic.get(epgView.getCurrentPlayingEventIndex()).m_sTitle);
        }

        Log.e("Stream URL : ", streamUrl);
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {
                trackSelector = new DefaultTrackSelector();
                // The track selector is told to force the lowest bitrate.
                DefaultTrackSelector.Parameters parameters = trackSelector.getParameters().buildUpon().setForceLowestBitrate(true).build();
                trackSelector.setParameters(parameters);
                // Buffers at least 60 s and at most 90 s, and starts playback once 2.5 s is
                // buffered; the rebuffer threshold keeps the library default.
                LoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(60000, 90000, 2500, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).createDefaultLoadControl();
                player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);

                player.addListener(new PlayerEventListener());
                playerView.setPlayer(player);
                playerView.hideController();
                // The library's own controller is disabled; the app's controller row and the
                // remote keys drive playback.
                playerView.setUseController(false);
                playerView.setControllerShowTimeoutMs(5000);
                // Applied only to a newly created player; a reused player keeps its current play
                // state.
                player.setPlayWhenReady(shouldAutoPlay);
            }

            // An empty URL returns after the player is built, leaving it idle.
            if ((streamUrl == null) || (streamUrl.isEmpty())) {
                return;
            }

            MediaSource mediaSource;
            // URLs ending in .m3u8 are played as HLS; anything else goes to the extractor source
            // as a single progressive stream.
            if (streamUrl.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            } else {
                mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            }

            // Seeks only when a window was saved. Reconnecting sets C.INDEX_UNSET, so the stream
            // starts at its default position.
            boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(currentWindow, playbackPosition);
            }

            audioTrackList.clear();
            subTitleTrackList.clear();
            // prepare is called with resetPosition false so the seek made above is kept. The track
            // lists are emptied first so onTracksChanged refills them for this stream.
            player.prepare(mediaSource, false, false);
        } else {
            mVideoView.setVisibility(View.VISIBLE);
            IjkMediaPlayer.loadLibrariesOnce(null);

            if (streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                // Only positive positions cause a seek, so the -1 set by a programme switch starts
                // from the beginning.
                if (playbackPosition > 0) {
                    mVideoView.seekTo((int) playbackPosition);
                }
                mVideoView.start();
                tvLoading.setVisibility(View.GONE);
                // The loading layout stays up until the prepared or error listener hides it.
                llLoadingLayout.setVisibility(View.VISIBLE);
            }

            currentSubTitleIndex = -1;
        }
    }

    /**
     * Stops the stream and every timer that would otherwise touch a released player, saving the
     * resume point first.
     */
    private void releasePlayer()
    {
        progressHandler.removeCallbacks(progressRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
        seekHandler.removeCallbacks(seekRunnable);

        updateStartPosition();
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                // Keeps the old player's play-when-ready so a player rebuilt later starts in the
                // same state. Setting the field to null makes initializePlayer create a new
                // player.
                shouldAutoPlay = player.getPlayWhenReady();
                player.stop();
                player.release();
                player = null;
                trackSelector = null;
            }
        } else {
            // The Ijk view is stopped and released on each call; initializePlayer later sets a new
            // path on the same view.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags schedule a seek; the poller's own setProgress calls are ignored. Polling
        // is stopped so it does not move the thumb back while the user is choosing.
        if (fromUser) {
            seekHandler.removeCallbacks(seekRunnable);
            progressHandler.removeCallbacks(progressRunnable);

            seekRunnable.setProgress(progress);
            // Each move replaces the pending seek, so the seek happens 2000 ms after the last
            // change.
            seekHandler.postDelayed(seekRunnable, 2000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies a debounced seek-bar position as a percentage of the guide length, then restarts
     * polling and resets the loading indicators.
     */
    public class SeekRunnable implements Runnable {
        private int progress = 0;

        @Override
        public void run() {
            if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
                if ((player != null) && (duration > 0)) {
                    // Progress 25 on a 1,800,000 ms programme seeks to 1,800,000 * 25 / 100 =
                    // 450,000 ms.
                    player.seekTo(duration * progress / 100);
                }
            } else {
                if ((mVideoView != null) && (duration > 0)) {
                    mVideoView.seekTo((int) duration * progress / 100);
                }
            }

            // Polling was stopped when the drag began, so it is restarted here.
            progressHandler.post(progressRunnable);
            mHandler.post(() -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            });
        }

        void setProgress(int progress) {
            this.progress = progress;
        }
    }

    /**
     * Toggles playback. When the active engine is playing (for ExoPlayer, when play-when-ready is
     * set) it pauses and keeps focus on the play button; otherwise it resumes.
     */
    protected void onPlay() {
        if ((Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1)
                ? ((player != null) && (player.getPlayWhenReady())) : ((mVideoView != null) && (mVideoView.isPlaying()))) {
            onPauseVideo();
            if (btnPlay.getVisibility() == View.VISIBLE) {
                btnPlay.requestFocus();
            }
        } else {
            onPlayVideo();
        }
    }

    /**
     * Jumps 10,000 ms ahead, capped at the player's duration.
     */
    protected void onForward() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            long movedPosition = player.getCurrentPosition() + 10000;
            long mDuration = player.getDuration();

            movedPosition = Math.min(movedPosition, mDuration);
            player.seekTo(movedPosition);
        } else {
            int movedPosition = mVideoView.getCurrentPosition() + 10000;
            int mDuration = mVideoView.getDuration();

            movedPosition = Math.min(movedPosition, mDuration);
            mVideoView.seekTo(movedPosition);
        }
    }

    /**
     * Jumps 10,000 ms back, floored at 0; for example, from 4,000 ms it goes to 0.
     */
    protected void onReplay() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            long movedPosition = player.getCurrentPosition() - 10000;
            movedPosition = movedPosition < 0 ? 0 : movedPosition;

            player.seekTo(movedPosition);
        } else {
            int movedPosition = mVideoView.getCurrentPosition() - 10000;
            movedPosition = Math.max(movedPosition, 0);

            mVideoView.seekTo(movedPosition);
        }
    }

    /**
     * Plays the nearest earlier real programme on the same channel. When playing the first entry,
     * or when only fillers and "Now Catching" lie before it, playback is released and the guide is
     * shown.
     */
    protected void onPrev() {
        if ((epgView == null) || (epgView.getPlayingChannelItem() == null)) {
            return;
        }

        ChannelItem selChannelItem = epgView.getPlayingChannelItem();
        if (epgView.getCurrentPlayingEventIndex() == 0) {
            releasePlayer();
            showGuide();
            return;
        }

        boolean fromPortalData = false;
        // When index 3 is playing, index 2 is a filler and index 1 is a real programme, the loop
        // skips 2 and starts 1.
        for (int i = epgView.getCurrentPlayingEventIndex() - 1; i > -1; i--) {
            if (selChannelItem.m_arrItemTopic.get(i).m_sTitle.equalsIgnoreCase("Program information not available") ||
                    selChannelItem.m_arrItemTopic.get(i).m_sTitle.equalsIgnoreCase("Now Catching")) {

                continue;
            } else {
                epgView.setCurrentPlayingEventIndex(i);
                fromPortalData = true;
                releasePlayer();

                // The controller is reset before the new stream, so nothing from the old programme
                // stays on screen while it loads.
                seekBar.setProgress(0);
                tvTitle.setText("");
                tvDuration.setText("");

                // -1 marks no saved position; the Ijk path seeks only for positive values, so it
                // starts from the beginning.
                playbackPosition = -1;
                streamUrl = Utils.makeCatchUpTVURL(SimpleCatchUpTvActivity.this, selChannelItem.m_sStreamID, selChannelItem.m_arrItemTopic.get(i).m_dateTopicStart, selChannelItem.m_arrItemTopic.get(i).m_dateTopicEnd);

                audioTrackList.clear();
                subTitleTrackList.clear();

                initializePlayer();
                break;
            }
        }

        if (!fromPortalData) {
            releasePlayer();
            showGuide();
        }
    }

    /**
     * Resumes the active engine and shows the pause icon.
     */
    protected void onPlayVideo() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                player.setPlayWhenReady(true);
            }
        } else {
            if (mVideoView != null) {
                mVideoView.start();
            }
        }

        btnPlay.setImageResource(R.drawable.player_pause);
    }

    /**
     * Pauses the active engine and shows the play icon.
     */
    protected void onPauseVideo() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        } else {
            if (mVideoView != null) {
                mVideoView.pause();
            }
        }

        btnPlay.setImageResource(R.drawable.player_play);
    }

    /**
     * Forward mirror of onPrev, also called when a programme ends or runs past its guide length.
     * When playing the last entry, or when only fillers and "Now Catching" follow, playback is
     * released and the guide is shown.
     */
    protected void onNext() {
        if ((epgView == null) || (epgView.getPlayingChannelItem() == null)) {
            return;
        }

        ChannelItem selChannelItem = epgView.getPlayingChannelItem();
        if (epgView.getCurrentPlayingEventIndex() == selChannelItem.m_arrItemTopic.size() - 1) {
            releasePlayer();
            showGuide();
            return;
        }

        boolean fromPortalData = false;
        for (int i = epgView.getCurrentPlayingEventIndex() + 1; i < selChannelItem.m_arrItemTopic.size(); i++) {
            if (selChannelItem.m_arrItemTopic.get(i).m_sTitle.equalsIgnoreCase("Program information not available") ||
                    selChannelItem.m_arrItemTopic.get(i).m_sTitle.equalsIgnoreCase("Now Catching")) {

                continue;
            } else {
                epgView.setCurrentPlayingEventIndex(i);
                fromPortalData = true;
                releasePlayer();

                seekBar.setProgress(0);
                tvTitle.setText("");
                tvDuration.setText("");

                playbackPosition = -1;
                streamUrl = Utils.makeCatchUpTVURL(SimpleCatchUpTvActivity.this, selChannelItem.m_sStreamID, selChannelItem.m_arrItemTopic.get(i).m_dateTopicStart, selChannelItem.m_arrItemTopic.get(i).m_dateTopicEnd);

                audioTrackList.clear();
                subTitleTrackList.clear();

                initializePlayer();
                break;
            }
        }

        if (!fromPortalData) {
            releasePlayer();
            showGuide();
        }
    }

    /**
     * Subtitle picker. For ExoPlayer it lists the disable label plus each subtitle language;
     * choosing a language sets the preferred text language, and choosing disable hides the
     * subtitle view. For Ijk it lists the text tracks and selects one by track index.
     */
    protected void onCC() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            // Once tracks have been read, the list holds the disable label, so more than one entry
            // means at least one subtitle language.
            if (subTitleTrackList.size() > 1) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(SimpleCatchUpTvActivity.this, R.style.PopupMenuStyle);
                PopupMenu popup = new PopupMenu(ctw, btnClosedCaption);

                for (String subTitleTrack : subTitleTrackList) {
                    if ((subTitleTrack != null) && (!subTitleTrack.isEmpty())) {
                        if (subTitleTrack.equals(getString(R.string.disable))) {
                            popup.getMenu().add(getString(R.string.disable));
                        } else {
                            Locale locale = new Locale(subTitleTrack);
                            String language = locale.getDisplayLanguage(locale);
                            // Languages are shown in their own language with a capital first
                            // letter: code "fr" becomes "français" and then "Français". The click
                            // handler repeats this conversion to map the chosen title back to a
                            // code.
                            language = language.substring(0, 1).toUpperCase() + language.substring(1);

                            popup.getMenu().add(language);
                        }
                    }
                }

                popup.setOnMenuItemClickListener(item -> {
                    if (trackSelector != null) {
                        for (String subTitleTrack : subTitleTrackList) {
                            if ((subTitleTrack != null) && (!subTitleTrack.isEmpty())) {
                                if (!subTitleTrack.equals(getString(R.string.disable))) {
                                    Locale locale = new Locale(subTitleTrack);
                                    String language = locale.getDisplayLanguage(locale);
                                    language = language.substring(0, 1).toUpperCase() + language.substring(1);

                                    if (language.equals(item.getTitle().toString())) {
                                        // The preferred language is set on top of the current
                                        // parameters, and the subtitle view is made visible again
                                        // in case disable had hidden it.
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(subTitleTrack));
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
                    }

                    return true;
                });

                popup.show();
            }
        } else {
            if ((mVideoView != null) && (mVideoView.getTrackInfo().length > 0)) {
                ITrackInfo[] trackInfo = mVideoView.getTrackInfo();
                ContextThemeWrapper ctw = new ContextThemeWrapper(SimpleCatchUpTvActivity.this, R.style.PopupMenuStyle);
                PopupMenu popup = new PopupMenu(ctw, btnClosedCaption);
                int subTitleCount = 0;

                // Disable is added first. If no text track exists, the method returns without
                // showing a menu that would hold only that entry.
                popup.getMenu().add(R.string.disable);
                for (ITrackInfo anTrackInfo : trackInfo) {
                    if ((anTrackInfo != null) && (anTrackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)) {
                        Locale locale = new Locale(anTrackInfo.getLanguage());
                        String language = locale.getDisplayLanguage(locale);
                        language = language.substring(0, 1).toUpperCase() + language.substring(1);

                        popup.getMenu().add(language);
                        subTitleCount++;
                    }
                }

                if (subTitleCount == 0) {
                    return;
                }

                // Disable deselects the remembered track, if there is one, and clears the index.
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getTitle().toString().equals(getString(R.string.disable))) {
                        if (currentSubTitleIndex > -1) {
                            mVideoView.deselectTrack(currentSubTitleIndex);
                        }

                        currentSubTitleIndex = -1;
                    } else {
                        // currentIndex counts every track, not only text tracks, so the value
                        // passed to selectTrack is the track's position in the whole trackInfo
                        // array. It is remembered for deselecting later.
                        int currentIndex = 0;
                        for (ITrackInfo anTrackInfo : trackInfo) {
                            if ((anTrackInfo != null) && (anTrackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)) {
                                Locale locale = new Locale(anTrackInfo.getLanguage());
                                String language = locale.getDisplayLanguage(locale);
                                language = language.substring(0, 1).toUpperCase() + language.substring(1);

                                if (language.equals(item.getTitle().toString())) {
                                    currentSubTitleIndex = currentIndex;
                                    mVideoView.selectTrack(currentIndex);

                                    break;
                                }
                            }

                            currentIndex++;
                        }
                    }

                    return true;
                });

                popup.show();
            }
        }
    }

    /**
     * Audio-track picker, shown only when there are at least two audio languages (ExoPlayer) or
     * two audio tracks (Ijk). A picked title is mapped back to its language code or track position
     * the same way onCC does.
     */
    protected void onAudioTrack() {
        if (Integer.parseInt(Utils.getSharePreferenceValue(SimpleCatchUpTvActivity.this, "is_exo_player", "2")) == 1) {
            if (audioTrackList.size() > 1) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(SimpleCatchUpTvActivity.this, R.style.PopupMenuStyle);
                PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);

                for (String audioTrack : audioTrackList) {
                    if ((audioTrack != null) && (!audioTrack.isEmpty())) {
                        Locale locale = new Locale(audioTrack);
                        String language = locale.getDisplayLanguage(locale);
                        language = language.substring(0, 1).toUpperCase() + language.substring(1);

                        popup.getMenu().add(language);
                    }
                }

                popup.setOnMenuItemClickListener(item -> {
                    if (trackSelector != null) {
                        for (String audioTrack : audioTrackList) {
                            if ((audioTrack != null) && (!audioTrack.isEmpty())) {
                                Locale locale = new Locale(audioTrack);
                                String language = locale.getDisplayLanguage(locale);
                                language = language.substring(0, 1).toUpperCase() + language.substring(1);

                                if (language.equals(item.getTitle().toString())) {
                                    // The parameters come from a new ParametersBuilder holding
                                    // only the preferred audio language, not from the selector's
                                    // current parameters.
                                    trackSelector.setParameters(new DefaultTrackSelector.ParametersBuilder().setPreferredAudioLanguage(audioTrack));
                                    break;
                                }
                            }
                        }
                    }

                    return true;
                });

                popup.show();
            }
        } else {
            if ((mVideoView != null) && (mVideoView.getTrackInfo().length > 0)) {
                ITrackInfo[] trackInfo = mVideoView.getTrackInfo();
                ContextThemeWrapper ctw = new ContextThemeWrapper(SimpleCatchUpTvActivity.this, R.style.PopupMenuStyle);
                PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);

                int audioTrackCount = 0;
                for (ITrackInfo anTrackInfo : trackInfo) {
                    if ((anTrackInfo != null) && (anTrackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)) {
                        Locale locale = new Locale(anTrackInfo.getLanguage());
                        String language = locale.getDisplayLanguage(locale);
                        language = language.substring(0, 1).toUpperCase() + language.substring(1);

                        popup.getMenu().add(language);
                        audioTrackCount++;
                    }
                }

                if (audioTrackCount < 2) {
                    return;
                }

                popup.setOnMenuItemClickListener(item -> {
                    // As in onCC, the index counts every track so that it addresses the full
                    // trackInfo array.
                    int currentIndex = 0;
                    for (ITrackInfo anTrackInfo : trackInfo) {
                        if ((anTrackInfo != null) && (anTrackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)) {
                            Locale locale = new Locale(anTrackInfo.getLanguage());
                            String language = locale.getDisplayLanguage(locale);
                            language = language.substring(0, 1).toUpperCase() + language.substring(1);

                            if (language.equals(item.getTitle().toString())) {
                                mVideoView.selectTrack(currentIndex);

                                break;
                            }
                        }

                        currentIndex++;
                    }
                    return true;
                });

                popup.show();
            }
        }
    }

    /**
     * Reacts to ExoPlayer events. It collects track languages for the pickers, drives the loading
     * view and progress polling, moves to the next programme at the end, and retries after errors.
     */
    protected class PlayerEventListener implements Player.EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelection) {
            // The lists are filled only while the audio list is empty; initializePlayer, onPrev
            // and onNext empty it beforehand. Each group's first format decides its kind and
            // language: audio MIME types feed the audio list, and application MIME types feed the
            // subtitle list without repeats.
            if (audioTrackList.size() == 0) {
                subTitleTrackList.clear();
                // The disable label always comes first, so the subtitle menu offers it ahead of
                // the languages.
                subTitleTrackList.add(getString(R.string.disable));
                for (int i = 0; i < trackGroupArray.length; i++) {
                    if ((trackGroupArray.get(i) != null) && (trackGroupArray.get(i).length > 0)) {
                        if (trackGroupArray.get(i).getFormat(0).sampleMimeType != null) {
                            if (Objects.requireNonNull(trackGroupArray.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                                if ((trackGroupArray.get(i).getFormat(0).language != null) && (!Objects.requireNonNull(trackGroupArray.get(i).getFormat(0).language).isEmpty())) {
                                    audioTrackList.add(trackGroupArray.get(i).getFormat(0).language);
                                }
                            }
                            if (Objects.requireNonNull(trackGroupArray.get(i).getFormat(0).sampleMimeType).startsWith("application")) {
                                if (!subTitleTrackList.contains(trackGroupArray.get(i).getFormat(0).language)) {
                                    if ((trackGroupArray.get(i).getFormat(0).language != null) && (!trackGroupArray.get(i).getFormat(0).language.isEmpty())) {
                                        subTitleTrackList.add(trackGroupArray.get(i).getFormat(0).language);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Buffering shows the spinner; READY hides it and restarts polling from a single
            // pending tick.
            if (playbackState == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);

                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 500);
            } else if (playbackState == Player.STATE_ENDED) {
                playerView.setKeepScreenOn(false);
                onNext();
            } else {
                // In the idle state the screen is kept on only when playback is wanted.
                if (playWhenReady) {
                    playerView.setKeepScreenOn(true);
                } else {
                    playerView.setKeepScreenOn(false);
                }
            }
        }

        @Override
        public void onPlayerError(final ExoPlaybackException e) {
            // The connectivity check runs on a worker thread, and only the view changes are posted
            // back. Without a connection a toast appears and the player view is hidden; either way
            // a reconnect is scheduled 5 s later.
            new Thread(() -> {
                if (Utils.getConnectivityStatus(SimpleCatchUpTvActivity.this) != Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(SimpleCatchUpTvActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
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
     * Orders programmes by start time; both start dates must be non-null.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic ob1, ItemTopic ob2) {
            return Long.compare(ob1.m_dateTopicStart.getTime(), ob2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Orders channels numerically by m_sTvNum, so "5" comes before "12", which a text comparison
     * would reverse. Empty numbers sort before all others, and non-empty ones must parse as int
     * because Integer.parseInt throws NumberFormatException otherwise.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem ob1, ChannelItem ob2) {
            if (ob1.m_sTvNum.isEmpty()) {
                return ob2.m_sTvNum.isEmpty() ? 0 : -1;
            }
            if (ob2.m_sTvNum.isEmpty()) {
                return 1;
            }

            return Integer.compare(Integer.parseInt(ob1.m_sTvNum), Integer.parseInt(ob2.m_sTvNum));
        }
    }

    /**
     * Turns touch events into tap and swipe callbacks for callers to override, as setEventListener
     * does for tap, swipe up and swipe down.
     */
    public static class OnSwipeTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        /**
         * The inner listener belongs to this instance, so its callbacks reach the overridden
         * methods of the subclass.
         */
        OnSwipeTouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new SimpleCatchUpTvActivity.OnSwipeTouchListener.GestureListener());
        }

        /**
         * Every touch goes to the gesture detector, and its result decides whether the view
         * consumes the event.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * Classifies a fling by its dominant axis, which must move more than 100 px at more than
         * 100 px/s. For example, dx 30, dy -250 and vy -800 count as a swipe up.
         */
        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
            /**
             * Thresholds are in pixels and pixels per second.
             */
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the view receiving the rest of the gesture;
                // otherwise no fling or tap would be seen.
                return true;
            }

            /**
             * A single tap triggers onTap directly.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                SimpleCatchUpTvActivity.OnSwipeTouchListener.this.onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // Horizontal movement wins only when it is larger than the vertical, so a
                    // diagonal fling goes to its dominant axis.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                SimpleCatchUpTvActivity.OnSwipeTouchListener.this.onSwipeRight();
                            } else {
                                SimpleCatchUpTvActivity.OnSwipeTouchListener.this.onSwipeLeft();
                            }
                            result = true;
                        }
                    } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            SimpleCatchUpTvActivity.OnSwipeTouchListener.this.onSwipeBottom();
                        } else {
                            SimpleCatchUpTvActivity.OnSwipeTouchListener.this.onSwipeTop();
                        }
                        result = true;
                    } else {
                        // A vertically dominant fling that falls short of the thresholds counts as
                        // a tap, while a short horizontal one does nothing.
                        SimpleCatchUpTvActivity.OnSwipeTouchListener.this.onTap();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        }

        /**
         * Default no-op handlers; subclasses override only the gestures they need.
         */
        void onSwipeRight() {
        }

        void onSwipeLeft() {
        }

        public void onTap() {
        }

        public void onSwipeTop() {
        }

        public void onSwipeBottom() {
        }
    }
}
