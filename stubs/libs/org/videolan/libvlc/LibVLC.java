// Stand-in for LibVLC (libvlc-android 3.x): the library instance. There is no native library to
// load; the options are accepted and not used.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
