// Stand-in for the EGL window surface the preview draws into (EGL does not run here): it only
// keeps the window surface it was made for.
package io.qualetor.otgcamera.camera;

import android.view.Surface;

public class USBCameraEGLSurface {
    private Surface mWindowSurface;

    public void createWindowSurface(Surface surface) {
        mWindowSurface = surface;
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
        mWindowSurface = null;
    }
}
