package com.rennedor.images;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The surface the camera stream is drawn on (by StreamSelf). isMirror follows the mirror button;
 * the current scale is the zoom the frames are drawn at (1.0 fills the view).
 */
public class SurfaceView extends android.view.SurfaceView {
    public boolean isMirror;
    private float currentScale = 1;

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentScale(float scale) {
        currentScale = scale;
    }

    public float getCurrentScale() {
        return currentScale;
    }
}
