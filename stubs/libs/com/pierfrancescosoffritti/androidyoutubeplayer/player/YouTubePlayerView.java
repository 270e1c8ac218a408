// Stand-in for android-youtube-player 8's YouTubePlayerView: an empty frame (no web view, no
// network). initialize hands a YouTubePlayer to the init listener, then reports it ready. As a
// lifecycle observer it pauses on stop and releases the player on destroy.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final PlayerUIController playerUIController = new PlayerUIController();
    private YouTubePlayer youTubePlayer;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerUIController getPlayerUIController() {
        return playerUIController;
    }

    /**
     * handleNetworkEvents is ignored here; the library registers a network receiver when it is
     * true.
     */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        YouTubePlayer player = new YouTubePlayer();
        youTubePlayer = player;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (youTubePlayer == player) {
                initListener.onInitSuccess(player);
                player.ready();
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        if (youTubePlayer != null) {
            youTubePlayer.release();
            youTubePlayer = null;
        }
    }
}
