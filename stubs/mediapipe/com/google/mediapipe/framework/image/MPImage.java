/*
 * Stand-in for MediaPipe's MPImage (no registry serves MediaPipe here): an image handed to the
 * pose-model stand-in. It only holds the bitmap it was built from.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage implements AutoCloseable {
    private Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The pixels to track; null once closed. */
    public Bitmap bitmap() {
        return bitmap;
    }

    @Override
    public void close() {
        bitmap = null;
    }
}
