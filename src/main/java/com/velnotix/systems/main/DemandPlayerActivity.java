/*
 * Hosts on-demand playback. onCreate reads the caller's extras, then initControl wires the shared
 * control bar, and onStart and onStop build and release the engine through the abstract hooks each
 * subclass implements. One main-thread handler runs two tasks: one refreshes the time text, seek
 * bar and play icon every 500 ms, and the other hides the bar 5 s after the last interaction. The
 * engine reports back through onVideoStarted, onVideoEnded and onVideoError. Previous and next
 * build the new entry's URLs on a worker thread and restart the engine in place, reading the
 * shared lists in AppConstants.
 */
package com.velnotix.systems.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotix.systems.R;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * What the three on-demand players share: the caller's extras, the control bar, previous and next
 * in the list the caller filled, the seen lists, and where an intro leads at its end. Each
 * subclass drives one engine.
 */
public abstract class DemandPlayerActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Describe the current entry. playAt replaces all four when moving to another entry.
     */
    protected String streamUrl, subTitleUrl, videoName;
    protected int videoIndex;
    /**
     * bIsIntroVideo hides previous and next and keeps the video out of the seen lists. With
     * bIsFromSplash also set, both the end and back lead to the home screen.
     */
    protected boolean bIsIntroVideo, bIsFromSplash;
    /**
     * Kept across onStop and onStart so playback resumes; playAt resets it to 0.
     */
    protected long playbackPosition; // ms, where the engine starts
    protected ProgressBar progressBar;

    private View llController, btnPrev, btnReplay, btnForward, btnNext;
    private ImageButton btnPlay;
    private SeekBar seekBar;
    private TextView tvTitle, tvDuration;
    /**
     * True between onStart and onStop. playAt uses it to choose between rebuilding the engine now
     * and leaving that to the next onStart.
     */
    private boolean started;
    /**
     * Both repeating tasks share this handler, so onStop's removeCallbacksAndMessages(null) stops
     * both.
     */
    private final Handler handler = new Handler();
    private final Runnable progressRunnable = this::updateProgress;
    private final Runnable hideRunnable = () -> llController.setVisibility(View.GONE);

    protected abstract int getLayoutId();

    // plays streamUrl (and subTitleUrl where the engine takes one) from playbackPosition
    protected abstract void initializePlayer();

    protected abstract void releasePlayer();

    protected abstract boolean isPlaying();

    protected abstract void setPlaying(boolean play);

    /**
     * Milliseconds, polled every 500 ms by updateProgress.
     */
    protected abstract long getPosition();

    // ms, 0 or less when unknown
    protected abstract long getDuration();

    /**
     * Target in ms. onClick floors a rewind at 0 and caps a forward skip at a known duration.
     */
    protected abstract void seekTo(long position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Extras are read before initControl, because it sets the title from videoName and shows
        // or hides previous and next from videoIndex and bIsIntroVideo.
        streamUrl = getIntent().getStringExtra("streamUrl");
        subTitleUrl = getIntent().getStringExtra("subTitleUrl");
        videoName = getIntent().getStringExtra("videoName");
        videoIndex = getIntent().getIntExtra("videoIndex", 0);
        bIsIntroVideo = getIntent().getBooleanExtra("bIsIntroVideo", false);
        bIsFromSplash = getIntent().getBooleanExtra("bIsFromSplash", false);
        initControl();
    }

    @Override
    protected void initControl() {
        super.initControl();
        progressBar = findViewById(R.id.ID_PROGRESS);
        llController = findViewById(R.id.ID_LL_CONTROLLER);
        tvTitle = findViewById(R.id.ID_IJK_TV_TITLE);
        tvDuration = findViewById(R.id.ID_IJK_TV_DURATION);
        seekBar = findViewById(R.id.ID_IJK_SEEKBAR);
        btnPrev = findViewById(R.id.ID_IJK_BTN_PREV);
        btnReplay = findViewById(R.id.ID_IJK_BTN_REPLAY);
        btnPlay = findViewById(R.id.ID_IJK_BTN_PLAY);
        btnForward = findViewById(R.id.ID_IJK_BTN_FORWARD);
        btnNext = findViewById(R.id.ID_IJK_BTN_NEXT);
        // Every button shares one listener, and onClick tells them apart by identity.
        for (View button : new View[]{btnPrev, btnReplay, btnPlay, btnForward, btnNext}) {
            button.setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(this);
        tvTitle.setText(videoName);
        updateButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        progressBar.setVisibility(View.VISIBLE);
        // The engine is built on every start rather than in onCreate, so returning from the
        // background resumes at playbackPosition.
        initializePlayer();
        handler.post(progressRunnable);
        // Shows the control bar at once and arms its 5 s hide timer.
        onUserInteraction();
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        // Stops the 500 ms poll and any pending hide while the screen is stopped.
        handler.removeCallbacksAndMessages(null);
        // The position is read before releasePlayer, because once ExoPlayerActivity drops its
        // player, getPosition returns 0. A reading of 0 keeps the earlier value.
        if (getPosition() > 0) {
            playbackPosition = getPosition();
        }
        releasePlayer();
    }

    // the control bar shows on every key or touch and hides 5 s after the last
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        llController.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the 5 s countdown rather than stacking hides.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 5000);
    }

    // the engine plays: a movie or an episode joins its seen list
    protected void onVideoStarted() {
        // ExoPlayerActivity calls this at every ready state, so it can run many times per video.
        // The contains checks keep ids from repeating.
        progressBar.setVisibility(View.GONE);
        if (bIsIntroVideo) {
            return;
        }
        // The movie list is checked first, and only an index beyond it is looked up in the episode
        // list. With 3 movies and 10 episodes, index 5 marks episode 5.
        if (videoIndex < AppConstants.DEMAND_ITEM_ARRAY_LIST.size()) {
            String streamId = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(videoIndex).stream_id;
            if (!AppConstants.MOVIE_EVER_SEEN_LIST.contains(streamId)) {
                AppConstants.MOVIE_EVER_SEEN_LIST.add(streamId);
            }
        } else if (videoIndex < AppConstants.EPISODE_ITEM_ARRAY_LIST.size()) {
            String episodeId = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(videoIndex).id;
            if (!AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.contains(episodeId)) {
                AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.add(episodeId);
            }
        }
    }

    // as YoutubeActivity: an intro from the splash goes on to the home screen, anything else closes
    protected void onVideoEnded() {
        // An intro opened from the splash goes on to the home screen; anything else closes the
        // player.
        if (bIsIntroVideo && bIsFromSplash) {
            goHome();
        } else {
            finish();
        }
    }

    protected void onVideoError() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.player_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        if (bIsIntroVideo && bIsFromSplash) {
            goHome();
        } else {
            super.onBackPressed();
        }
    }

    private void goHome() {
        Intent intent;
        // Skin "4", which is also the default when unset, opens the dark home screen; any other
        // skin opens MainActivity.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 4) {
            intent = new Intent(this, MainDarkActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // NEW_TASK with CLEAR_TASK empties the back stack, so neither the player nor the splash
        // stays behind.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == btnPlay) {
            setPlaying(!isPlaying());
        } else if (view == btnReplay) {
            // Rewinds 10 s, floored at 0: from 4 000 ms it seeks to 0.
            seekTo(Math.max(getPosition() - 10000, 0));
        } else if (view == btnForward) {
            // Skips 10 s forward, capped at a known duration: from 95 000 of 100 000 it seeks to
            // 100 000. With no known duration it seeks to position + 10 000.
            seekTo(getDuration() > 0 ? Math.min(getPosition() + 10000, getDuration()) : getPosition() + 10000);
        } else if (view == btnPrev) {
            // updateButtons hides previous at index 0 and next at the last entry.
            playAt(videoIndex - 1);
        } else if (view == btnNext) {
            playAt(videoIndex + 1);
        }
    }

    /**
     * Media keys reuse the button handlers and are consumed; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                onClick(btnPlay);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                onClick(btnReplay);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                onClick(btnForward);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek, because updateProgress's own setProgress calls arrive with
        // fromUser false. For example, progress 25 of max 100 on a 600 000 ms video seeks to 150
        // 000.
        if (fromUser && getDuration() > 0) {
            seekTo(getDuration() * progress / seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateButtons() {
        // The entry count is the longer of the two shared lists, or 0 for an intro, which hides
        // both buttons. With 5 entries, index 0 shows only next and index 4 only previous.
        int count = bIsIntroVideo ? 0 : Math.max(AppConstants.DEMAND_ITEM_ARRAY_LIST.size(), AppConstants.EPISODE_ITEM_ARRAY_LIST.size());
        btnPrev.setVisibility(videoIndex > 0 && videoIndex < count ? View.VISIBLE : View.GONE);
        btnNext.setVisibility(videoIndex + 1 < count ? View.VISIBLE : View.GONE);
    }

    private void updateProgress() {
        long position = getPosition();
        long duration = getDuration();
        // Without a known duration, only the position is shown and the bar stays at 0.
        tvDuration.setText(duration > 0 ? formatTime(position) + " / " + formatTime(duration) : formatTime(position));
        // The multiplication is done in long before the division: 30 000 ms of 120 000 with max
        // 100 gives 25.
        seekBar.setProgress(duration > 0 ? (int) (position * seekBar.getMax() / duration) : 0);
        btnPlay.setImageResource(isPlaying() ? R.drawable.player_pause : R.drawable.player_play);
        // Reposts itself until onStop removes it.
        handler.postDelayed(progressRunnable, 500);
    }

    private static String formatTime(long ms) {
        // Negative positions count as 0. 3 725 000 ms gives "1:02:05", and 65 000 gives "01:05".
        long seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // The movie or episode at index in the caller's list, with its stream and subtitle URLs built
    // as MovieDetailActivity and EpisodeAdapter build them (the redirect probe runs off the UI thread).
    private void playAt(int index) {
        String host = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        String path = Utils.getSharePreferenceValue(this, "username", "") + "/" + Utils.getSharePreferenceValue(this, "password", "") + "/";
        String link, source, extension, subtitleExtension, name;
        // A non-empty movie list means the index points into it; otherwise it points into the
        // episode list. Episodes look for a "spa.srt" subtitle and movies for "srt".
        if (!AppConstants.DEMAND_ITEM_ARRAY_LIST.isEmpty()) {
            DemandItem item = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(index);
            link = host + "movie/" + path + item.stream_id + "." + item.container_extension;
            source = item.direct_source;
            extension = item.container_extension;
            subtitleExtension = "srt";
            name = item.name;
        } else {
            EpisodeItem item = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(index);
            link = host + "series/" + path + item.id + "." + item.container_extension;
            source = item.direct_source;
            extension = item.container_extension;
            subtitleExtension = "spa.srt";
            name = item.title;
        }
        // The network probe runs on a worker thread because Android forbids network access on the
        // main thread. Results are applied back on the UI thread.
        new Thread(() -> {
            String finalLink = source == null ? "" : source;
            // An empty or null direct_source is resolved by requesting the panel link without
            // following redirects and reading its Location header. If that fails, finalLink stays
            // empty.
            if (finalLink.isEmpty()) {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
                    con.setInstanceFollowRedirects(false);
                    finalLink = new URL(con.getHeaderField("Location")).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String subtitle;
            // A three-letter extension (a dot fourth from the end) is swapped for the subtitle
            // one, so ".../123.mkv" becomes ".../123.srt" or ".../123.spa.srt". Otherwise the
            // container extension text is replaced, so "x.m3u8" becomes "x.srt".
            if (finalLink.length() >= 4 && finalLink.charAt(finalLink.length() - 4) == '.') {
                subtitle = finalLink.replace(finalLink.substring(finalLink.length() - 4), "." + subtitleExtension);
            } else {
                subtitle = finalLink.replace(extension, subtitleExtension);
            }
            runOnUiThread(() -> {
                // Nothing is applied if the screen is closing by the time the probe returns.
                if (isFinishing()) {
                    return;
                }
                // The old engine is released before the fields change. A stopped screen only
                // updates the fields, and its next onStart plays the new entry.
                if (started) {
                    releasePlayer();
                }
                videoIndex = index;
                // The engine gets the panel link; the resolved link only shapes the subtitle URL.
                streamUrl = link;
                subTitleUrl = subtitle;
                videoName = name;
                // A new entry always starts from the beginning.
                playbackPosition = 0;
                tvTitle.setText(videoName);
                updateButtons();
                if (started) {
                    progressBar.setVisibility(View.VISIBLE);
                    initializePlayer();
                }
            });
        }).start();
    }
}
