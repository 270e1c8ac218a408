// Stand-in for GifImageView (com.felipecsl:gifimageview): an ImageView that decodes the bytes it is
// given with BitmapFactory and shows the frame that gives (for a GIF, its first frame), passed
// through the OnFrameAvailable callback when one is set. With one frame there is nothing to animate.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public interface OnFrameAvailable {
        Bitmap onFrameAvailable(Bitmap bitmap);
    }

    private OnFrameAvailable onFrameAvailable;

    public GifImageView(Context context) {
        this(context, null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFrameAvailable(OnFrameAvailable onFrameAvailable) {
        this.onFrameAvailable = onFrameAvailable;
    }

    public void setBytes(byte[] bytes) {
        Bitmap frame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame != null && onFrameAvailable != null) {
            frame = onFrameAvailable.onFrameAvailable(frame);
        }
        setImageBitmap(frame);
    }

    /**
     * Empty here; the library's version starts playing the GIF frames.
     */
    public void startAnimation() {
    }
}
