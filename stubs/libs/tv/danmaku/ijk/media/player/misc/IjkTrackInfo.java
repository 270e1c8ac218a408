// Stand-in for ijkplayer's IjkTrackInfo: a track's type and language.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo implements ITrackInfo {
    private final int trackType;
    private final String language;

    public IjkTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    @Override
    public IMediaFormat getFormat() {
        // Knows no codec, size or rate, so every key reads null.
        return new IjkMediaFormat();
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }
}
