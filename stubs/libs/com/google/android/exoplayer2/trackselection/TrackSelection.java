// Stand-in for ExoPlayer 2.9's TrackSelection: the format selected for one renderer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {
    Format getSelectedFormat();
}
