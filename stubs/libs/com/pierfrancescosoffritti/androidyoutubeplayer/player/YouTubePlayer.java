// Stand-in for android-youtube-player 8's YouTubePlayer: plays nothing and needs no network.
// Every video stands in as one of VIDEO_SECONDS seconds: loadVideo reports the video id and PLAYING,
// then ENDED once the rest of it from the start second has run on the main looper's clock; pause
// stops that clock and reports PAUSED. Callbacks come on the main thread.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {
    static final int VIDEO_SECONDS = 60;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private final Runnable end = () -> report(PlayerConstants.PlayerState.ENDED);

    YouTubePlayer() {
    }

    public boolean addListener(YouTubePlayerListener listener) {
        return listeners.add(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        handler.removeCallbacks(end);
        handler.post(() -> {
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onVideoId(videoId);
            }
            report(PlayerConstants.PlayerState.PLAYING);
        });
        handler.postDelayed(end, (long) (Math.max(0, VIDEO_SECONDS - startSeconds) * 1000));
    }

    public void pause() {
        handler.removeCallbacks(end);
        handler.post(() -> report(PlayerConstants.PlayerState.PAUSED));
    }

    private void report(PlayerConstants.PlayerState state) {
        for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onStateChange(state);
        }
    }

    void ready() {
        for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onReady();
        }
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }
}
