/*
 * Runs a frame loop on its own thread. The loop pulls bitmaps from NativeLibs, keeps the latest
 * one for takePhoto and draws each one onto the SurfaceView's canvas. startStream creates a thread
 * only when none is running. stopStream clears mThread and interrupts the thread, and the loop
 * ends once it is no longer the current mThread. takeRecord toggles the recording state kept in
 * isRecording, and destroy ends a recording left open.
 */
package com.rennedor.nativelibs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.rennedor.config.PathConfig;
import com.rennedor.images.SurfaceView;

/**
 * Takes the camera's frames from NativeLibs on its own thread and draws them on the SurfaceView,
 * mirrored (isMirror), turned a quarter (isLandScape) and scaled by the view's current scale.
 * Posts 20 when the stream arrives, 16 (with the AVI path) when recording starts and 17 when it ends.
 */
public class StreamSelf implements Runnable {
    public boolean isMirror;
    public boolean isLandScape;

    private final Activity mActivity;
    private final SurfaceView mSurfaceView;
    private final Handler mHandler;
    private final NativeLibs mNativeLibs = new NativeLibs();
    /**
     * Volatile so the loop thread sees the null written by stopStream.
     */
    private volatile Thread mThread;
    /**
     * Written by the loop thread and read by takePhoto on another thread.
     */
    private volatile Bitmap mFrame;
    private boolean isRecording;

    public StreamSelf(Activity activity, SurfaceView surfaceView, Handler handler) {
        mActivity = activity;
        mSurfaceView = surfaceView;
        mHandler = handler;
    }

    public NativeLibs getmNativeLibs() {
        return mNativeLibs;
    }

    public void startStream() {
        if (mThread == null) {
            mThread = new Thread(this, "StreamSelf");
            mThread.start();
        }
    }

    public void stopStream() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Stops the stream and ends a recording still running. */
    public void destroy() {
        stopStream();
        if (isRecording) {
            isRecording = false;
            mNativeLibs.stopRecord();
        }
    }

    @Override
    public void run() {
        // Tracks whether frames are arriving, so message 20 is posted once when the stream starts
        // and again after a gap of null frames.
        boolean hasStream = false;
        while (mThread == Thread.currentThread()) {
            try {
                Bitmap frame = mNativeLibs.getFrame(MLCamera.defaultIpAddr);
                if (frame == null) {
                    hasStream = false;
                    // Waits before asking again when no frame is ready; an interrupt during the
                    // wait ends the loop.
                    Thread.sleep(200);
                    continue;
                }
                mFrame = frame;
                if (!hasStream) {
                    hasStream = true;
                    mHandler.sendEmptyMessage(20);
                }
                draw(frame);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void draw(Bitmap frame) {
        SurfaceHolder holder = mSurfaceView.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            float width = frame.getWidth();
            float height = frame.getHeight();
            Matrix matrix = new Matrix();
            // Moves the frame's centre to the origin so the flip and the quarter turn pivot on it;
            // the scale and the last translate then place it at the canvas centre.
            matrix.postTranslate(-width / 2, -height / 2);
            if (isMirror) {
                matrix.postScale(-1, 1);
            }
            if (isLandScape) {
                matrix.postRotate(90);
                // After a 90° turn the drawn width and height swap, so the fit is computed on the
                // turned size.
                width = frame.getHeight();
                height = frame.getWidth();
            }
            // The fit-inside factor times the zoom. For example, a 640x480 frame on a 1280x720
            // canvas gives min(2, 1.5) = 1.5, so at zoom 1 it is drawn 960x720, centred, with
            // black bars left and right.
            float scale = Math.min(canvas.getWidth() / width, canvas.getHeight() / height)
                    * mSurfaceView.getCurrentScale();
            matrix.postScale(scale, scale);
            matrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, matrix, null);
        } finally {
            // Runs in finally so the surface is not left locked if drawing throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** Saves the current frame under Pictures/SmartEndoscope/<devicePath>; nothing before the first frame. */
    public void takePhoto() {
        Bitmap frame = mFrame;
        if (frame != null) {
            PathConfig.savePhoto(mActivity, frame);
        }
    }

    /** Starts recording to PathConfig.getAVIPath() (posts 16 with that path), or ends the recording (posts 17). */
    public void takeRecord() {
        if (!isRecording) {
            String path = PathConfig.getAVIPath();
            // Recording starts only when a path exists and startRecord returns 1; otherwise
            // nothing is posted and the state stays not recording.
            if (path != null && mNativeLibs.startRecord(path) == 1) {
                isRecording = true;
                mHandler.obtainMessage(16, path).sendToTarget();
            }
        } else {
            isRecording = false;
            mNativeLibs.stopRecord();
            mHandler.sendEmptyMessage(17);
        }
    }
}
