// Stand-in for ExoPlayer 2.9's SingleSampleMediaSource: one side-loaded sample (a subtitle file) of
// a known format. The stand-in player reports it as a track when merged with the media; it loads
// nothing from the URI, as nothing is decoded.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SingleSampleMediaSource extends BaseMediaSource {
    public final Format format; // stand-in hook: read by the player

    private SingleSampleMediaSource(Uri uri, Format format) {
        super(uri);
        this.format = format;
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        /**
         * durationUs is ignored here.
         */
        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, format);
        }
    }
}
