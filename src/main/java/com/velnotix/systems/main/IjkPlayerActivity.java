/*
 * Implements the DemandPlayerActivity hooks over the layout's IjkVideoView, which lives as long as
 * the screen. initializePlayer plays streamUrl and ignores subTitleUrl.
 */
package com.velnotix.systems.main;

import com.velnotix.systems.R;
import com.velnotix.systems.ijkmedia.IjkVideoView;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a movie, an episode or an intro with ijkplayer, which takes no side-loaded subtitle.
 */
public class IjkPlayerActivity extends DemandPlayerActivity {
    private IjkVideoView mVideoView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player_ijk;
    }

    @Override
    protected void initControl() {
        super.initControl();
        mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
    }

    @Override
    protected void initializePlayer() {
        mVideoView.setOnPreparedListener(mp -> onVideoStarted());
        mVideoView.setOnCompletionListener(mp -> onVideoEnded());
        // Returning true marks the error as handled once the base class has shown its toast.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            onVideoError();
            return true;
        });
        // The native libraries are loaded before the path is set.
        IjkMediaPlayer.loadLibrariesOnce(null);
        mVideoView.setVideoPath(streamUrl);
        // A saved position is sought before start. Positions are cast to int milliseconds.
        if (playbackPosition > 0) {
            mVideoView.seekTo((int) playbackPosition);
        }
        mVideoView.start();
    }

    @Override
    protected void releasePlayer() {
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
    }

    @Override
    protected boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    protected void setPlaying(boolean play) {
        if (play) {
            mVideoView.start();
        } else {
            mVideoView.pause();
        }
    }

    @Override
    protected long getPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    protected long getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    protected void seekTo(long position) {
        mVideoView.seekTo((int) position);
    }
}
