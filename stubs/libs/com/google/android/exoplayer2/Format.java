// Stand-in for ExoPlayer 2.9's Format: what the stand-in player knows of a track without decoding
// it (kind, language, container type, selection flags); the rest is NO_VALUE or null.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String containerMimeType;
    public final String sampleMimeType;
    public final String codecs = null;
    public final String language;
    public final int bitrate = NO_VALUE;
    public final int width = NO_VALUE;
    public final int height = NO_VALUE;
    public final int sampleRate = NO_VALUE;
    public final int channelCount = NO_VALUE;
    public final int selectionFlags;

    Format(String containerMimeType, String sampleMimeType, String language) {
        this(containerMimeType, sampleMimeType, language, 0);
    }

    private Format(String containerMimeType, String sampleMimeType, String language, int selectionFlags) {
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.selectionFlags = selectionFlags;
    }

    // The format of a side-loaded text track (the id is not kept).
    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags, String language) {
        return new Format(null, sampleMimeType, language, selectionFlags);
    }
}
