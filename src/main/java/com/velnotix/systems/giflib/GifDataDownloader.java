/*
 * Reads the whole body of the first URL given to execute into memory on a background thread,
 * copying it in 8 KB chunks through a ByteArrayOutputStream.
 */
package com.velnotix.systems.giflib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a URL's bytes off the main thread; callers get them (null on failure) in onPostExecute.
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

    @Override
    protected byte[] doInBackground(String... urls) {
        // Only urls[0] is read; try-with-resources closes the stream whether the copy finishes or
        // throws.
        try (InputStream in = new URL(urls[0]).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("GifDataDownloader", e.toString());
            return null;
        }
    }
}
