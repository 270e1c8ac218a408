// Stand-in for android-youtube-player 8's PlayerConstants.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState {
        ENDED, PLAYING, PAUSED
    }
}
