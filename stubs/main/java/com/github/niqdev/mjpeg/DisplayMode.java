// Stand-in for com.github.niqdev:mjpeg-view (not served): how MjpegView sizes a frame.
package com.github.niqdev.mjpeg;

public enum DisplayMode {
    /** As large as the view allows, keeping the frame's aspect ratio. */
    BEST_FIT,
    /** Stretched over the whole view. */
    FULLSCREEN
}
