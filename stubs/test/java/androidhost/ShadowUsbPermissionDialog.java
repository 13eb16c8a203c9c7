// Stand-in for the system's USB permission dialog (the host's part; Robolectric's UsbManager does not
// answer requestPermission): a user taps Allow, so the permission is granted and the app's
// PendingIntent is sent with the device or accessory and EXTRA_PERMISSION_GRANTED, from the main looper.
package androidhost;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        grantPermission(device);
        answer(pi, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
        grantPermission(accessory);
        answer(pi, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
    }

    private static void answer(PendingIntent pi, Intent intent) {
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, intent);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
