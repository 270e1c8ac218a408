/*
 * Wraps an IjkMediaPlayer in a FrameLayout holding one full-size SurfaceView. Two fields drive it:
 * currentState follows the player, targetState holds what callers last asked for; start, pause and
 * seekTo reach the player only in a playback state and otherwise just record the request. The
 * prepared listener then replays a pending seek and a pending start, in that order. setVideoPath
 * releases any old player and prepares a new one asynchronously, and because the surface can
 * appear before or after that, surfaceCreated and openVideo both attach the display. The caller's
 * listeners run inside the player's own, after the state fields are updated.
 */
package com.velnotix.systems.ijkmedia;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.velnotix.systems.R;

import java.io.IOException;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Plays a path through IjkMediaPlayer on a surface. Calls made before the player is prepared
 * (start, seekTo) are remembered and carried out once it is.
 */
public class IjkVideoView extends FrameLayout {
    /**
     * These values are only ever tested for equality, so their numeric order carries no meaning.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private String path;
    private IjkMediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * Milliseconds to seek to once prepared; 0 means none, so a seek to 0 requested before
     * preparation is not replayed.
     */
    private int seekWhenPrepared;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Kept so a player created later by openVideo can be attached to this surface.
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // the player plays on without a picture (background play) until stopped
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setVideoPath(String path) {
        this.path = path;
        // A new path drops the previous video's pending seek but keeps targetState, so a start()
        // made before setVideoPath still plays the new video.
        seekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        // false keeps targetState, which the prepared listener reads to decide whether to start.
        release(false);
        mediaPlayer = new IjkMediaPlayer();
        // the view starts the player itself, once prepared, if start() was called
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        mediaPlayer.setOnPreparedListener(mp -> {
            currentState = STATE_PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // The seek runs before start so playback begins at the saved position rather than
            // jumping after it starts.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            // currentState is already PREPARED here, so start() reaches the player instead of only
            // recording the request.
            if (targetState == STATE_PLAYING) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Both states become ERROR, so start, pause and seekTo leave the player alone until a
            // new path is set.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            return true;
        });
        try {
            mediaPlayer.setDataSource(path);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private boolean isInPlaybackState() {
        // True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED: the states where the player
        // is prepared.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        // Recorded even when the player is not ready; the prepared listener starts playback from
        // it.
        targetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            // Cleared so a stale pending seek cannot run after this direct one.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 stands for unknown; getDurationWithString shows it as "--:--".
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // Unlike release(false), this also resets targetState, so nothing starts by itself
            // afterwards.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            // openVideo passes false so a requested start survives the switch to a new player.
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    // ends a player left playing without its surface
    public void stopBackgroundPlay() {
        // Acts only when no surface exists, so a player that is still on screen is left playing.
        if (surfaceHolder == null) {
            release(false);
        }
    }

    public ITrackInfo[] getTrackInfo() {
        return mediaPlayer == null ? null : mediaPlayer.getTrackInfo();
    }

    public void selectTrack(int stream) {
        if (mediaPlayer != null) {
            mediaPlayer.selectTrack(stream);
        }
    }

    public void deselectTrack(int stream) {
        if (mediaPlayer != null) {
            mediaPlayer.deselectTrack(stream);
        }
    }

    public String getPlayerName() {
        return getContext().getString(R.string.ijk_player_name);
    }

    public String getResolution() {
        // Both sizes must be positive, so until the video size is known the not-available text is
        // shown.
        if (isInPlaybackState() && mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
            return String.format(Locale.US, "%d x %d", mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
        return getContext().getString(R.string.not_available);
    }

    // h:mm:ss or mm:ss; "--:--" for a stream without a length (live)
    public String getDurationWithString() {
        // For example 3725000 ms gives 3725 s and "1:02:05", 125000 ms gives "02:05", and -1 gives
        // 0 by integer division and so "--:--".
        long seconds = getDuration() / 1000;
        if (seconds <= 0) {
            return "--:--";
        }
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public String buildTrackType(int trackType) {
        switch (trackType) {
            case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                return getContext().getString(R.string.track_type_video);
            case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                return getContext().getString(R.string.track_type_audio);
            case ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                return getContext().getString(R.string.track_type_timed_text);
            default:
                return getContext().getString(R.string.track_type_unknown);
        }
    }

    public String buildLanguage(String language) {
        // "und" is the ISO 639 code for an undetermined language, used when the track names none.
        return TextUtils.isEmpty(language) ? "und" : language;
    }
}
