// Stand-in for the hardware video encoder (MediaCodec fed by a GPU surface, MediaMuxer): each
// composeFrame call adds one frame to an H.264 MP4 written by Debian's ffmpeg (/usr/bin/ffmpeg), the
// frame holding one grey pane per camera texture side by side (the stand-in textures carry no
// pixels); it reports the frame count and the running time between the first and the last frame.
package io.qualetor.otgcamera.video;

import android.util.Log;

import io.qualetor.otgcamera.camera.USBCameraTexture;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes each accepted frame to the standard input of an ffmpeg process as one raw grey image of
 * width times height bytes, so no texture content ever reaches the file. Frames count only after
 * both startRecording and initializeRenderObjects, a failed write ends the recording, and
 * stopRecording closes that input and waits for ffmpeg to finish the file.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    private final int mWidth;
    private final int mHeight;
    private final File mFile;
    private final Process mProcess;
    private final OutputStream mInput;
    private byte[] mFrame;
    private int mFrameCameras = -1;
    private boolean mRenderObjectsReady;
    private boolean mRecording;
    private long mNumberOfFrames;
    private long mFirstTimeNs;
    private long mLastTimeNs;

    public VideoEncoder(int width, int height, int bitRate, int fps, File file) throws IOException {
        mWidth = width;
        mHeight = height;
        mFile = file;
        mProcess = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-f", "rawvideo", "-pix_fmt", "gray", "-s", width + "x" + height, "-framerate", String.valueOf(fps),
                "-i", "-", "-c:v", "libx264", "-preset", "ultrafast", "-b:v", String.valueOf(bitRate),
                "-pix_fmt", "yuv420p", file.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        mInput = mProcess.getOutputStream();
    }

    public synchronized void initializeRenderObjects() {
        mRenderObjectsReady = true;
    }

    public synchronized void releaseRenderObjects() {
        mRenderObjectsReady = false;
    }

    public synchronized void startRecording() {
        mRecording = true;
    }

    public synchronized void composeFrame(USBCameraTexture[] textures, long presentationTimeInNs) {
        if (!mRecording || !mRenderObjectsReady)
            return;
        if (mFrameCameras != textures.length) {
            mFrame = new byte[mWidth * mHeight];
            int paneWidth = mWidth / Math.max(1, textures.length);
            for (int y = 0; y < mHeight; y++) {
                for (int i = 0; i < textures.length; i++) {
                    Arrays.fill(mFrame, y * mWidth + i * paneWidth + 8, y * mWidth + (i + 1) * paneWidth - 8, (byte) 128);
                }
            }
            mFrameCameras = textures.length;
        }
        try {
            mInput.write(mFrame);
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg stopped taking frames", e);
            mRecording = false;
            return;
        }
        if (mNumberOfFrames == 0)
            mFirstTimeNs = presentationTimeInNs;
        mLastTimeNs = presentationTimeInNs;
        mNumberOfFrames++;
    }

    public synchronized void stopRecording() {
        mRecording = false;
        try {
            mInput.close();
            mProcess.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "ffmpeg did not finish", e);
        }
    }

    public String getFileName() {
        return mFile.getAbsolutePath();
    }

    public synchronized long getNumberOfFrames() {
        return mNumberOfFrames;
    }

    public synchronized long getRunningTimeInNs() {
        return mLastTimeNs - mFirstTimeNs;
    }
}
