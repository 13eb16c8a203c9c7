// Stand-in for the GPU renderer of the camera texture (OpenGL ES, which does not run here): it keeps
// the texture's name, colour space, viewport and texture box, and does the texture box maths for
// real; drawing puts no pixels anywhere.
package io.qualetor.otgcamera.camera;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class USBCameraTexture {
    public enum Transformation {NONE, FLIP_HORIZONTAL}

    public enum Colorspace {RGB, YUV}

    private static int sNextTextureId = 1;

    private final int mTextureId;
    private Colorspace mColorspace = Colorspace.RGB;
    private final int[] mViewport = new int[4];
    private FloatBuffer mTexRect;

    public USBCameraTexture() {
        synchronized (USBCameraTexture.class) {
            mTextureId = sNextTextureId++;
        }
    }

    public static void initializeDrawContext() {
    }

    /**
     * Texture coordinates (s, t) of the quad's corners in triangle-strip order bottom-left,
     * bottom-right, top-left, top-right, for a box given in 0..1 frame units with y going down
     * (null: the whole frame); t goes up, so t = 1 - y.
     */
    public static FloatBuffer textureBoxToFloatBuffer(RectF box, Transformation transformation) {
        if (box == null)
            box = new RectF(0, 0, 1, 1);
        float left = box.left, right = box.right;
        if (transformation == Transformation.FLIP_HORIZONTAL) {
            left = box.right;
            right = box.left;
        }
        float bottom = 1 - box.bottom, top = 1 - box.top;
        float[] coords = {left, bottom, right, bottom, left, top, right, top};
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords).position(0);
        return buffer;
    }

    public static FloatBuffer textureBoxToFloatBuffer(RectF box) {
        return textureBoxToFloatBuffer(box, Transformation.NONE);
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setColorspace(Colorspace colorspace) {
        mColorspace = colorspace;
    }

    public void setViewport(int x, int y, int width, int height) {
        mViewport[0] = x;
        mViewport[1] = y;
        mViewport[2] = width;
        mViewport[3] = height;
    }

    // null: the whole frame
    public void setTexRect(FloatBuffer texRect) {
        mTexRect = texRect;
    }

    public void bindTexture() {
    }

    public void draw() {
    }

    public void release() {
    }
}
