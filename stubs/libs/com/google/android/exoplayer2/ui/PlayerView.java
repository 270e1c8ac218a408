// Stand-in for ExoPlayer 2.9's PlayerView: a frame holding the SubtitleView. The stand-in player
// draws no picture and this view draws no playback controls, so the controller is never visible.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
    }

    public void setUseController(boolean useController) {
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }

    public void hideController() {
    }

    public boolean isControllerVisible() {
        return false;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
}
