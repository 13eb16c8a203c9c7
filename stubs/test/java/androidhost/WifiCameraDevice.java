// Stand-in for the Wi-Fi camera (a device): an MJPEG server on 127.0.0.1 that serves generated 640x480
// JPEG frames, 10 a second, as multipart/x-mixed-replace at /?action=stream. attach(context, "PORT")
// starts it (port 8080 by default, 0 for any free one), points PlayStreamActivity's "device_address"
// setting at it, and mounts the phone's shared storage, where the camera's photos and videos go.
package androidhost;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class WifiCameraDevice {
    public static final int DEFAULT_PORT = 8080;
    private static ServerSocket server;

    public static synchronized void attach(Context context, String arg) throws IOException {
        int port = arg.isEmpty() ? DEFAULT_PORT : Integer.parseInt(arg);
        if (server == null || (port != 0 && port != server.getLocalPort())) {
            if (server != null) {
                server.close();
            }
            server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
            ServerSocket listening = server;
            daemon(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket client = listening.accept();
                        daemon(() -> serve(client));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        }
        context.getSharedPreferences("wifi_camera", Context.MODE_PRIVATE).edit()
                .putString("device_address", "127.0.0.1:" + port()).commit();
        // The shared storage: one root for Environment's public folders and for FileProvider's external-path.
        Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The port the camera listens on. */
    public static int port() {
        return server.getLocalPort();
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "wifi-camera");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket client) {
        try (Socket socket = client; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); ) {
                header = in.readLine();
            }
            if (request == null || !request.startsWith("GET /?action=stream ")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n"
                    + "Cache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int n = 0; ; n++) {
                byte[] jpeg = frame(n);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the viewer closed the stream
        }
    }

    /** Frame n: a grey scene with a bar that moves across it. */
    static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.ORANGE);
        g.fillRect((n * 16) % 640, 0, 40, 480);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
