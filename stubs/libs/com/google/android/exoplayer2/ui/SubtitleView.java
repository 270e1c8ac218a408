// Stand-in for ExoPlayer 2.9's SubtitleView: the stand-in player decodes no cues, so there is no
// text to show; it keeps the style and the text size that cues would be drawn with.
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

    private CaptionStyleCompat style;
    private int textSizeUnit;
    private float textSize;

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    public void setFixedTextSize(int unit, float size) {
        textSizeUnit = unit;
        textSize = size;
        invalidate();
    }
}
