// Stand-in for com.github.niqdev:mjpeg-view (not served): receives every decoded frame of the stream.
package com.github.niqdev.mjpeg;

import android.graphics.Bitmap;

public interface OnFrameCapturedListener {
    void onFrameCaptured(Bitmap bitmap);
}
