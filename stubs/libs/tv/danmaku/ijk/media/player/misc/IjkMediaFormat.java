// Stand-in for ijkplayer's IjkMediaFormat: the stand-in player decodes nothing, so it knows none of
// these values and getString gives null.
package tv.danmaku.ijk.media.player.misc;

public class IjkMediaFormat implements IMediaFormat {
    public static final String KEY_IJK_CODEC_LONG_NAME_UI = "ijk-codec-long-name-ui";
    public static final String KEY_IJK_CODEC_PROFILE_LEVEL_UI = "ijk-profile-level-ui";
    public static final String KEY_IJK_PROFILE_LEVEL_UI = KEY_IJK_CODEC_PROFILE_LEVEL_UI;
    public static final String KEY_IJK_CODEC_PIXEL_FORMAT_UI = "ijk-pixel-format-ui";
    public static final String KEY_IJK_PIXEL_FORMAT_UI = KEY_IJK_CODEC_PIXEL_FORMAT_UI;
    public static final String KEY_IJK_RESOLUTION_UI = "ijk-resolution-ui";
    public static final String KEY_IJK_FRAME_RATE_UI = "ijk-frame-rate-ui";
    public static final String KEY_IJK_BIT_RATE_UI = "ijk-bit-rate-ui";
    public static final String KEY_IJK_SAMPLE_RATE_UI = "ijk-sample-rate-ui";
    public static final String KEY_IJK_CHANNEL_UI = "ijk-channel-ui";

    @Override
    public String getString(String name) {
        return null;
    }
}
