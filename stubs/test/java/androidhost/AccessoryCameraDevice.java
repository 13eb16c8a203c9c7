// The accessory camera's plug (stand-in for the phone's USB accessory port with the camera in it):
// attaches the accessory to Robolectric's UsbManager, with its permission granted (as when the user
// has let the app use it), presses its take button, pulls it out. -Ddevices=accessory[=ARG], ARG a
// '+' list of: "ask" (permission not granted yet: the app asks), "take:S" (take button pressed S s
// into the run, on the main looper's clock), "unplug:S" (pulled out S s into the run); for a start of
// the camera screen without the host, "push:PATH:TYPE" hands it the device info that pushToOTGiOS
// would (devicePath, mediaType). The camera itself: com.jni.AccessoryCamera.
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.jni.AccessoryCamera;

import io.qualetor.tlotgcamera.utils.TLUtils;

import java.util.HashMap;

public class AccessoryCameraDevice {
    public static final UsbAccessory ACCESSORY =
            new UsbAccessory("Stand-in", "AccessoryCamera", "accessory camera", "1.0", "", "0001");

    public static void attach(Context context, String arg) {
        AccessoryCamera.takePressed = false;
        AccessoryCamera.covered = false;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(ACCESSORY);
        boolean ask = false;
        Handler user = new Handler(Looper.getMainLooper());
        for (String option : arg.split("\\+")) {
            String[] kv = option.trim().split(":");
            switch (kv[0]) {
                case "ask":
                    ask = true;
                    break;
                case "take":
                    user.postDelayed(() -> {
                        AccessoryCamera.takePressed = true;
                        System.out.println("accessory: take pressed");
                    }, ms(kv));
                    break;
                case "unplug":
                    user.postDelayed(() -> unplug(context), ms(kv));
                    break;
                case "push":
                    HashMap<Object, Object> info = new HashMap<>();
                    info.put("devicePath", kv[1]);
                    info.put("mediaType", Integer.valueOf(kv[2]));
                    TLUtils.getInstance().deviceInfo = info;
                    break;
                case "":
                    break;
                default:
                    throw new IllegalArgumentException("accessory: unknown option " + option);
            }
        }
        if (!ask) {
            shadowOf(usbManager).grantPermission(ACCESSORY);
        }
    }

    /** Pulls the accessory out. */
    public static void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(null);
        System.out.println("accessory: unplugged");
    }

    static long ms(String[] option) {
        return (long) (Double.parseDouble(option[1]) * 1000);
    }
}
