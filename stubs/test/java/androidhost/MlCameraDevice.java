// Stand-in for the ML Wi-Fi camera as a user handles it: plugs it in (NativeLibs' stand-in camera), presses
// its remote keys (a UDP datagram to the app's command port on 127.0.0.1) and takes it away.
// -Ddevices=ml=MODEL[+battery=MV][+charging][+EVENT@SECONDS...], EVENT one of photo, record, zoomin,
// zoomout, detach, timed from the camera's first frame; e.g. ml=SA39A+battery=3400+record@4+record@8+detach@12.
package androidhost;

import android.content.Context;

import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.NativeLibs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

public class MlCameraDevice {
    private static final List<String> KEYS = Arrays.asList("photo", "record", "zoomin", "zoomout");

    public static void attach(Context context, String arg) {
        String[] parts = arg.split("\\+");
        NativeLibs.attachCamera(parts[0].isEmpty() ? "WF150" : parts[0]);
        int vol = 3900;
        boolean charging = false;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("battery=")) {
                vol = Integer.parseInt(part.substring(8));
            } else if (part.equals("charging")) {
                charging = true;
            } else {
                String[] event = part.split("@");
                later(event[0], (long) (Double.parseDouble(event[1]) * 1000));
            }
        }
        NativeLibs.setBattery(vol, charging);
    }

    public static void detach() {
        NativeLibs.detachCamera();
    }

    /** Presses a remote key: message 21 take photo, 22 record, 23 zoom in, 24 zoom out. */
    public static void pressKey(int what) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] key = {(byte) (what - 20)};
            socket.send(new DatagramPacket(key, 1, InetAddress.getLoopbackAddress(), CmdSocket.PORT));
        }
    }

    private static void later(String event, long millis) {
        if (!event.equals("detach") && !KEYS.contains(event)) {
            throw new IllegalArgumentException("unknown camera event " + event);
        }
        Thread thread = new Thread(() -> {
            try {
                while (NativeLibs.getFrameCount() == 0) {
                    Thread.sleep(50);
                }
                Thread.sleep(millis);
                System.out.println("camera: " + event);
                if (event.equals("detach")) {
                    detach();
                } else {
                    pressKey(21 + KEYS.indexOf(event));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
