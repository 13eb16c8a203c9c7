// The accessory camera's plug (stand-in for the phone's USB accessory port with the camera in it):
// attaches the accessory to Robolectric's UsbManager, with its permission granted (as when the user
// has let the app use it), presses its take button, pulls it out. -Ddevices=accessory[=ARG], ARG a
// '+' list of: "ask" (permission not granted yet: the app asks), "take:S" (take button pressed S s
// after the start), "unplug:S" (pulled out S s after the start). The camera itself: com.jni.AccessoryCamera.
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.jni.AccessoryCamera;

import java.util.Timer;
import java.util.TimerTask;

public class AccessoryCameraDevice {
    public static final UsbAccessory ACCESSORY =
            new UsbAccessory("Stand-in", "AccessoryCamera", "accessory camera", "1.0", "", "0001");

    public static void attach(Context context, String arg) {
        AccessoryCamera.takePressed = false;
        AccessoryCamera.covered = false;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(ACCESSORY);
        boolean ask = false;
        Timer timer = new Timer("accessory plug", true);
        for (String option : arg.split("\\+")) {
            String[] kv = option.trim().split(":");
            long ms = kv.length > 1 ? (long) (Double.parseDouble(kv[1]) * 1000) : 0;
            switch (kv[0]) {
                case "ask":
                    ask = true;
                    break;
                case "take":
                    timer.schedule(task(() -> AccessoryCamera.takePressed = true), ms);
                    break;
                case "unplug":
                    timer.schedule(task(() -> unplug(context)), ms);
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

    private static TimerTask task(Runnable run) {
        return new TimerTask() {
            @Override
            public void run() {
                run.run();
            }
        };
    }
}
