/*
 * Shows frames from a USB camera, or from an external producer, inside a view that can be panned
 * and pinch-zoomed, and optionally clipped to a circle. Frames arrive on a proxy Surface backed by
 * a SurfaceTexture on a GL texture. When each frame is ready, the render thread latches it and
 * draws the visible part of the texture into an EGL window surface on a child SurfaceView. Touch
 * gestures change the offset and scale; onLayout clamps them, places the SurfaceView over the
 * visible part of the frame and works out the texture clip region that drawTexture uses.
 * mLockObject guards the frame size, callbacks and surface state that the UI thread and the render
 * thread share.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.qualetor.otgcamera.utils.DeviceInfoUtil;
import io.qualetor.otgcamera.utils.OTGSettingUtils;
import io.qualetor.otgcamera.utils.RenderThread;

import java.nio.FloatBuffer;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class USBCameraPreview extends ViewGroup implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {
    private Surface mSurface;
    private USBCameraTexture mCameraTexture;
    private SurfaceTexture mProxySurfaceTexture;
    private Surface mProxySurface;
    private boolean mSurfaceActive = false;
    public SurfaceView mSurfaceView;
    private USBCamera mUSBCamera;
    /**
     * Milliseconds between down and up below which a touch counts as a click.
     */
    private final int MAX_CLICK_DURATION = 200;
    private long startClickTime = 0;
    private USBCameraTexture.Transformation mTransformation = USBCameraTexture.Transformation.NONE;
    private USBCameraEGLSurface mEGLSurface = null;
    private CameraFrameCallback mCameraFrameCallback = null;
    private SnapshotCallback mSnapshotCallback = null;
    /**
     * Visible part of the scaled frame as fractions 0..1 of its width and height, filled in by
     * onLayout.
     */
    private RectF mClipRegionRect = new RectF();
    /**
     * Texture coordinates handed to the texture when drawing; transform() rebuilds them from
     * mClipRegionRect.
     */
    private FloatBuffer mClipRegion = USBCameraTexture.textureBoxToFloatBuffer(null);
    private final Object mLockObject = new Object();
    /**
     * Frame size in camera pixels; -1 means no frame size is known yet, and onLayout then hides
     * the surface.
     */
    private int mCameraFrameWidth = -1;
    private int mCameraFrameHeight = -1;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * View-space position of the frame's top-left corner after panning and zooming; it may be
     * negative when the frame overflows the view.
     */
    private float mDX = 0;
    private float mDY = 0;
    /**
     * View pixels per frame pixel; gestures keep it between mBaseScale and mBaseScale *
     * maxScaleFactor.
     */
    private float mScale = 1;
    /**
     * Scale at which the whole frame fits inside the view, which is the minimum zoom.
     */
    private float mBaseScale = 1;
    /**
     * Size of the frame area actually on screen, counted in frame pixels.
     */
    private int mFrameShowingWidth = 0;
    private int mFrameShowingHeight = 0;
    public boolean mResetZoomOnNextLayout = false;
    private boolean mIsTrackingMovement = false;
    private static final float maxScaleFactor = 5;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private Runnable mSingleTapHandler;
    private UpDateShowingFrameCallBack upDateShowingFrameCallBack;
    private ClickPreviewCallBack clickPreviewCallBack;

    public boolean isOtoScope;

    private int widthSize;
    private int heightSize;
    public boolean isLandScape;

    public interface UpDateShowingFrameCallBack {
        void updateFrame(int frameW, int frameH, float scale);
    }

    public interface ClickPreviewCallBack {
        void onClicked();
    }
    public interface SnapshotCallback {
        public void success(Bitmap image);
        public void error();
    }

    public interface CameraFrameCallback {
        public void newFrame(long timestampNs);
    }

    public USBCameraPreview(Context context) {
        super(context);
        init();
    }

    public USBCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void transform() {
        transform(mTransformation);
    }

    /**
     * Stores the transformation and maps the current clip rectangle through it, so callers must
     * call this again after the clip rectangle changes, as onLayout does.
     */
    public void transform(USBCameraTexture.Transformation transformation) {
        mTransformation = transformation;
        mClipRegion = USBCameraTexture.textureBoxToFloatBuffer(mClipRegionRect, transformation);
    }

    public void setCameraFrameCallback(CameraFrameCallback callback) {
        synchronized(mLockObject) {
            mCameraFrameCallback = callback;
        }
    }

    /**
     * Copies the SurfaceView contents into a bitmap of frame size, so it needs a known frame size;
     * Bitmap.createBitmap rejects the -1 sizes. The result comes back on the SurfaceView's handler
     * thread.
     */
    public void snapshot(final SnapshotCallback snapshotCallback) {
        synchronized(mLockObject) {
            final Bitmap bitmap = Bitmap.createBitmap(mCameraFrameWidth, mCameraFrameHeight, Bitmap.Config.ARGB_8888);
            PixelCopy.request(mSurfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        snapshotCallback.success(bitmap);
                    } else {
                        snapshotCallback.error();
                    }
                }
            }, mSurfaceView.getHandler());
        }
    }

    /**
     * The GL texture and proxy surface must be created on the render thread, so construction
     * blocks until that thread has built them.
     */
    private void init() {
        isLandScape = true;
        isOtoScope = OTGSettingUtils.getIsOtoScope();
        RenderThread.startRenderThread();
        final Object barrier = new Object();
        RenderThread.render(() -> {
            synchronized (barrier) {
                mCameraTexture = new USBCameraTexture();
                mProxySurfaceTexture = new SurfaceTexture(mCameraTexture.getTextureId());
                mProxySurfaceTexture.setOnFrameAvailableListener(this);
                mProxySurface = new Surface(mProxySurfaceTexture);
                barrier.notify();
            }
        });
        // The while loop checks mProxySurface first, so a notify sent before this thread reaches
        // wait is not lost. An interruption ends the wait early.
        synchronized (barrier) {
            try {
                while (mProxySurface == null) {
                    barrier.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        mSurfaceActive = false;
        mSurfaceView = new SurfaceView(getContext());
        mSurfaceView.getHolder().addCallback(USBCameraPreview.this);
        mSurfaceView.setBackgroundColor(0);
        mSurfaceView.setVisibility(View.GONE);
        addView(mSurfaceView);

        mScaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mIsTrackingMovement = false;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mSurfaceView == null) {
                    return true;
                }

                // Clamps the pinched scale to between the fit scale and five times the fit scale.
                float newScale = Math.max(mBaseScale, Math.min(mScale * detector.getScaleFactor(), mBaseScale * maxScaleFactor));
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // Keeps the frame point under the pinch focus fixed. Example: mDX 0, focus 100,
                // scale 1 to 2 gives mDX 100 + (0 - 100) * 2 = -100, and frame x 100 now sits at
                // -100 + 100 * 2 = 100.
                mDX = focusX + (mDX - focusX) * newScale / mScale;
                mDY = focusY + (mDY - focusY) * newScale / mScale;
                mScale = newScale;
                requestLayout();
                return true;
            }
        });

        mGestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                if (mSingleTapHandler != null) {
                    mSingleTapHandler.run();
                }
                return true;
            }
        });
    }

    public void setSingleTapHandler(Runnable singleTapHandler) {
        mSingleTapHandler = singleTapHandler;
    }

    public int getFrameShowingWidth() {
        return mFrameShowingWidth;
    }

    public int getFrameShowingHeight() {
        return mFrameShowingHeight;
    }

    public void setUpDateShowingFrameCallBack(UpDateShowingFrameCallBack callBack) {
        upDateShowingFrameCallBack = callBack;
    }

    public void setClickPreviewCallBack(ClickPreviewCallBack callBack) {
        clickPreviewCallBack = callBack;
    }

    /**
     * Turns the frame size, scale and offset into the SurfaceView bounds and the texture clip
     * region, then redraws. The surface buffer stays frame-sized, and the compositor scales the
     * clipped image into those bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int frameWidth, frameHeight;
        synchronized(mLockObject) {
            frameWidth = mCameraFrameWidth;
            frameHeight = mCameraFrameHeight;
        }

        int totalWidth = r - l - (getPaddingLeft() + getPaddingRight());
        int totalHeight = b - t - (getPaddingTop() + getPaddingBottom());

        Log.d("PREVIEW", String.format("totalWidth: %d, totalHeight:%d", totalWidth, totalHeight));
        // Without a frame size or room to show it, the surface is hidden and nothing is drawn.
        if (frameWidth <= 0 || frameHeight <= 0 || totalWidth <= 0 || totalHeight <= 0) {
            mSurfaceView.setVisibility(View.GONE);
            return;
        }

        float w = totalWidth;
        float h = totalHeight;
        float fw = frameWidth;
        float fh = frameHeight;
        float baseDX = getPaddingLeft();
        float baseDY = getPaddingTop();
        float centerX = baseDX + w / 2;
        float centerY = baseDY + h / 2;

        DeviceInfoUtil.getInstance().deviceInfo.get("deviceName").toString();

        // A size change or a new source resets zoom. Portrait mode without otoscope fits the whole
        // frame, and other modes fill the view. Example: a 1000x500 view with a 640x480 frame in
        // landscape gives scale max(1.5625, 1.0417) = 1.5625, a 1000x750 image, mDX 0 and mDY
        // -125.
        if (changed || mResetZoomOnNextLayout) {
            if(!isLandScape && !isOtoScope) {
                mScale = Math.min(w / fw, h / fh);
            }else {
                mScale = Math.max(w / fw, h / fh);
            }
            mDX = centerX - mScale * fw / 2;
            mDY = centerY - mScale * fh / 2;
            // Minimum zoom is always the fit scale, even when the starting scale fills the view.
            mBaseScale = Math.min(w / fw, h / fh);
            mResetZoomOnNextLayout = false;
        }

        float vw = fw * mScale;
        float vh = fh * mScale;

        // A frame smaller than the view along an axis is centred on that axis. A larger one is
        // clamped so it always covers the view with no gap at either edge.
        if (vw < w) {
            mDX = centerX - vw / 2;
        } else {
            mDX = Math.min(baseDX, Math.max(mDX, baseDX + w - vw));
        }

        if (vh < h) {
            mDY = centerY - vh / 2;
        } else {
            mDY = Math.min(baseDY, Math.max(mDY, baseDY + h - vh));
        }
        // Intersects the scaled frame with the padded view area. In the 1000x500 example this
        // gives top 0 and bottom 500, so the clip rectangle runs from 125/750 = 0.1667 to 625/750
        // = 0.8333.
        float surface_l = Math.max(mDX, getPaddingLeft());
        float surface_t = Math.max(mDY, getPaddingTop());
        float surface_r = Math.min(mDX + vw, r - l - getPaddingRight());
        float surface_b = Math.min(mDY + vh, b - t - getPaddingBottom());
        mClipRegionRect.left = (surface_l - mDX) / vw;
        mClipRegionRect.top = (surface_t - mDY) / vh;
        mClipRegionRect.right = (surface_r - mDX) / vw;
        mClipRegionRect.bottom = (surface_b - mDY) / vh;

        transform();
        // Converts the visible size back to frame pixels; in the example, 1000/1.5625 by
        // 500/1.5625 = 640x320.
        mFrameShowingWidth = Math.round((surface_r - surface_l) / mScale);
        mFrameShowingHeight = Math.round((surface_b - surface_t) / mScale);

        if(upDateShowingFrameCallBack != null){
            // Reports the zoom as a ratio to the fit scale, so 1 means fully zoomed out.
            upDateShowingFrameCallBack.updateFrame(mCameraFrameWidth, mCameraFrameHeight, mScale / mBaseScale);
        }

        mSurfaceView.layout((int) surface_l, (int) surface_t, (int) surface_r, (int) surface_b);
        mSurfaceView.setVisibility(View.VISIBLE);

        Log.d("PREVIEW", String.format("mScale:%f, mBaseScale:%f ", mScale, mBaseScale));
        Log.d("PREVIEW", String.format("mFrameShowingWidth: %d, mFrameShowingHeight:%d", mFrameShowingWidth, mFrameShowingHeight));
        Log.d("PREVIEW", String.format("mClipRegionRect.left: %2f, right: %2f, top: %2f, bottom: %2f",mClipRegionRect.left, mClipRegionRect.right, mClipRegionRect.top, mClipRegionRect.bottom));
        Log.d("PREVIEW", String.format("surface_l: %2f, surface_r: %2f, surface_t: %2f, surface_b: %2f", surface_l, surface_r, surface_t, surface_b));
        Log.d("PREVIEW", String.format("l: %d, r: %d, t: %d, b: %d",l, r, t, b));
        Log.d("PREVIEW", String.format("w: %2f, h: %2f, fw: %2f, fh: %2f",w, h, fw, fh));
        Log.d("PREVIEW", String.format("mDX: %2f, mDY: %2f, frameWidth: %d, frameHeight: %d", mDX, mDY, frameWidth, frameHeight));


        // Redraws the last latched frame with the new clip region instead of waiting for the next
        // camera frame.
        redrawTexture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event so that pinches and confirmed single taps are found
        // alongside the panning below.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                startClickTime = Calendar.getInstance().getTimeInMillis();
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                // onScaleBegin clears this flag, so after a pinch, panning stays off until the
                // next finger-down.
                mIsTrackingMovement = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
               if (mIsTrackingMovement && event.getPointerCount() <= 1) {
                    final float x = event.getX();
                    final float y = event.getY();

                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    if (!mScaleDetector.isInProgress()) {
                        // Panning only shifts the offset; the requestLayout below makes onLayout
                        // clamp it to the frame bounds.
                        float dx = x - mLastTouchX;
                        float dy = y - mLastTouchY;
                        mDX += dx;
                        mDY += dy;
                    }


                    // The last position is updated even while a scale is in progress, so the first
                    // pan step afterwards does not jump.
                    mLastTouchX = x;
                    mLastTouchY = y;
                    requestLayout();
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                mIsTrackingMovement = false;
                // Only the time since finger-down is checked, so a quick drag also counts as a
                // click.
                if(clickDuration < MAX_CLICK_DURATION && clickPreviewCallBack != null) {
                    //click event has occurred
                    clickPreviewCallBack.onClicked();
                }
                break;
            }
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    /**
     * Marks the surface usable and sizes its buffer to the frame. On the render thread, it swaps
     * any old EGL surface for one bound to this window.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        synchronized(mLockObject) {
            mSurfaceActive = true;
            mSurface = surfaceHolder.getSurface();
            if (mCameraFrameWidth > 0 && mCameraFrameHeight > 0) {
                // A frame-sized buffer matches the viewport set in drawTexture.
                surfaceHolder.setFixedSize(mCameraFrameWidth, mCameraFrameHeight);
            }

            RenderThread.render(() -> {
                USBCameraTexture.initializeDrawContext();
                if (mEGLSurface != null) {
                    mEGLSurface.release();
                }

                mEGLSurface = new USBCameraEGLSurface();
                mEGLSurface.createWindowSurface(surfaceHolder.getSurface());
            });
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * Drops the window surface; drawTexture skips drawing while mEGLSurface is null.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized(mLockObject) {
            mSurfaceActive = false;
            mSurface = null;

            RenderThread.render(() -> {
                if (mEGLSurface != null) {
                    mEGLSurface.release();
                }
                mEGLSurface = null;
            });
        }

    }


    /**
     * Called when the producer has queued a frame on the proxy surface. The frame is latched,
     * drawn and reported on the render thread, where the texture's GL context lives.
     */
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        RenderThread.render(() -> {
            try {
                // A failed latch is only logged; drawing still goes ahead with whatever the
                // texture holds.
                surfaceTexture.updateTexImage();
            }catch (Exception e){
                e.printStackTrace();
            }

            drawTexture();

            if (mCameraFrameCallback != null) {
                mCameraFrameCallback.newFrame(surfaceTexture.getTimestamp());
            }
        });
    }

    /**
     * Must run on the render thread. It holds the lock so the frame size and clip region cannot
     * change halfway through a draw.
     */
    private void drawTexture() {
        if (mEGLSurface == null) {
            return;
        }

        synchronized(mLockObject) {
            mEGLSurface.makeCurrent();
            if (mCameraFrameWidth > 0 && mCameraFrameHeight > 0) {
                // The viewport covers the whole frame-sized buffer, and the texture rect picks the
                // visible part of the frame to stretch over it.
                mCameraTexture.setViewport(0, 0, mCameraFrameWidth, mCameraFrameHeight);
                mCameraTexture.setTexRect(mClipRegion);
                mCameraTexture.draw();
                // Resets the texture rect to its default after the draw.
                mCameraTexture.setTexRect(null);
            }
        }
        mEGLSurface.swapBuffers();
    }

    private void redrawTexture() {
        RenderThread.render(() -> {
            mCameraTexture.bindTexture();
            drawTexture();
        });
    }

    /**
     * Compare-and-set: when previousCamera is given, the camera is replaced only if it is still
     * the current one. The old camera stops rendering into the proxy surface, and the frame size
     * and colorspace come from the new camera's current format.
     */
    public void setUSBCameraIfPreviousValuesMatches(USBCamera camera, USBCamera previousCamera) {
        synchronized(mLockObject) {
            if (previousCamera != null && mUSBCamera != previousCamera) {
                return;
            }

            if (mUSBCamera != null) {
                mUSBCamera.setRenderingSurface(null);
                // Resetting to -1 means a new camera without a format leaves the surface hidden at
                // the next layout.
                mCameraFrameWidth = -1;
                mCameraFrameHeight = -1;
            }

            mUSBCamera = camera;
            if (mUSBCamera != null) {
                USBCamera.FrameFormat format = mUSBCamera.getCurrentFormat();
                if (format != null) {
                    mCameraFrameWidth = format.getWidth();
                    mCameraFrameHeight = format.getHeight();
                    // These format names are drawn with the YUV colorspace; any other name uses
                    // RGB.
                    switch (format.getFormat()) {
                        case "YUY2":
                        case "I420":
                        case "M420":
                            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.YUV);
                            break;
                        default:
                            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.RGB);
                    }

                    if (mSurfaceActive) {
                        // SurfaceHolder sizing is done on the UI thread through post, since this
                        // method may be called from elsewhere.
                        post(() -> {
                            mSurfaceView.getHolder().setFixedSize(mCameraFrameWidth, mCameraFrameHeight);
                        });
                    }
                }
                mUSBCamera.setRenderingSurface(mProxySurface);
            }
        }

        // Posted even when the camera was not replaced, so the next layout always resets the zoom
        // to its starting value.
        post(() -> {
            mResetZoomOnNextLayout = true;
            requestLayout();

        });
    }

    public void setUSBCamera(USBCamera camera) {
        setUSBCameraIfPreviousValuesMatches(camera, null);
    }

    /**
     * Detaches any camera and returns the proxy surface so another producer can write frames of
     * the given size, which are always treated as RGB.
     */
    public Surface setExternalRenderer(int frameWidth, int frameHeight) {
        synchronized(mLockObject) {
            if (mUSBCamera != null) {
                mUSBCamera.setRenderingSurface(null);
            }
            mUSBCamera = null;

            mCameraFrameWidth = frameWidth;
            mCameraFrameHeight = frameHeight;
            // Makes the producer's buffers match the declared frame size.
            mProxySurfaceTexture.setDefaultBufferSize(mCameraFrameWidth, mCameraFrameHeight);
            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.RGB);
            // As in setUSBCameraIfPreviousValuesMatches, an existing surface takes the new size.
            if (mSurfaceActive) {
                post(() -> mSurfaceView.getHolder().setFixedSize(frameWidth, frameHeight));
            }
        }

        post(() -> {
            mResetZoomOnNextLayout = true;
            requestLayout();

        });

        return mProxySurface;
    }

    /**
     * The GL objects belong to the render thread, so they are released there and the fields are
     * cleared afterwards.
     */
    public void releaseGPUResources() {
        RenderThread.render(() -> {
            mProxySurface.release();
            mProxySurfaceTexture.release();
            mCameraTexture.release();
            mProxySurface = null;
            mProxySurfaceTexture = null;
            mCameraTexture = null;
        });
    }

    public USBCameraTexture getCameraTexture() {
        return mCameraTexture;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only otoscope mode records the size that draw uses for its circular clip.
        if(isOtoScope){
            widthSize = MeasureSpec.getSize(widthMeasureSpec) - 20;
            heightSize = MeasureSpec.getSize(heightMeasureSpec) - 20;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Log.e("onDraw", "draw: test");
        DeviceInfoUtil.getInstance().deviceInfo.get("deviceName").toString();
        // In otoscope mode, all drawing, including the SurfaceView, is clipped to a circle. The
        // circle is centred on the view in landscape and shifted up in portrait, and its radius
        // comes from the shorter side.
        if(isOtoScope){
            Path clipPath = new Path();

            if(isLandScape){// 寬 > 高
                Log.d("XXXXX", "widthSize: " + widthSize);
                Log.d("XXXXX", "heightSize: " + heightSize);
                clipPath.addCircle(widthSize / 2, heightSize / 2, ((heightSize - 60) / 2), Path.Direction.CCW);
            }else{// 寬 <= 高
                // 有留白區域 - up
                clipPath.addCircle(widthSize / 2, heightSize / 2 - 65,
                        ((widthSize - 60) / 2), Path.Direction.CCW);
            }

            // From Android P on, clipPath with Region.Op.REPLACE throws for apps that target P or
            // later, so the plain intersecting form is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canvas.clipPath(clipPath);
            } else {
                canvas.clipPath(clipPath, Region.Op.REPLACE);
            }
        }
        super.draw(canvas);
    }
}
