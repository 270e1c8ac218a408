// Stand-in for LibVLC 3.x's Media: a URI and, once the MediaPlayer stand-in has opened it, its
// tracks (one video track, then the audio and text tracks the server names). Nothing is decoded,
// so codec, level, bit rate and picture size are unknown (null, 0).
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<Track> tracks = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * The option is dropped here; LibVLC would apply it when this media is played.
     */
    public void addOption(String option) {
    }

    // The player keeps its own reference, as with libVLC's reference counting.
    public void release() {
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public Track getTrack(int index) {
        return tracks.get(index);
    }

    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }
    }

    public static class Track {
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final int id;
        public final String codec = null;
        public final String language;
        public final int level = 0;
        public final int bitrate = 0;

        Track(int type, int id, String language) {
            this.type = type;
            this.id = id;
            this.language = language;
        }
    }

    public static class AudioTrack extends Track {
        AudioTrack(int id, String language) {
            super(Type.Audio, id, language);
        }
    }

    public static class VideoTrack extends Track {
        public static final class Orientation {
            public static final int TopLeft = 0;
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public final int width = 0;
        public final int height = 0;
        public final int sarNum = 1;
        public final int sarDen = 1;
        public final int frameRateNum = 0;
        public final int orientation = Orientation.TopLeft;

        VideoTrack(int id) {
            super(Type.Video, id, null);
        }
    }
}
