/*
 * Plays a single YouTube video with the player's time, seek bar, duration, YouTube and fullscreen
 * controls hidden, keeping the screen awake. The video comes from the "streamUrl" extra, or a
 * fixed default id when that extra is absent, and may carry a start offset after "&". When the
 * video ends or back is pressed, an intro video started from the splash opens the main screen in a
 * new task, with the dark variant used for skin index 4. Otherwise the activity just finishes.
 * Clicks routed to this activity pause the player.
 */
package com.velnotix.systems.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.velnotix.systems.R;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.utils.Utils;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class YoutubeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set only in onReady. Until the player is ready, this field is null.
     */
    YouTubePlayer youTubePlayer;

    String streamUrl;
    /**
     * Boxed, but onCreate always assigns it before any callback reads it, so unboxing in the
     * checks sees false rather than null.
     */
    Boolean bIsIntroVideo;
    boolean bIsFromSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);

        // Used only when the launching intent supplies no "streamUrl" extra.
        streamUrl = "aWDg3gjUH2U";

        if (getIntent().hasExtra("streamUrl"))
            streamUrl = getIntent().getStringExtra("streamUrl");
        if (getIntent().hasExtra("bIsIntroVideo"))
            bIsIntroVideo = getIntent().getBooleanExtra("bIsIntroVideo", false);
        else
            bIsIntroVideo = false;
        // Defaults to false unless the launcher passes the extra.
        bIsFromSplash = false;
        if (getIntent().hasExtra("bIsFromSplash"))
            bIsFromSplash = getIntent().getBooleanExtra("bIsFromSplash", false);

        // Registering the view as an observer lets it follow this activity's lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);

        youTubePlayerView.getPlayerUIController().showCurrentTime(false);
        youTubePlayerView.getPlayerUIController().showSeekBar(false);
        youTubePlayerView.getPlayerUIController().showDuration(false);
        youTubePlayerView.getPlayerUIController().showYouTubeButton(false);
        youTubePlayerView.getPlayerUIController().showFullscreenButton(false);

        youTubePlayerView.initialize((player -> player.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady() {
                youTubePlayer = player;

                // "id&t=<seconds>s" starts the video at the given offset
                if (streamUrl.contains("&")) {
                    // For "id&t=90s" this loads "id" at 90 seconds; a second part that is not a plain
                    // number of seconds loads "id" from the start.
                    String[] urlParts = streamUrl.split("&");
                    // Stays 0 when the offset cannot be parsed, so playback then starts from the
                    // beginning.
                    int startSeconds = 0;
                    try {
                        startSeconds = Integer.parseInt(urlParts[1].replace("t=", "")
                                .replace("s", ""));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    youTubePlayer.loadVideo(urlParts[0], startSeconds);
                } else {
                    youTubePlayer.loadVideo(streamUrl, 0);
                }
            }

            @Override
            public void onStateChange(PlayerConstants.PlayerState state) {
                super.onStateChange(state);

                // All player states other than ENDED are left to the default handling.
                if (state == PlayerConstants.PlayerState.ENDED) {
                    if (bIsIntroVideo) {
                        if (bIsFromSplash) {
                            // Skin index 4, also the default when nothing is stored, routes to
                            // MainDarkActivity. Any other value routes to MainActivity.
                            if (Integer.parseInt(Utils.getSharePreferenceValue(YoutubeActivity.this, "current_skin_index", "4")) == 4) {
                                Intent intent = new Intent(YoutubeActivity.this, MainDarkActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(YoutubeActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
            }
        })), true);
    }

    /**
     * Uses the same routing as the end of the video, so skipping an intro with back lands on the
     * same screen as watching it through.
     */
    @Override
    public void onBackPressed() {
        if (bIsIntroVideo) {
            if (bIsFromSplash) {
                if (Integer.parseInt(Utils.getSharePreferenceValue(YoutubeActivity.this, "current_skin_index", "4")) == 4) {
                    Intent intent = new Intent(YoutubeActivity.this, MainDarkActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(YoutubeActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Pausing reads the youTubePlayer field, which is assigned once the player reports ready.
        youTubePlayer.pause();
    }
}
