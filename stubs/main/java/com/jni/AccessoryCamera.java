// Stand-in for the accessory camera itself (the device behind the accessory SDK): its sensor makes
// JPEG frames of the configured size at the configured rate, its take button sets the take flag
// for one frame, and it reports zoom, mode and battery. The device hook presses the button or
// covers the sensor (no frames). The app reads the flag from the shared frame data when its main
// thread handles a frame, so around a press the camera waits for the main thread to catch up.
package com.jni;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

public final class AccessoryCamera {
    private static final int[][] SIZES = {{1280, 720}, {640, 480}};
    private static final int CYCLE = 8;

    private static int width = 640, height = 480;
    private static long intervalMs = 40;
    private static byte[][] frames = new byte[CYCLE][];
    private static int next;
    private static boolean reported;            // the last frame carried a press

    public static volatile boolean takePressed;
    public static volatile boolean covered;
    public static volatile int zoom = 1, mode = 2, electricity = 80, charging;

    private AccessoryCamera() {
    }

    /** Takes the size and the frame interval (100 ns units) if the sensor supports the size. */
    static synchronized boolean configure(int w, int h, int interval) {
        for (int[] size : SIZES) {
            if (size[0] == w && size[1] == h) {
                if (w != width || h != height) {
                    frames = new byte[CYCLE][];
                }
                width = w;
                height = h;
                intervalMs = interval > 0 ? Math.max(1, interval / 10000) : 40;
                return true;
            }
        }
        return false;
    }

    static long intervalMs() {
        return intervalMs;
    }

    /** Waits one frame interval and returns the next frame, or null while the sensor is covered. */
    static byte[] nextFrame() {
        sleep(intervalMs);
        if (covered) {
            return null;
        }
        synchronized (AccessoryCamera.class) {
            int i = next++ % CYCLE;
            if (frames[i] == null) {
                frames[i] = render(i);
            }
            return frames[i];
        }
    }

    /**
     * The take flag of one frame: 1 once after a press. The frame with the press, and the one after,
     * wait until the app's main thread has handled the frames before them, so the flag stays up until
     * the app has read it and no earlier frame reads it.
     */
    static int take() {
        if (takePressed || reported) {
            while (!Looper.getMainLooper().getQueue().isIdle()) {
                sleep(5);
            }
        }
        boolean pressed = takePressed;
        takePressed = false;
        reported = pressed;
        return pressed ? 1 : 0;
    }

    /** A grey gradient with a red band at the left edge and a white bar that moves frame by frame. */
    private static byte[] render(int i) {
        int[] pixels = new int[width * height];
        int bar = i * width / CYCLE;
        for (int y = 0; y < height; y++) {
            int grey = 40 + 160 * y / height;
            for (int x = 0; x < width; x++) {
                int c = x < width / 8 ? 0xffd02020
                        : (x >= bar && x < bar + width / 16) ? 0xffffffff
                        : 0xff000000 | grey << 16 | grey << 8 | grey;
                pixels[y * width + x] = c;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
