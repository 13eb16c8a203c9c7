package io.qualetor.otgcamera.utils;

import java.util.HashMap;

/**
 * Holds the information of the device being shown, set by whoever opens OTGPlayActivity.
 */
public class DeviceInfoUtil {
    private static final DeviceInfoUtil sInstance = new DeviceInfoUtil();

    public HashMap<?, ?> deviceInfo = new HashMap<>();

    public static DeviceInfoUtil getInstance() {
        return sInstance;
    }
}
