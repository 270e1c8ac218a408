// Stand-in for ExoPlayer 2.9's SimpleExoPlayer: a renderer that decodes nothing. prepare() opens the
// source's URL (StubMedia) and reports to the listeners: buffering, then the tracks (with those of
// side-loaded sources merged in) and ready (or an error and idle), and ended when the position
// reaches the length. Callbacks come on the main thread.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.velnotix.stubs.libs.StubMedia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final DefaultTrackSelector trackSelector;
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private StubMedia media;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long position; // while no media is open
    private TrackGroupArray trackGroups = new TrackGroupArray();
    private TrackSelectionArray trackSelections = new TrackSelectionArray();

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        trackSelector.init(this::selectTracks);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            updateClock();
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getCurrentPosition() {
        return media != null ? media.getPosition() : position;
    }

    public long getDuration() {
        return media != null && media.durationMs >= 0 ? media.durationMs : C.TIME_UNSET;
    }

    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    /**
     * The window index is ignored, unlike ExoPlayer, which seeks within the given window.
     */
    public void seekTo(int windowIndex, long positionMs) {
        if (media == null) {
            position = positionMs;
            return;
        }
        media.seekTo(positionMs);
        // Goes from ENDED straight to READY, whereas ExoPlayer passes through BUFFERING after a
        // seek.
        if (state == STATE_ENDED && media.getPosition() < media.durationMs) {
            setState(STATE_READY);
        }
    }

    /**
     * Accepts only BaseMediaSource subclasses and ignores resetState, unlike ExoPlayer, which
     * takes any MediaSource and clears its timeline and manifest when resetState is true.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        long start = resetPosition ? 0 : getCurrentPosition();
        if (media != null) {
            media.close();
        }
        media = new StubMedia(((BaseMediaSource) mediaSource).uri.toString(), new StubMedia.Listener() {
            @Override
            public void onOpened(StubMedia opened) {
                List<TrackGroup> groups = new ArrayList<>();
                groups.add(new TrackGroup(new Format(opened.contentType, "video/x-unknown", null)));
                for (String language : opened.audioLanguages) {
                    groups.add(new TrackGroup(new Format(opened.contentType, "audio/x-unknown", language)));
                }
                for (String language : opened.textLanguages) {
                    groups.add(new TrackGroup(new Format(opened.contentType, "application/x-subrip", language)));
                }
                if (mediaSource instanceof MergingMediaSource) {
                    for (MediaSource source : ((MergingMediaSource) mediaSource).mediaSources) {
                        if (source instanceof SingleSampleMediaSource) {
                            groups.add(new TrackGroup(((SingleSampleMediaSource) source).format));
                        }
                    }
                }
                trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
                selectTracks();
                if (media == opened) { // a listener may have stopped the player
                    setState(STATE_READY);
                }
            }

            @Override
            public void onError(IOException error) {
                position = media.getPosition();
                media.close();
                media = null;
                for (Player.EventListener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerError(new ExoPlaybackException(error));
                }
                setState(STATE_IDLE);
            }

            @Override
            public void onEnded(StubMedia ended) {
                setState(STATE_ENDED);
            }
        });
        media.seekTo(start);
        setState(STATE_BUFFERING);
        media.open();
    }

    public void stop() {
        if (media != null) {
            position = media.getPosition();
            media.close();
            media = null;
        }
        setState(STATE_IDLE);
    }

    public void release() {
        if (media != null) {
            media.close();
            media = null;
        }
        listeners.clear();
        trackSelector.init(null);
    }

    /**
     * Gives the selected video track's format as soon as tracks are chosen, whereas ExoPlayer
     * gives the format the video renderer has actually received.
     */
    public Format getVideoFormat() {
        TrackSelection video = trackSelections.length > 0 ? trackSelections.get(0) : null;
        return video != null ? video.getSelectedFormat() : null;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    // Called when opened and when the track selector's parameters change.
    private void selectTracks() {
        if (media == null || !media.opened) {
            return;
        }
        trackSelections = trackSelector.selectTracks(trackGroups);
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            updateClock();
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    private void updateClock() {
        if (media != null) {
            if (state == STATE_READY && playWhenReady) {
                media.play();
            } else {
                media.pause();
            }
        }
    }
}
