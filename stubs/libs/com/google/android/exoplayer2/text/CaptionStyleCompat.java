// Stand-in for ExoPlayer 2.9's CaptionStyleCompat (the stand-in SubtitleView shows no cues to style).
package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
    }
}
