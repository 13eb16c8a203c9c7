// Stand-in for the accessory SDK's camera data (com.jni, native accessory SDK): one frame and the
// device's flags, filled by cameraGet.
package com.jni.AOADeviceHandle;

public class AOADeviceCameraData {
    public byte[] data;             // JPEG frame
    public int take;                // 1 or 3: the device's take button was pressed
    public int zoom;
    public int changeCamera;
    public int motor;
    public int notice;
    public int mode;
    public int electricity;         // battery, percent
    public int poweroff;
    public int charging;
}
