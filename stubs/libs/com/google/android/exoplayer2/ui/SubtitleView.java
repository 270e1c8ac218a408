// Stand-in for ExoPlayer 2.9's SubtitleView: the stand-in player decodes no cues, so there is no
// text to style or show.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

public class SubtitleView extends View {
    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(CaptionStyleCompat style) {
    }

    public void setFixedTextSize(int unit, float size) {
    }
}
