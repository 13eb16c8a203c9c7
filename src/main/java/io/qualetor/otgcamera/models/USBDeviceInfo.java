/*
 * A serializable holder of the values sent with the "deviceInfo" extra. The sender fills it
 * through the setters, and the receiver reads the flag to learn which event it reports.
 */
package io.qualetor.otgcamera.models;

import java.io.Serializable;

/**
 * What IntubateFragment tells the host about the camera shown (broadcast extra "deviceInfo").
 */
public class USBDeviceInfo implements Serializable {
    /**
     * These field names and types form the serialized layout that the receiving side reads back.
     */
    private int deviceId;
    private int deviceVendorId;
    private String deviceName;
    private String deviceProductName;
    private String devicePath;
    private int deviceCount;
    /**
     * Stays 0, which is none of the codes listed at getFlag, until setFlag is called.
     */
    private int flag;

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceVendorId(int deviceVendorId) {
        this.deviceVendorId = deviceVendorId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceProductName(String deviceProductName) {
        this.deviceProductName = deviceProductName;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    // 1 camera list updated, 2 gallery, 3 back
    public int getFlag() {
        return flag;
    }
}
