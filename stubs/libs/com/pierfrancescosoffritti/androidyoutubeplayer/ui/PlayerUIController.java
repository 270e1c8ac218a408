// Stand-in for android-youtube-player 8's PlayerUIController: the stand-in view draws no controls.
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

public class PlayerUIController {
    public void showCurrentTime(boolean show) {
    }

    public void showSeekBar(boolean show) {
    }

    public void showDuration(boolean show) {
    }

    public void showYouTubeButton(boolean show) {
    }

    public void showFullscreenButton(boolean show) {
    }
}
