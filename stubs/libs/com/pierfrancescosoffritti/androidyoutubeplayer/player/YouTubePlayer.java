// Stand-in for android-youtube-player 8's YouTubePlayer: plays nothing and needs no network.
// loadVideo reports the video id and PLAYING, pause reports PAUSED; callbacks come on the main thread.
// Without the video's length it never reports ENDED.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();

    YouTubePlayer() {
    }

    public boolean addListener(YouTubePlayerListener listener) {
        return listeners.add(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        handler.post(() -> {
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onVideoId(videoId);
                listener.onStateChange(PlayerConstants.PlayerState.PLAYING);
            }
        });
    }

    public void pause() {
        handler.post(() -> {
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onStateChange(PlayerConstants.PlayerState.PAUSED);
            }
        });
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
