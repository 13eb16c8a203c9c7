// Stand-in for a USB video class (UVC) camera plugged into the phone (the host's part): attach puts a
// video-class UsbDevice on Robolectric's UsbManager (no permission yet) and announces it the way the
// system does; the camera itself (its streaming interface, frame formats and controls with their
// values) is what ShadowUSBCamera, the stand-in of the native UVC library, talks to. detach pulls it.
// Start: -Ddevices=uvc[=ARG], ARG a '+' list of: "nostream" (a camera whose descriptors lack the video
// streaming interface), "plug:S" (plugged in S s into the run, on the main looper's clock, instead of
// before the launch), "unplug:S" (pulled out S s into the run).
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class UvcCameraDevice {
    public static final int cameraTerminalId = 1;
    public static final int processingUnitId = 2;

    /** The attached camera, null when none is. */
    public static volatile UvcCameraDevice camera;

    public final UsbDevice usbDevice;
    public final int vid = 0x0c45, pid = 0x6366;
    public final String manufacturer = "Stand-in", product = "UVC Camera", serial = "SN0001";
    public final int[] streamingInterfaces;
    /** Format name -> frame types {bFrameIndex, width, height, interval in 100 ns}. */
    public final Map<String, int[][]> formats = new LinkedHashMap<>();
    /** (unit << 8 | control) -> control. */
    public final Map<Integer, Control> controls = new LinkedHashMap<>();

    /** A control of a unit: size in bytes, signedness, GET_INFO bits, range, step, default, value. */
    public static class Control {
        public final int size;
        public final boolean signed;
        public final int info = 3; // GET and SET supported
        public final long min, max, res, def;
        public long cur;

        public Control(int size, boolean signed, long min, long max, long res, long def) {
            this.size = size;
            this.signed = signed;
            this.min = min;
            this.max = max;
            this.res = res;
            this.def = def;
            cur = def;
        }
    }

    public UvcCameraDevice(String arg) {
        boolean noStreaming = Arrays.asList(arg.split("\\+")).contains("nostream");
        streamingInterfaces = noStreaming ? new int[0] : new int[]{1};
        formats.put("MJPEG", new int[][]{{1, 1920, 1080, 333333}, {2, 1280, 720, 333333}, {3, 640, 480, 333333}});
        formats.put("YUY2", new int[][]{{1, 640, 480, 333333}});
        // Processing unit controls, numbered as the native library numbers them.
        controls.put(processingUnitId << 8 | 0, new Control(2, true, -64, 64, 1, 0));        // brightness
        controls.put(processingUnitId << 8 | 1, new Control(2, false, 0, 95, 1, 32));        // contrast
        controls.put(processingUnitId << 8 | 2, new Control(2, true, -2000, 2000, 100, 0));  // hue
        controls.put(processingUnitId << 8 | 3, new Control(2, false, 0, 100, 1, 64));       // saturation
        controls.put(processingUnitId << 8 | 5, new Control(2, false, 100, 300, 1, 100));    // gamma
        controls.put(processingUnitId << 8 | 6, new Control(2, false, 2800, 6500, 1, 4600)); // white balance temperature
        controls.put(processingUnitId << 8 | 0x0c, new Control(1, false, 0, 1, 1, 1));      // white balance auto
        controls.put(processingUnitId << 8 | 8, new Control(2, false, 0, 2, 1, 1));          // backlight compensation

        UsbConfiguration configuration = new UsbConfiguration(1, "Video", 0x80, 250);
        UsbInterface control = new UsbInterface(0, 0, "Video Control", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbInterface streaming = new UsbInterface(1, 0, "Video Streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 6)});
        streaming.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, 3072, 1)});
        configuration.setInterfaces(noStreaming ? new UsbInterface[]{control} : new UsbInterface[]{control, streaming});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, UsbConstants.USB_CLASS_MISC, 2, 1,
                manufacturer, product, "1.00", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    public static void attach(Context context, String arg) {
        boolean later = false;
        Handler user = new Handler(Looper.getMainLooper());
        for (String option : arg.split("\\+")) {
            String[] kv = option.trim().split(":");
            if (kv[0].equals("plug")) {
                later = true;
                user.postDelayed(() -> plug(context, arg), AccessoryCameraDevice.ms(kv));
            } else if (kv[0].equals("unplug")) {
                user.postDelayed(() -> detach(context), AccessoryCameraDevice.ms(kv));
            }
        }
        if (!later) {
            plug(context, arg);
        }
    }

    private static void plug(Context context, String arg) {
        System.out.println("uvc: plugged");
        camera = new UvcCameraDevice(arg);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera.usbDevice, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.usbDevice));
    }

    public static void detach(Context context) {
        System.out.println("uvc: unplugged");
        UvcCameraDevice gone = camera;
        camera = null;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(gone.usbDevice);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, gone.usbDevice));
    }
}
