// Stand-in for ExoPlayer 2.9's MergingMediaSource: plays the first source with the tracks of the
// others (side-loaded subtitles) added to it.
package com.google.android.exoplayer2.source;

public final class MergingMediaSource extends BaseMediaSource {
    public final MediaSource[] mediaSources; // stand-in hook: read by the player

    public MergingMediaSource(MediaSource... mediaSources) {
        super(((BaseMediaSource) mediaSources[0]).uri);
        this.mediaSources = mediaSources;
    }
}
