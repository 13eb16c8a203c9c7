package io.qualetor.otgcamera.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * One attached USB camera as OTGPlayActivity tracks it: the USB device, the opened connection and
 * camera, and the setup state it has reached.
 */
public class UVCDevice {
    public enum State {
        statePermissionNotAsked,
        statePermissionAsked,
        statePermissionGranted,
        statePermissionDenied,
        stateVideoInitialized,
        stateVideoStarted,
        stateVideoStopped,
        stateVideoError,
        stateErrorDialogDisplayed,
        stateCameraReset,
        stateDeviceGone
    }

    // Frame format used when the camera's saved preferences name none.
    static final int defaultFrameWidth = 1280;
    static final int defaultFrameHeight = 720;
    static final int defaultFps = 30;

    public final UsbDevice device;
    public final String deviceName;
    public final int vid;
    public final int pid;
    public State state = State.statePermissionNotAsked;
    public int errorCode = 0;
    public UsbDeviceConnection connection;
    public USBCamera usbCamera;
    public int streamingInterface;
    public String serialNumber;
    public String productName;
    public String manufacturerName;
    public int paneIndex;
    public USBCameraPreview previewPane;

    public UVCDevice(UsbDevice device) {
        this.device = device;
        deviceName = device.getDeviceName();
        vid = device.getVendorId();
        pid = device.getProductId();
    }

    // Fills in the frame format the preferences leave unset.
    public void setDefaultPreferences(USBCameraPreferences preferences) {
        if (preferences.mFrameWidth == 0)
            preferences.mFrameWidth = defaultFrameWidth;
        if (preferences.mFrameHeight == 0)
            preferences.mFrameHeight = defaultFrameHeight;
        if (preferences.mFps == 0)
            preferences.mFps = defaultFps;
    }

    // Stops the camera and closes it and its USB connection.
    public void shutdown() {
        if (usbCamera != null) {
            usbCamera.stopStreaming();
            usbCamera.close();
            usbCamera = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    // Closes the camera with a reset of the USB host; the activity drops the device and finds it again.
    public void resetDevice() {
        if (usbCamera != null) {
            usbCamera.stopStreaming();
            usbCamera.reset();
            usbCamera = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        state = State.stateCameraReset;
    }
}
