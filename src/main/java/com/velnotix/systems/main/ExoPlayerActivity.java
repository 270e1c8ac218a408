/*
 * Implements the DemandPlayerActivity hooks with a SimpleExoPlayer. initializePlayer builds a new
 * player each time, and releasePlayer releases it and nulls the field, so the getters return 0 and
 * the controls do nothing while no player exists. Player state changes feed the base class's
 * spinner, seen lists and end handling. The stream is treated as HLS or progressive by its URL
 * suffix, and is merged with a SubRip text source when a subtitle URL is set.
 */
package com.velnotix.systems.main;

import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.velnotix.systems.R;
import com.velnotix.systems.utils.Utils;

/**
 * Plays a movie, an episode or an intro with ExoPlayer; the subtitle is side-loaded as a text track.
 */
public class ExoPlayerActivity extends DemandPlayerActivity {
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private DataSource.Factory mediaDataSourceFactory;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player_exo;
    }

    @Override
    protected void initControl() {
        super.initControl();
        playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        // The base class's own control bar is used instead of the built-in one.
        playerView.setUseController(false);
        // One data source factory serves the video and subtitle sources of every player built
        // later.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) new DefaultBandwidthMeter());
    }

    @Override
    protected void initializePlayer() {
        // Keeps between 60 and 90 s of media buffered. Playback starts after 2.5 s are buffered,
        // or 5 s after a rebuffer.
        LoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(60000, 90000, 2500, 5000).createDefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector(), loadControl);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Buffering shows the spinner again, and ready hides it through onVideoStarted.
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    onVideoStarted();
                } else if (playbackState == Player.STATE_ENDED) {
                    onVideoEnded();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                onVideoError();
            }
        });
        playerView.setPlayer(player);

        MediaSource mediaSource;
        // A ".m3u8" suffix selects HLS; anything else goes to the progressive extractors.
        if (streamUrl.endsWith(".m3u8")) {
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
        } else {
            mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
        }
        if (subTitleUrl != null && !subTitleUrl.isEmpty()) {
            // SELECTION_FLAG_DEFAULT lets the track selector pick the side-loaded text track
            // without user action.
            Format format = Format.createTextSampleFormat(null, "application/x-subrip", C.SELECTION_FLAG_DEFAULT, null);
            MediaSource subtitleSource = new SingleSampleMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(subTitleUrl)), format, C.TIME_UNSET);
            mediaSource = new MergingMediaSource(mediaSource, subtitleSource);
        }
        // The seek is set before prepare, and prepare is told not to reset the position, so the
        // saved playbackPosition holds.
        player.seekTo(playbackPosition);
        player.setPlayWhenReady(true);
        player.prepare(mediaSource, false, false);
    }

    @Override
    protected void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field is what makes the getters below fall back to 0.
            player = null;
        }
    }

    @Override
    protected boolean isPlaying() {
        // Reports the play intent, so a buffering player still counts as playing and the button
        // shows pause.
        return player != null && player.getPlayWhenReady();
    }

    @Override
    protected void setPlaying(boolean play) {
        if (player != null) {
            player.setPlayWhenReady(play);
        }
    }

    @Override
    protected long getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    protected long getDuration() {
        // ExoPlayer reports C.TIME_UNSET, a negative value, while the duration is unknown; the
        // base class treats 0 or less as unknown.
        return player != null ? player.getDuration() : 0;
    }

    @Override
    protected void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }
}
