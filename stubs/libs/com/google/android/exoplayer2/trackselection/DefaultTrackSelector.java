// Stand-in for ExoPlayer 2.9's DefaultTrackSelector: picks the first video track, the audio track
// in the preferred language (else the first), and a text track only in the preferred text language.
// New parameters make the player select again and report the tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector {
    private Parameters parameters = new ParametersBuilder().build();
    private Runnable invalidationListener;

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    // Stand-in hook: the player to tell when the parameters change.
    public void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    // Stand-in hook: the selections for the video, audio and text renderers.
    public TrackSelectionArray selectTracks(TrackGroupArray trackGroups) {
        // Chooses by mime type prefix and language only, ignoring forceLowestBitrate and bitrates,
        // unlike ExoPlayer, which also scores formats by bitrate and renderer support.
        Format video = null, audio = null, text = null;
        for (int i = 0; i < trackGroups.length; i++) {
            Format format = trackGroups.get(i).getFormat(0);
            if (format.sampleMimeType.startsWith("video")) {
                if (video == null) {
                    video = format;
                }
            } else if (format.sampleMimeType.startsWith("audio")) {
                if (audio == null || (!matches(audio, parameters.preferredAudioLanguage) && matches(format, parameters.preferredAudioLanguage))) {
                    audio = format;
                }
            } else if (text == null && matches(format, parameters.preferredTextLanguage)) {
                text = format;
            }
        }
        return new TrackSelectionArray(selection(video), selection(audio), selection(text));
    }

    private static boolean matches(Format format, String language) {
        return format.language != null && format.language.equalsIgnoreCase(language);
    }

    private static TrackSelection selection(Format format) {
        return format == null ? null : () -> format;
    }

    public static final class Parameters {
        public final String preferredAudioLanguage;
        public final String preferredTextLanguage;
        public final boolean forceLowestBitrate;

        private Parameters(String preferredAudioLanguage, String preferredTextLanguage, boolean forceLowestBitrate) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            this.preferredTextLanguage = preferredTextLanguage;
            this.forceLowestBitrate = forceLowestBitrate;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {
        private String preferredAudioLanguage;
        private String preferredTextLanguage;
        private boolean forceLowestBitrate;

        public ParametersBuilder() {
        }

        private ParametersBuilder(Parameters parameters) {
            preferredAudioLanguage = parameters.preferredAudioLanguage;
            preferredTextLanguage = parameters.preferredTextLanguage;
            forceLowestBitrate = parameters.forceLowestBitrate;
        }

        public ParametersBuilder setPreferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }

        public ParametersBuilder setPreferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
            return this;
        }

        public ParametersBuilder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredAudioLanguage, preferredTextLanguage, forceLowestBitrate);
        }
    }
}
