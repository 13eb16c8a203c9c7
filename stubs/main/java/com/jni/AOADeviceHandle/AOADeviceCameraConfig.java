// Stand-in for the accessory SDK's camera configuration (com.jni, native accessory SDK).
package com.jni.AOADeviceHandle;

public class AOADeviceCameraConfig {
    public int bFormatType;         // 1 MJPEG
    public int wWidth;
    public int wHeight;
    public int dwFrameInterval;     // in 100 ns units (400000 = 40 ms, 25 frames/s)
}
