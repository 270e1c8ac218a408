// Stand-in for ExoPlayer 2.9's BaseMediaSource. The stand-in player opens the media at uri itself.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public abstract class BaseMediaSource implements MediaSource {
    public final Uri uri;

    protected BaseMediaSource(Uri uri) {
        this.uri = uri;
    }
}
