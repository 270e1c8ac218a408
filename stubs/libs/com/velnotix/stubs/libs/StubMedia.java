// Stand-in helper, not a library class: one piece of media opened by the player stand-ins
// (ExoPlayer 2.9, LibVLC, ijkplayer). It GETs the URL off the main thread and reads the tracks and
// the length from the reply's headers: X-Audio-Tracks and X-Text-Tracks (comma-separated
// languages), X-Content-Duration (seconds; absent for live). Nothing is decoded. The position then
// advances in real time while playing; the end is timed with a Handler on the main looper, and every
// callback comes on the main thread.
package com.velnotix.stubs.libs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StubMedia {
    public interface Listener {
        void onOpened(StubMedia media);

        void onError(IOException error);

        void onEnded(StubMedia media);
    }

    public final String url;
    public final List<String> audioLanguages = new ArrayList<>();
    public final List<String> textLanguages = new ArrayList<>();
    public long durationMs = -1; // -1: unknown (live)
    public String contentType;
    public boolean opened;

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::onEnd;
    private boolean closed, playing;
    private long position, since;

    public StubMedia(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void open() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    contentType = connection.getContentType();
                    split(connection.getHeaderField("X-Audio-Tracks"), audioLanguages);
                    split(connection.getHeaderField("X-Text-Tracks"), textLanguages);
                    String duration = connection.getHeaderField("X-Content-Duration");
                    if (duration != null) {
                        durationMs = (long) (Double.parseDouble(duration.trim()) * 1000);
                    }
                } finally {
                    connection.disconnect();
                }
                handler.post(() -> {
                    if (!closed) {
                        opened = true;
                        listener.onOpened(this);
                    }
                });
            } catch (Exception e) {
                IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                handler.post(() -> {
                    if (!closed) {
                        listener.onError(error);
                    }
                });
            }
        }, "media-probe").start();
    }

    private static void split(String header, List<String> into) {
        if (header == null) {
            return;
        }
        for (String language : header.split(",")) {
            if (!language.trim().isEmpty()) {
                into.add(language.trim());
            }
        }
    }

    public long getPosition() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - since;
        return durationMs >= 0 ? Math.min(now, durationMs) : now;
    }

    public boolean isPlaying() {
        return playing;
    }

    // Plays once opened; does nothing before.
    public void play() {
        if (playing || closed || !opened) {
            return;
        }
        playing = true;
        since = SystemClock.uptimeMillis();
        if (durationMs >= 0) {
            handler.postDelayed(end, Math.max(0, durationMs - position));
        }
    }

    public void pause() {
        position = getPosition();
        playing = false;
        handler.removeCallbacks(end);
    }

    public void seekTo(long positionMs) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, durationMs >= 0 ? Math.min(positionMs, durationMs) : positionMs);
        if (wasPlaying) {
            play();
        }
    }

    // No callback comes after this.
    public void close() {
        pause();
        closed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void onEnd() {
        position = durationMs;
        playing = false;
        listener.onEnded(this);
    }
}
