// Stand-in for LibVLC 3.x's MediaPlayer: a renderer that decodes nothing. play() opens the media's
// URL (StubMedia) and sends the events on the main thread: Opening; then EncounteredError, or
// Buffering, Playing, the new video layout and TimeChanged/PositionChanged every 500 ms while
// playing, Paused, and EndReached at the length. Audio and subtitle track lists start with
// "Disable" (-1); a subtitle slave (addSlave) is listed after the media's own subtitle tracks.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.velnotix.stubs.libs.StubMedia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes and draws nothing, unlike LibVLC's MediaPlayer: the video view, aspect ratio, scale and
 * window size are ignored, and the new video layout always reports a 0 × 0 picture with a 1:1
 * sample aspect.
 */
public class MediaPlayer {
    /**
     * Each event carries only its type here, while LibVLC's events also carry values such as the
     * new time, position or buffering percentage.
     */
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final Runnable tick = this::tick;
    private final Runnable opening = () -> event(Event.Opening);
    private EventListener listener;
    private Media media;
    private StubMedia stub;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private int subtitleSlaves;
    private boolean selectSlave;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        subtitleSlaves = 0;
        selectSlave = false;
    }

    // Only subtitle slaves are taken; they become text tracks once the media is open.
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (type != Media.Slave.Type.Subtitle || media == null) {
            return false;
        }
        subtitleSlaves++;
        selectSlave |= select;
        return true;
    }

    public Media getMedia() {
        return media;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public void play() {
        if (stub != null && stub.opened && !stub.isPlaying()) { // resume
            stub.play();
            event(Event.Playing);
            tick();
        }
        if (media == null || stub != null) {
            return;
        }
        handler.post(opening);
        stub = new StubMedia(media.uri.toString(), new StubMedia.Listener() {
            @Override
            public void onOpened(StubMedia opened) {
                media.tracks.clear();
                media.tracks.add(new Media.VideoTrack(0));
                for (String language : opened.audioLanguages) {
                    media.tracks.add(new Media.AudioTrack(media.tracks.size(), language));
                }
                for (String language : opened.textLanguages) {
                    media.tracks.add(new Media.Track(Media.Track.Type.Text, media.tracks.size(), language));
                }
                for (int i = 0; i < subtitleSlaves; i++) {
                    media.tracks.add(new Media.Track(Media.Track.Type.Text, media.tracks.size(), null));
                }
                audioTrack = opened.audioLanguages.isEmpty() ? -1 : 1;
                spuTrack = selectSlave && subtitleSlaves > 0 ? media.tracks.size() - 1 : -1;
                event(Event.Buffering);
                if (stub != opened) { // the listener stopped the player
                    return;
                }
                opened.play();
                event(Event.Playing);
                vout.newLayout();
                tick();
            }

            @Override
            public void onError(IOException error) {
                stub = null;
                event(Event.EncounteredError);
            }

            @Override
            public void onEnded(StubMedia ended) {
                handler.removeCallbacks(tick);
                event(Event.EndReached);
            }
        });
        stub.open();
    }

    public void pause() {
        if (isPlaying()) {
            stub.pause();
            handler.removeCallbacks(tick);
            event(Event.Paused);
        }
    }

    // In ms; -1 when nothing is open.
    public long getTime() {
        return stub == null || !stub.opened ? -1 : stub.getPosition();
    }

    public long setTime(long time) {
        if (stub != null) {
            stub.seekTo(time);
        }
        return time;
    }

    /**
     * Sends no event, while LibVLC's stop is followed by a Stopped event.
     */
    public void stop() {
        handler.removeCallbacks(opening);
        handler.removeCallbacks(tick);
        if (stub != null) {
            stub.close();
            stub = null;
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return stub != null && stub.isPlaying();
    }

    // In ms; 0 for live, -1 when nothing is open.
    public long getLength() {
        return stub == null || !stub.opened ? -1 : Math.max(stub.durationMs, 0);
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return stub != null && stub.opened ? (Media.VideoTrack) media.getTrack(0) : null;
    }

    public int getAudioTracksCount() {
        return getAudioTracks().length;
    }

    public TrackDescription[] getAudioTracks() {
        return descriptions(Media.Track.Type.Audio);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!hasTrack(Media.Track.Type.Audio, id)) {
            return false;
        }
        audioTrack = id;
        return true;
    }

    public int getSpuTracksCount() {
        return getSpuTracks().length;
    }

    public TrackDescription[] getSpuTracks() {
        return descriptions(Media.Track.Type.Text);
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        if (!hasTrack(Media.Track.Type.Text, id)) {
            return false;
        }
        spuTrack = id;
        return true;
    }

    private TrackDescription[] descriptions(int type) {
        List<TrackDescription> list = new ArrayList<>();
        if (stub != null && stub.opened) {
            for (Media.Track track : media.tracks) {
                if (track.type == type) {
                    list.add(new TrackDescription(track.id, track.language));
                }
            }
        }
        if (!list.isEmpty()) {
            list.add(0, new TrackDescription(-1, "Disable"));
        }
        return list.toArray(new TrackDescription[0]);
    }

    private boolean hasTrack(int type, int id) {
        for (TrackDescription description : descriptions(type)) {
            if (description.id == id) {
                return true;
            }
        }
        return false;
    }

    private void tick() {
        if (stub != null && stub.isPlaying()) {
            event(Event.TimeChanged);
            event(Event.PositionChanged);
            handler.postDelayed(tick, 500);
        }
    }

    private void event(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            handler.post(() -> {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onSurfacesCreated(this);
                }
            });
        }

        @Override
        public void detachViews() {
            if (layoutListener != null) {
                layoutListener = null;
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onSurfacesDestroyed(this);
                }
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        void newLayout() {
            if (layoutListener != null) {
                Media.VideoTrack video = getCurrentVideoTrack();
                layoutListener.onNewVideoLayout(this, video.width, video.height, video.width, video.height, video.sarNum, video.sarDen);
            }
        }
    }
}
