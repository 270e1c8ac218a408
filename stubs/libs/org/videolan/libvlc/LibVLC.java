// Stand-in for LibVLC (libvlc-android 3.x): the library instance. There is no native library to
// load; it keeps the options it is given (the subtitle font size among them), as the engine would.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
