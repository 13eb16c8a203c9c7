// Stand-in for the accessory SDK's plug handle (com.jni, native accessory SDK): its status callback.
package com.jni.AOADeviceHandle;

public class AOADevicePlugHandle {
    /**
     * Device status from the SDK: type 0 device input, 1 input end, 2 device output, 3 output end
     * (4..7 the same for a card); result -1 (input) or negative (input end) on failure; extra tells
     * the kind of device (0 OTG, 1 accessory, 2 virtual disk).
     */
    public interface IFileSystemInitSucc {
        void fileSystemInitType(int type, int result, int extra);
    }
}
