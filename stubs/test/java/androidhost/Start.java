// The start (the host's part, a stand-in for the Android system and the Flutter/Dart side): a
// Robolectric launch class that runs one program as its user would. Run it as
//   mvn -q test -Dtest=androidhost.Start -Dprogram=P1 -Dseconds=10 [-Ddevices=...] [-Ddart=...] [-Dshot=FILE]
// It launches the program's activity, answers permission requests with Allow (-Ddeny=PERM,... taps
// Deny for those), starts each activity that the app starts and resumes the one below when it
// finishes, runs the main looper for -Dseconds, lists the files in Pictures/ and Movies/, and saves a
// PNG of the top window with -Dshot. -Ddevices attaches stand-in devices: a comma list of NAME or
// NAME=ARG, NAME being a class androidhost.<Name>CameraDevice with a static attach(Context, String).
// -Ddart (or -Dsteps) is a ';' list of steps: "wait SECONDS", "click VIEW_ID_NAME", "shot FILE", or,
// for P1, a Dart call "[CHANNEL:]method key=value ..." (numbers become Integer, %20 a space) on
// "flutter_native" unless a channel is named; results and the events of "native_flutter" and
// "VIDEO_SAVING_SUCCEED" are printed when they arrive.
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@RunWith(Start.Runner.class)
public class Start {
    static final String[][] PROGRAMS = {
            {"P1", "io.qualetor.app.smartcamera.MainActivity", null},
            {"P2", "com.rennedor.MainActivity", "com.rennedor.config.Apps"},
            {"P3", "io.qualetor.otgcamera.MainActivity", null},
            {"P4", "io.qualetor.wificamera.PlayStreamActivity", null},
    };

    /** Picks the program's application class (P2 runs under com.rennedor.config.Apps). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            // Robolectric 4.18 no longer asks buildGlobalConfig (its default provider is set already):
            // hand the global config to the configurer through the injector.
            super(testClass, defaultInjector().bind(org.robolectric.pluginapi.config.GlobalConfigProvider.class,
                    Runner::globalConfig).build());
        }

        @SuppressWarnings("unchecked")
        static Config globalConfig() {
            Config config = new Config.Builder().build();
            String app = program()[2];
            if (app == null) {
                return config;
            }
            try {
                return new Config.Builder(config)
                        .setApplication((Class<? extends Application>) Class.forName(app)).build();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String[] program() {
        String name = System.getProperty("program", "P1");
        for (String[] p : PROGRAMS) {
            if (p[0].equalsIgnoreCase(name) || p[1].equals(name)) {
                return p;
            }
        }
        return new String[]{name, name, null};
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();
    private final List<String> denied = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        offline();
        String deny = System.getProperty("deny", "");
        if (!deny.isEmpty()) {
            denied.addAll(Arrays.asList(deny.split(",")));
        }
        attachDevices(app, System.getProperty("devices", ""));
        launch(new Intent(app, Class.forName(program()[1])));
        Dart dart = program()[0].equals("P1") ? new Dart(stack.peek().get()) : null;
        String steps = System.getProperty("dart", System.getProperty("steps", ""));
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                step(step, dart);
            }
        }
        runFor(Double.parseDouble(System.getProperty("seconds", "5")));
        String shot = System.getProperty("shot");
        if (shot != null) {
            shot(shot);
        }
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
            listFiles(Environment.getExternalStoragePublicDirectory(dir));
        }
        System.out.println("start: done, top activity " + (stack.isEmpty() ? "none" : top().getClass().getName()));
    }

    private static void listFiles(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                listFiles(file);
            } else {
                System.out.println("start: file " + file + " (" + file.length() + " bytes)");
            }
        }
    }

    /** The emulated device has no network, so no App Center log leaves the machine. */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
    }

    /** Attaches the stand-in devices named in a comma list of NAME or NAME=ARG. */
    public static void attachDevices(Context context, String devices) throws Exception {
        for (String device : devices.split(",")) {
            device = device.trim();
            if (device.isEmpty()) {
                continue;
            }
            int eq = device.indexOf('=');
            String name = eq < 0 ? device : device.substring(0, eq);
            String arg = eq < 0 ? "" : device.substring(eq + 1);
            Class<?> type = Class.forName("androidhost." + Character.toUpperCase(name.charAt(0))
                    + name.substring(1) + "CameraDevice");
            type.getMethod("attach", Context.class, String.class).invoke(null, context, arg);
            System.out.println("start: attached " + device);
        }
    }

    private void step(String step, Dart dart) throws Exception {
        String[] words = step.split("\\s+");
        switch (words[0]) {
            case "wait":
                runFor(Double.parseDouble(words[1]));
                break;
            case "click":
                View view = top().findViewById(top().getResources()
                        .getIdentifier(words[1], "id", top().getPackageName()));
                if (view == null) {
                    throw new IllegalArgumentException("no view " + words[1] + " in " + top());
                }
                System.out.println("start: click " + words[1]);
                view.performClick();
                runFor(0.1);
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                if (dart == null) {
                    throw new IllegalArgumentException("unknown step " + step);
                }
                dart.call(words);
                runFor(0.1);
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: activity " + type.getName());
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(controller);
        controller.setup();
        if (below != null) {
            below.stop();
        }
    }

    /** Runs the main looper in step with real time, playing the system's part as it goes. */
    public void runFor(double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            systemTick();
        } while (System.nanoTime() < end);
    }

    private void systemTick() throws Exception {
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request != null && answered.put(request, true) == null) {
                answerPermissions(c.get(), request);
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() == null) {
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    System.out.println("start: not handled " + started);
                }
                continue;
            }
            launch(started);
        }
        while (!stack.isEmpty() && (top().isFinishing() || top().isDestroyed())) {
            ActivityController<? extends Activity> done = stack.pop();
            System.out.println("start: finished " + done.get().getClass().getName());
            if (!done.get().isDestroyed()) {
                done.pause().stop().destroy();
            }
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
    }

    private void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request) throws Exception {
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean allow = !denied.contains(permissions[i]);
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            System.out.println("start: permission " + permissions[i] + (allow ? " allowed" : " denied"));
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    private void shot(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: saved " + file);
    }

    /** The Dart side of P1: listens on the event channels and calls the host's methods. */
    static final class Dart {
        private final DartExecutor executor;

        Dart(Activity activity) {
            executor = ((FlutterActivity) activity).getFlutterEngine().getDartExecutor();
            listen("native_flutter");
            listen("VIDEO_SAVING_SUCCEED");
        }

        private void listen(String channel) {
            EventChannel.EventSink sink = new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    System.out.println("dart: event " + channel + ": " + event);
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println("dart: event error " + channel + ": " + code + " " + message);
                }

                @Override
                public void endOfStream() {
                    System.out.println("dart: end of " + channel);
                }
            };
            executor.listen(channel, null, sink);
        }

        void call(String[] words) {
            String channel = "flutter_native";
            String method = words[0];
            int colon = method.indexOf(':');
            if (colon >= 0) {
                channel = method.substring(0, colon);
                method = method.substring(colon + 1);
            }
            HashMap<Object, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                String value = words[i].substring(eq + 1).replace("%20", " ");
                arguments.put(words[i].substring(0, eq), value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
            }
            String name = method;
            System.out.println("dart: call " + channel + ":" + method + " " + arguments);
            executor.invokeMethod(channel, method, arguments,
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            System.out.println("dart: result " + name + " -> " + result);
                        }

                        @Override
                        public void error(String code, String message, Object details) {
                            System.out.println("dart: error " + name + " -> " + code + " " + message);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("dart: not implemented " + name);
                        }
                    });
        }
    }
}
