// The start (the host's part, a stand-in for the Android system and the Flutter/Dart side): a
// Robolectric launch class that runs one program as its user would. Run it as
//   mvn -q test -Dtest=androidhost.Start -Dprogram=P1 -Dseconds=10 [-Ddevices=...] [-Ddart=...] [-Dshot=FILE]
// It launches the program's activity, answers permission requests with Allow (-Ddeny=PERM,... taps
// Deny for those), starts each activity that the app starts and resumes the one below when it
// finishes, prints each toast shown, runs the main looper for -Dseconds, lists the files in Pictures/
// and Movies/, and saves a PNG of the top window (and the showing dialog over it) with -Dshot.
// -Ddevices attaches stand-in devices: a comma list of NAME or NAME=ARG, NAME being a class androidhost.<Name>CameraDevice with a static attach(Context, String).
// -Dmedia=FILE copies FILE into Pictures/WiFi_Camera/ (a .mp4 into Movies/WiFi_Camera/) and hands the
// program's activity its MediasInfo as the extra "mediaInfo", as the gallery does.
// -Ddart (or -Dsteps) is a ';' list of steps: "wait SECONDS", "click VIEW_ID_NAME" (a view of the top
// activity, else of the showing dialog; "android:NAME" for a framework id), "back" (the back key),
// "menu TITLE" (that item of the showing popup menu), "tap VIEW_ID_NAME", "pinch VIEW_ID_NAME FACTOR",
// "drag VIEW_ID_NAME DX DY" (a finger's touches), "battery PERCENT [charging]" (the system's battery
// broadcast), "shot FILE", or, for P1, a Dart call "[CHANNEL:]method key=value ..." (numbers become
// Integer, %20 a space) on "flutter_native" unless a channel is named; results and the events of
// "native_flutter" and "VIDEO_SAVING_SUCCEED" are printed when they arrive.
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.qualetor.wificamera.models.MediasInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        offline();
        String deny = System.getProperty("deny", "");
        if (!deny.isEmpty()) {
            denied.addAll(Arrays.asList(deny.split(",")));
        }
        attachDevices(app, System.getProperty("devices", ""));
        Intent intent = new Intent(app, Class.forName(program()[1]));
        String media = System.getProperty("media");
        if (media != null) {
            intent.putExtra("mediaInfo", media(new File(media)));
        }
        launch(intent);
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

    /**
     * Copies a photo or video where the Wi-Fi camera keeps them (a video where the media store, which
     * indexes it as the media scanner does, places it) and describes it as its gallery does.
     */
    private static MediasInfo media(File file) throws IOException {
        boolean video = file.getName().toLowerCase().endsWith(".mp4");
        String type = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        File copy = new File(Environment.getExternalStoragePublicDirectory(type), "WiFi_Camera/" + file.getName());
        if (video) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Video.Media.RELATIVE_PATH, type + "/WiFi_Camera/");
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            try (Cursor row = resolver.query(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values),
                    new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                copy = new File(row.getString(0));
            }
        }
        copy.getParentFile().mkdirs();
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new MediasInfo(copy.getPath(), copy.getName(), video ? 2 : 1);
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
                View view = find(words[1]);
                System.out.println("start: click " + words[1]);
                view.performClick();
                runFor(0.1);
                break;
            case "back":
                System.out.println("start: back");
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                runFor(0.1);
                break;
            case "menu":
                menu(step.substring(step.indexOf(' ') + 1).trim());
                runFor(0.1);
                break;
            case "tap":
                touch(find(words[1]), 1, 0, 0);
                runFor(0.5);
                break;
            case "pinch":
                touch(find(words[1]), Float.parseFloat(words[2]), 0, 0);
                runFor(0.1);
                break;
            case "drag":
                touch(find(words[1]), 1, Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                runFor(0.1);
                break;
            case "battery":
                boolean charging = words.length > 2 && words[2].equals("charging");
                System.out.println("start: battery " + words[1] + "%" + (charging ? " charging" : ""));
                RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[1]))
                        .putExtra(BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(BatteryManager.EXTRA_STATUS, charging
                                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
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

    /** The view with that id in the top activity, else in the showing dialog ("android:NAME": a framework id). */
    private View find(String name) {
        int colon = name.indexOf(':');
        int id = top().getResources().getIdentifier(name.substring(colon + 1), "id",
                colon < 0 ? top().getPackageName() : name.substring(0, colon));
        View view = id == 0 ? null : top().findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && id != 0 && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " in " + top());
        }
        return view;
    }

    /** Taps the item with that title in the list of the showing popup menu. */
    private static void menu(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup == null || !popup.isShowing() ? null : listIn(popup.getContentView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                System.out.println("start: menu " + title);
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * A finger on the view's centre that moves by dx, dy, or two fingers 200 px apart whose distance
     * grows by factor, in ten moves, then lifted (no move: a tap).
     */
    private static void touch(View view, float factor, float dx, float dy) {
        System.out.println("start: touch " + view.getResources().getResourceEntryName(view.getId()));
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int count = factor != 1 ? 2 : 1;
        float spread = count == 2 ? 100 : 0;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(down, 0, MotionEvent.ACTION_DOWN, x, y, 1, spread));
        if (count == 2) {
            view.dispatchTouchEvent(fingers(down, 0, MotionEvent.ACTION_POINTER_DOWN | second, x, y, 2, spread));
        }
        for (int i = 1; i <= (count == 2 || dx != 0 || dy != 0 ? 10 : 0); i++) {
            float f = i / 10f;
            view.dispatchTouchEvent(fingers(down, i * 16, MotionEvent.ACTION_MOVE, x + dx * f, y + dy * f, count,
                    spread * (1 + (factor - 1) * f)));
        }
        spread *= factor;
        if (count == 2) {
            view.dispatchTouchEvent(fingers(down, 176, MotionEvent.ACTION_POINTER_UP | second, x, y, 2, spread));
        }
        view.dispatchTouchEvent(fingers(down, 192, MotionEvent.ACTION_UP, x + dx, y + dy, 1, spread));
    }

    /** A touch event of count fingers on a line through x, y: the first spread px left of it, the second right. */
    private static MotionEvent fingers(long down, long after, int action, float x, float y, int count, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[properties.length];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -spread : spread);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, down + after, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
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
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("start: toast " + ShadowToast.getTextOfLatestToast());
        }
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
                    Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("start: not handled " + started
                            + (shared == null ? "" : " of " + shared + " " + shared.getExtras()));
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
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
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
            executor.listen(channel, null, event -> System.out.println("dart: event " + channel + ": " + event));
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
                arguments.put(words[i].substring(0, eq), value.matches("-?\\d+") ? Integer.valueOf(value) : value);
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
                        public void notImplemented() {
                            System.out.println("dart: not implemented " + name);
                        }
                    });
        }
    }
}
