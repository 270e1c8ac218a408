// Stand-in for ExoPlayer 2.9's Timeline (only Window, which the app creates).
package com.google.android.exoplayer2;

public abstract class Timeline {
    public static final class Window {
    }
}
