// Stand-in for ExoPlayer 2.9's DataSource: the stand-in player opens media itself (StubMedia).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
