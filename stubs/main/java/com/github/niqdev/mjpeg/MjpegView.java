// Stand-in for com.github.niqdev:mjpeg-view (not served): the view that plays an MjpegInputStream,
// drawing each frame flipped, rotated and sized as asked and handing it to the OnFrameCapturedListener.
package com.github.niqdev.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;

public class MjpegView extends View {
    private final Paint fpsPaint = new Paint();
    private volatile Bitmap frame;
    private volatile Thread player;
    private MjpegInputStream source;
    private OnFrameCapturedListener listener;
    private DisplayMode displayMode = DisplayMode.BEST_FIT;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private float rotate;
    private boolean showFps;
    private int fps;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fpsPaint.setColor(Color.WHITE);
        fpsPaint.setTextSize(32);
    }

    public void setOnFrameCapturedListener(OnFrameCapturedListener listener) {
        this.listener = listener;
    }

    /** Stops what plays and plays this stream on a thread of its own until stopPlayback or its end. */
    public synchronized void setSource(MjpegInputStream stream) {
        stopPlayback();
        source = stream;
        player = new Thread(() -> play(stream), "mjpeg-player");
        player.start();
    }

    private void play(MjpegInputStream stream) {
        Thread self = Thread.currentThread();
        long second = System.currentTimeMillis();
        int frames = 0;
        try {
            while (player == self) {
                Bitmap bitmap = stream.readFrame();
                frame = bitmap;
                if (listener != null) {
                    listener.onFrameCaptured(bitmap);
                }
                frames++;
                if (System.currentTimeMillis() - second >= 1000) {
                    fps = frames;
                    frames = 0;
                    second = System.currentTimeMillis();
                }
                postInvalidate();
            }
        } catch (IOException e) {
            if (player == self) {
                Log.e("MjpegView", "stream ended", e);
            }
        }
    }

    public synchronized void stopPlayback() {
        player = null;
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            source = null;
        }
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void flipHorizontal(boolean flip) {
        flipHorizontal = flip;
        invalidate();
    }

    public void flipVertical(boolean flip) {
        flipVertical = flip;
        invalidate();
    }

    public void setRotate(float degrees) {
        rotate = degrees;
        invalidate();
    }

    public void showFps(boolean show) {
        showFps = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = frame;
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        if (displayMode == DisplayMode.BEST_FIT) {
            float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
            width = bitmap.getWidth() * scale;
            height = bitmap.getHeight() * scale;
        }
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(rotate);
        canvas.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        canvas.drawBitmap(bitmap, null, new RectF(-width / 2, -height / 2, width / 2, height / 2), null);
        canvas.restore();
        if (showFps) {
            canvas.drawText(fps + " fps", 16, 48, fpsPaint);
        }
    }
}
