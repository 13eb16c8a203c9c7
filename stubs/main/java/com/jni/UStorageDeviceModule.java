// Stand-in for the accessory SDK (com.jni, a native library that talks to the accessory camera over
// Android Open Accessory): opens the accessory found in UsbManager, reports through the status
// callback, reads frames and flags from the accessory camera (AccessoryCamera), records them as an
// MJPEG AVI (ffmpeg), and reports the device's going away.
package com.jni;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.jni.AOADeviceHandle.AOADeviceCameraConfig;
import com.jni.AOADeviceHandle.AOADeviceCameraData;
import com.jni.AOADeviceHandle.AOADevicePlugHandle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class UStorageDeviceModule {
    private static final UStorageDeviceModule instance = new UStorageDeviceModule();

    public final CommandHandle gStorageCommandHandle = new CommandHandle();

    private UsbManager usbManager;
    private UsbAccessory accessory;
    private AOADevicePlugHandle.IFileSystemInitSucc callback;
    private volatile Object session;            // the open accessory; null when none

    public static UStorageDeviceModule getInstance() {
        return instance;
    }

    /**
     * Opens the accessory (on a worker thread): reports device input (type 0), then, after the
     * handshake, input end (type 1, result 0 or -1).
     */
    public int initUStorageDeviceModuleWithAOA(Context context, UsbAccessory usbAccessory,
                                               AOADevicePlugHandle.IFileSystemInitSucc succ) {
        synchronized (this) {
            callback = succ;
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            accessory = usbAccessory;
        }
        succ.fileSystemInitType(0, 0, 1);
        // the accessory answers the handshake once its camera has started: 500 ms on the phone's clock
        long answer = SystemClock.uptimeMillis() + 500;
        while (SystemClock.uptimeMillis() < answer) {
            AccessoryCamera.sleep(10);
        }
        boolean ok = false;
        if (usbManager.hasPermission(usbAccessory) && attached()) {
            try {
                ParcelFileDescriptor fd = usbManager.openAccessory(usbAccessory);
                ok = fd != null;
                if (fd != null) {
                    fd.close();
                }
            } catch (IOException | RuntimeException e) {
                ok = false;
            }
        }
        if (ok && session == null) {
            watch(session = new Object());
        }
        succ.fileSystemInitType(1, ok ? 0 : -1, 1);
        return ok ? 0 : -1;
    }

    /** This SDK drives the accessory camera only: no OTG disk. */
    public int initUStorageDeviceModuleWithOTG(Context context, UsbDevice usbDevice,
                                               AOADevicePlugHandle.IFileSystemInitSucc succ) {
        return -1;
    }

    /** No virtual disk either. */
    public int initUStorageDeviceModuleWithVirtualDisk() {
        return -1;
    }

    /** Closes the accessory (and a recording). */
    public void destoryUStorageDeviceModule() {
        session = null;
        gStorageCommandHandle.stopAviVideoRecord();
    }

    private boolean attached() {
        UsbAccessory[] list = usbManager.getAccessoryList();
        return list != null && Arrays.asList(list).contains(accessory);
    }

    /** While the accessory is open, checks that it is still attached; reports output (2, 3) when it goes. */
    private void watch(Object mine) {
        new Thread("accessory") {
            @Override
            public void run() {
                while (session == mine && attached()) {
                    AccessoryCamera.sleep(100);
                }
                synchronized (UStorageDeviceModule.this) {
                    if (session != mine) {
                        return;
                    }
                    session = null;
                }
                gStorageCommandHandle.stopAviVideoRecord();
                callback.fileSystemInitType(2, 0, 1);
                callback.fileSystemInitType(3, 0, 1);
            }
        }.start();
    }

    /** The SDK's commands to the open accessory. */
    public class CommandHandle {
        private Process recorder;
        private OutputStream recording;

        /** Sets size and frame rate; 0 if the camera supports the size, else -1. */
        public int cameraConfigSet(AOADeviceCameraConfig config, int channel) {
            return AccessoryCamera.configure(config.wWidth, config.wHeight, config.dwFrameInterval) ? 0 : -1;
        }

        /**
         * Reads the next frame and the device's flags: the frame's length, 0 when no frame came in
         * the read time, -1 when no accessory is open.
         */
        public int cameraGet(AOADeviceCameraData out) {
            if (session == null) {
                AccessoryCamera.sleep(100);
                return -1;
            }
            byte[] frame = AccessoryCamera.nextFrame();
            if (frame == null) {
                return 0;
            }
            out.data = frame;
            out.take = AccessoryCamera.take();
            out.zoom = AccessoryCamera.zoom;
            out.mode = AccessoryCamera.mode;
            out.electricity = AccessoryCamera.electricity;
            out.charging = AccessoryCamera.charging;
            record(frame);
            return frame.length;
        }

        /** Starts writing the frames that cameraGet reads into an MJPEG AVI at path; 0 on success. */
        public synchronized int startAviVideoRecord(String path, int width, int height, int channel) {
            stopAviVideoRecord();
            String fps = String.valueOf(1000 / AccessoryCamera.intervalMs());
            try {
                recorder = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "mjpeg",
                        "-framerate", fps, "-i", "-", "-c:v", "copy", path).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                recording = recorder.getOutputStream();
                return 0;
            } catch (IOException e) {
                recorder = null;
                return -1;
            }
        }

        /** Ends the recording and waits until the AVI is written. */
        public synchronized int stopAviVideoRecord() {
            if (recorder == null) {
                return -1;
            }
            Process process = recorder;
            recorder = null;
            try {
                recording.close();
                return process.waitFor() == 0 ? 0 : -1;
            } catch (IOException | InterruptedException e) {
                process.destroy();
                return -1;
            }
        }

        private synchronized void record(byte[] frame) {
            if (recorder != null) {
                try {
                    recording.write(frame);
                } catch (IOException e) {
                    recorder.destroy();
                }
            }
        }
    }
}
