// Stand-in for ijkplayer's IjkMediaPlayer: a renderer that decodes nothing. prepareAsync() opens the
// data source's URL (StubMedia); then onPrepared (playing already unless the player option
// "start-on-prepared" is 0), or onError (then onCompletion if the error is not handled), and
// onCompletion at the length. Tracks: one video track, then the audio and timed-text tracks the
// server names; as nothing is decoded, selecting one changes nothing. Callbacks come on the main
// thread. The picture size is unknown (0).
package tv.danmaku.ijk.media.player;

import android.view.SurfaceHolder;

import com.velnotix.stubs.libs.StubMedia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Map<String, String> options = new HashMap<>();
    private String dataSource;
    private StubMedia media;
    private boolean startWhenPrepared;
    private IjkTrackInfo[] tracks = new IjkTrackInfo[0];

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    // Nothing native to load.
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    /**
     * The category is ignored, so every option goes into one map keyed by name. The same name set
     * in two categories keeps only the last value, while ijkplayer keeps each category apart.
     */
    public void setOption(int category, String name, String value) {
        options.put(name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(name, String.valueOf(value));
    }

    // Nothing is drawn.
    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    @Override
    public void prepareAsync() {
        closeMedia();
        media = new StubMedia(dataSource, new StubMedia.Listener() {
            @Override
            public void onOpened(StubMedia opened) {
                List<IjkTrackInfo> list = new ArrayList<>();
                list.add(new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"));
                for (String language : opened.audioLanguages) {
                    list.add(new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, language));
                }
                for (String language : opened.textLanguages) {
                    list.add(new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, language));
                }
                tracks = list.toArray(new IjkTrackInfo[0]);
                if (startWhenPrepared || !"0".equals(options.get("start-on-prepared"))) {
                    opened.play();
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }

            @Override
            public void onError(IOException error) {
                closeMedia();
                // Every failure, whether an HTTP error status or a bad URL, is reported as
                // MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO, not with the codes the native
                // player reports.
                if (onErrorListener == null || !onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO)) {
                    onEnded(null);
                }
            }

            @Override
            public void onEnded(StubMedia ended) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
        media.open();
    }

    @Override
    public void start() {
        startWhenPrepared = true;
        if (media != null) {
            media.play();
        }
    }

    @Override
    public void pause() {
        startWhenPrepared = false;
        if (media != null) {
            media.pause();
        }
    }

    @Override
    public void stop() {
        startWhenPrepared = false;
        closeMedia();
    }

    @Override
    public void release() {
        reset();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    @Override
    public void reset() {
        stop();
        dataSource = null;
        tracks = new IjkTrackInfo[0];
    }

    private void closeMedia() {
        if (media != null) {
            media.close();
            media = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return media != null && media.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return media != null ? media.getPosition() : 0;
    }

    // In ms; 0 for live.
    @Override
    public long getDuration() {
        return media != null ? Math.max(media.durationMs, 0) : 0;
    }

    @Override
    public void seekTo(long msec) {
        if (media != null) {
            media.seekTo(msec);
        }
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        return tracks.clone();
    }

    public void selectTrack(int track) {
    }

    public void deselectTrack(int track) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
