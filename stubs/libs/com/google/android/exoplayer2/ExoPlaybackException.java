// Stand-in for ExoPlayer 2.9's ExoPlaybackException: wraps the error that opening the media gave.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
