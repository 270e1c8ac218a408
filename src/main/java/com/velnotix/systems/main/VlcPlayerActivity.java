/*
 * Builds a LibVLC instance and media player in initializePlayer, draws the video on the layout's
 * SurfaceView and reports player events to the base class through onVideoStarted, onVideoEnded and
 * onVideoError. mMediaPlayer is the shared state. Each control method (play/pause, position,
 * duration, seek) checks it for null, so calls made before initializePlayer or after releasePlayer
 * do nothing and return false or 0. The surface size is sent to VLC whenever the view is laid out,
 * whenever VLC reports a new video layout, and once before playback starts.
 */
package com.velnotix.systems.main;

import android.net.Uri;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.Utils;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/**
 * Plays a movie, an episode or an intro with LibVLC on a SurfaceView; the subtitle is added as a slave.
 */
public class VlcPlayerActivity extends DemandPlayerActivity implements IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    private SurfaceView mVideoSurface;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player_vlc;
    }

    @Override
    protected void initControl() {
        super.initControl();
        mVideoSurface = findViewById(R.id.video_surface);
        // Any resize of the surface, including its first layout, is passed on to VLC. This can
        // fire before the player exists, which the null check in updateWindowSize allows.
        mVideoSurface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateWindowSize());
    }

    @Override
    protected void initializePlayer() {
        ArrayList<String> args = new ArrayList<>();
        // The saved subtitle size is in sp and is turned into pixels for this display: 16 sp with
        // a font density of 2.0 gives 32. Integer.parseInt throws if the stored value is not a
        // whole number.
        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12))), getResources().getDisplayMetrics());
        args.add("--vout=android-display");
        args.add("--http-reconnect");
        args.add(String.format("--freetype-fontsize=%d", fontSize));
        // The options are fixed when LibVLC is created, so a new font size takes effect only the
        // next time initializePlayer runs.
        mLibVLC = new LibVLC(this, args);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.setVideoView(mVideoSurface);
        // The surface is attached before play, and this activity receives the onNewVideoLayout
        // callbacks.
        vlcVout.attachViews(this);
        mMediaPlayer.setEventListener(this);

        Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
        mMediaPlayer.setMedia(media);
        // The local Media is released right after it is handed to setMedia and is not used again
        // here.
        media.release();
        // A subtitle is added only when its URL is non-empty, and the final true asks VLC to
        // select that track.
        if (subTitleUrl != null && !subTitleUrl.isEmpty()) {
            mMediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.parse(Utils.makeAvaiableUrl(subTitleUrl)), true);
        }
        // Sends the current size in case the surface was laid out before the player existed.
        updateWindowSize();
        mMediaPlayer.play();
    }

    @Override
    protected void releasePlayer() {
        // The null check turns a second release into a no-op. mLibVLC is released after the player
        // that was built on it, and mMediaPlayer is set to null last, which marks the player as
        // gone for every other method.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mLibVLC.release();
            mMediaPlayer = null;
        }
    }

    private void updateWindowSize() {
        // Skips the call until the surface has a non-zero width and height, that is, before its
        // first layout.
        if (mMediaPlayer != null && mVideoSurface.getWidth() * mVideoSurface.getHeight() != 0) {
            mMediaPlayer.getVLCVout().setWindowSize(mVideoSurface.getWidth(), mVideoSurface.getHeight());
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        updateWindowSize();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                // Event types not listed in this switch are ignored.
                progressBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.Event.Playing:
                // the saved position is set once the media plays
                if (playbackPosition > 0) {
                    // Clearing playbackPosition after the seek stops later Playing events, such as
                    // resuming after a pause, from jumping back to it.
                    mMediaPlayer.setTime(playbackPosition);
                    playbackPosition = 0;
                }
                onVideoStarted();
                break;
            case MediaPlayer.Event.EndReached:
                onVideoEnded();
                break;
            case MediaPlayer.Event.EncounteredError:
                onVideoError();
                break;
        }
    }

    @Override
    protected boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    protected void setPlaying(boolean play) {
        if (mMediaPlayer == null) {
            return;
        }
        if (play) {
            mMediaPlayer.play();
        } else {
            mMediaPlayer.pause();
        }
    }

    @Override
    protected long getPosition() {
        // Negative times are clamped, so callers always get a value of 0 or more.
        return mMediaPlayer != null ? Math.max(mMediaPlayer.getTime(), 0) : 0;
    }

    @Override
    protected long getDuration() {
        // Returns the length VLC reports, in milliseconds, without clamping.
        return mMediaPlayer != null ? mMediaPlayer.getLength() : 0;
    }

    @Override
    protected void seekTo(long position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTime(position);
        }
    }
}
