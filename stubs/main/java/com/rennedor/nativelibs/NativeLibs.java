// Stand-in for the ML Wi-Fi camera's native SDK binding and the camera behind it (no native library is
// loaded): one camera in this process, attached/detached by androidhost.MlCameraDevice. It serves a
// resolution list, generated frames at the chosen resolution, a battery reading and an AVI (MJPEG:
// the JPEG frames served while recording, put in an AVI by the ffmpeg program when recording stops).
package com.rennedor.nativelibs;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NativeLibs {
    /** Width, height, frames per second of each mode the camera offers; the first is the default. */
    private static final int[][] MODES = {{640, 480, 15}, {1280, 720, 10}, {1920, 1080, 5}};
    private static final int VERSION = 0x0102;

    private static String model;
    private static int[] mode = MODES[0];
    private static int batteryVol = 3900;
    private static boolean charging;
    private static int frameCount;
    private static long nextFrameAt;
    private static File recordAvi;
    private static OutputStream recordInput;
    private static int recordFps;

    /** The camera joins (model such as WF150 or SA39A) at its default resolution. */
    public static synchronized void attachCamera(String name) {
        model = name;
        mode = MODES[0];
        frameCount = 0;
    }

    /** How many frames the camera has served since it was attached. */
    public static synchronized int getFrameCount() {
        return frameCount;
    }

    public static synchronized void detachCamera() {
        model = null;
    }

    public static synchronized void setBattery(int vol, boolean isCharging) {
        batteryVol = vol;
        charging = isCharging;
    }

    /** The camera's firmware version, -1 while no camera answers. */
    public static synchronized int getDeviceVersion() {
        return model == null ? -1 : VERSION;
    }

    /** Entry count, then per mode: width low, width high, height low, height high, fps. */
    public byte[] getResolutions(String ip) {
        synchronized (NativeLibs.class) {
            if (model == null) {
                return null;
            }
            byte[] list = new byte[1 + MODES.length * 5];
            list[0] = (byte) MODES.length;
            for (int i = 0; i < MODES.length; i++) {
                int at = 1 + i * 5;
                list[at] = (byte) MODES[i][0];
                list[at + 1] = (byte) (MODES[i][0] >> 8);
                list[at + 2] = (byte) MODES[i][1];
                list[at + 3] = (byte) (MODES[i][1] >> 8);
                list[at + 4] = (byte) MODES[i][2];
            }
            return list;
        }
    }

    /** 1 when the camera switched to that mode; 0 for an unknown mode, no camera or while recording. */
    public int setResolution(int width, int height, String ip) {
        synchronized (NativeLibs.class) {
            if (model == null || recordInput != null) {
                return 0;
            }
            for (int[] m : MODES) {
                if (m[0] == width && m[1] == height) {
                    mode = m;
                    return 1;
                }
            }
            return 0;
        }
    }

    /** Voltage (mV) in bits 0-15, charging in bit 16; -1 without a reading (no camera, or no battery). */
    public int getBatteryVol() {
        synchronized (NativeLibs.class) {
            if (model == null || !model.equals("SA39A")) {
                return -1;
            }
            return (batteryVol & 0xFFFF) | (charging ? 1 << 16 : 0);
        }
    }

    /** Waits for the camera's next frame; null when no camera answers. */
    public Bitmap getFrame(String ip) throws InterruptedException {
        int[] m;
        int frame;
        synchronized (NativeLibs.class) {
            if (model == null) {
                return null;
            }
            m = mode;
            frame = frameCount++;
        }
        long wait = nextFrameAt - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        nextFrameAt = System.currentTimeMillis() + 1000 / m[2];
        int w = m[0], h = m[1];
        int[] pixels = new int[w * h];
        int bar = (frame * 8) % w;
        for (int y = 0; y < h; y++) {
            int row = 0xFF000000 | (y * 255 / h) << 8 | 0x40;
            for (int x = 0; x < w; x++) {
                // A moving white bar, and a red block in the top-left corner that shows mirror/rotation.
                boolean corner = x < w / 8 && y < h / 8;
                pixels[y * w + x] = corner ? 0xFFFF0000 : (x >= bar && x < bar + w / 20 ? 0xFFFFFFFF : row);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        synchronized (NativeLibs.class) {
            if (recordInput != null && m == mode) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, recordInput);
            }
        }
        return bitmap;
    }

    /** Starts an AVI of the frames served from now on; 1 when recording started. */
    public int startRecord(String path) {
        synchronized (NativeLibs.class) {
            if (model == null || recordInput != null) {
                return 0;
            }
            try {
                recordAvi = new File(path);
                recordInput = new FileOutputStream(path + ".frames");
                recordFps = mode[2];
                return 1;
            } catch (IOException e) {
                return 0;
            }
        }
    }

    /** Ends the recording; the AVI (the JPEG frames, through ffmpeg) is complete when this returns 1. */
    public int stopRecord() {
        File avi;
        synchronized (NativeLibs.class) {
            if (recordInput == null) {
                return 0;
            }
            try {
                recordInput.close();
            } catch (IOException ignored) {
            }
            recordInput = null;
            avi = recordAvi;
        }
        File frames = new File(avi.getPath() + ".frames");
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "mjpeg",
                    "-framerate", String.valueOf(recordFps), "-i", frames.getPath(), "-c:v", "copy", avi.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            return ffmpeg.waitFor() == 0 ? 1 : 0;
        } catch (IOException | InterruptedException e) {
            return 0;
        } finally {
            frames.delete();
        }
    }
}
