/*
 * Drives the ML camera screen under Robolectric. open() attaches an MlCameraDevice by model name,
 * has MLCamera.connectToCamera start ImageViewActivity from a plain host activity, and waits for
 * the screen to log that it has the stream. Tests then press buttons or send remote keys through
 * MlCameraDevice.pressKey, and check views, toasts, broadcasts and the files saved under folder().
 * Results from background threads arrive through the main looper, so waits go through runUntil,
 * which idles that looper between checks. tearDown destroys the screens still alive, then detaches
 * the camera and stops the command socket.
 */
package com.rennedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import com.rennedor.config.Apps;
import com.rennedor.images.SurfaceView;
import com.rennedor.nativelibs.MLCamera;
import com.rennedor.nativelibs.MLUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import androidhost.MlCameraDevice;
import androidhost.ShadowDisplaySurfaceView;
import androidhost.Start;

/** The ML camera screen (M1-M6) and P2 (M7), on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Apps.class)
public class MlCameraTest {
    /**
     * Application of the test run, read in setUp; used to attach cameras, to read the broadcasts
     * sent and to grant permissions.
     */
    private Application app;
    /**
     * Every controller started through start(), in order; tests reach the latest screen by the
     * last index and m7's MainActivity by index 0, and tearDown destroys the ones not yet
     * destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Start.offline();
        // Storage writing is granted before any screen opens, since the tests expect photos and
        // videos to appear on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // A test may already have destroyed a screen itself, so the isDestroyed check skips
            // destroying it twice.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The camera and the command socket are shut after the screens, so each test starts by
        // attaching its own camera.
        MlCameraDevice.detach();
        MLCamera.cmdSocket.stopSocket();
    }

    /**
     * Checks the condition, and while it is false sleeps 20 ms and runs the messages waiting on
     * the main looper; once the deadline has passed it fails with "timed out". For seconds = 3 the
     * deadline is now plus 3,000,000,000 ns, so a condition that never comes true fails after
     * about 3 s.
     */
    static void runUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            // Without this idle, Robolectric's paused main looper would hold back anything posted
            // from camera threads, and the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets time pass while the main looper keeps running. The condition turns true once the end
     * time is passed, and runUntil gets a limit 5 s longer so it never times out: runFor(1.5) ends
     * after about 1.5 s, with the limit at 6.5 s.
     */
    static void runFor(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        runUntil(() -> System.nanoTime() > end, seconds + 5);
    }

    /** Opens the screen as the host does (MLCamera.connectToCamera) and waits for the stream. */
    private ImageViewActivity open(String camera, String model, int mediaType) throws Exception {
        // The first argument names the device attached; m5 and the battery tests add a first
        // battery reading to the SA39A name.
        MlCameraDevice.attach(app, camera);
        HashMap<String, Object> info = new HashMap<>();
        info.put("deviceDes", "Model: " + model);
        info.put("devicePath", "Test cam");
        // mediaType 2 is used by the recording test, 1 by the others.
        info.put("mediaType", mediaType);
        // A plain, fully set up host activity, so the intent that connectToCamera starts can be
        // read back from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MLCamera.connectToCamera(host, info);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The screen is built from that intent, so whatever connectToCamera put in it reaches the
        // screen.
        ImageViewActivity screen = start(Robolectric.buildActivity(ImageViewActivity.class, intent));
        // Polls Robolectric's log for the screen's tag for up to 10 s until HAS_GET_STREAM is
        // logged; tests begin their checks only after that.
        runUntil(() -> ShadowLog.getLogsForTag("ImageViewActivity").stream()
                .anyMatch(l -> l.msg.equals("handleMessage: HAS_GET_STREAM")), 10);
        return screen;
    }

    /**
     * The controller is kept for tearDown before setup runs, so even a screen whose setup throws
     * is still in screens.
     */
    private <T extends Activity> T start(ActivityController<T> controller) {
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * The folder the tests read saved photos and videos from, in the public Pictures directory.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SmartEndoscope/Testcam");
    }

    private static File[] files(String suffix) {
        // listFiles gives null when the folder does not exist yet; that becomes an empty array, so
        // a count before the first save reads 0 instead of throwing.
        File[] files = folder().listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    private boolean broadcast(String action) {
        // Looks through every broadcast the application has sent during the test, not just the
        // latest one.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** What the surface shows, as Robolectric's default (LEGACY) graphics describe the drawing. */
    private static String shown(View surface) {
        // Reads the custom shadow of the surface. Its shown field stays null until something has
        // been drawn, and the empty string then makes contains checks fail so callers keep
        // polling.
        ShadowDisplaySurfaceView display = Shadow.extract(surface);
        return display.shown == null ? "" : shadowOf(display.shown).getDescription();
    }

    @Test
    public void m1_streamOnSquareSurface() throws Exception {
        ImageViewActivity screen = open("SA39A", "SA39A", 1);
        View surface = screen.findViewById(R.id.yc_SurfaceView);
        // The side is the display width minus 100 pixels: on a display 1080 pixels wide, both
        // layout width and height must be 980.
        int size = screen.getResources().getDisplayMetrics().widthPixels - 100;
        assertEquals(size, surface.getLayoutParams().width);
        assertEquals(size, surface.getLayoutParams().height);
        // The description names the drawn bitmap, so this waits for a 640 by 480 frame to reach
        // the surface.
        runUntil(() -> shown(surface).contains("Bitmap (640 x 480)"), 3);
    }

    @Test
    public void m2_photoByButtonAndRemoteKey() throws Exception {
        ImageViewActivity screen = open("WF150", "WF150", 1);
        // The button saves the photo before performClick returns, so the file is counted at once
        // with no wait.
        screen.findViewById(R.id.takePhotoBtn).performClick();
        File[] photos = files(".jpg");
        assertEquals(1, photos.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        assertEquals(640, size.outWidth);
        assertEquals(480, size.outHeight);
        // The first photo is removed so the one taken by the key is the only .jpg, and the count
        // of 1 proves it.
        assertTrue(photos[0].delete());

        // Key 21 from the camera also takes a photo, but on another thread, hence the polling.
        MlCameraDevice.pressKey(21);
        runUntil(() -> files(".jpg").length == 1, 5);
    }

    @Test
    public void m3_recordConvertsAviToMp4() throws Exception {
        ImageViewActivity screen = open("WF150", "WF150", 2);
        View clock = screen.findViewById(R.id.bottom_record_time_view);
        screen.findViewById(R.id.videoBtn).performClick();
        // message 16 (recording started) is handled in a later second than the AVI was named in
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bottom_button_group).getVisibility());
        // Read while recording: videoPath is the AVI being written, whose name the MP4 must take.
        String avi = MLUtils.getInstance().videoPath;
        runFor(1.5);

        // Key 22 stops recording. isSavingVideo turns true while the AVI is converted, the clock
        // is hidden by then, and the flag must turn false again within 20 s.
        MlCameraDevice.pressKey(22);
        runUntil(() -> MLUtils.getInstance().isSavingVideo, 5);
        assertEquals(View.GONE, clock.getVisibility());
        runUntil(() -> !MLUtils.getInstance().isSavingVideo, 20);
        assertTrue(broadcast("VideoSaveSuccessed"));
        File[] videos = files(".mp4");
        assertEquals(1, videos.length);
        // Same base name with the extension swapped: X.avi must give X.mp4, and it must be the
        // only .mp4.
        assertEquals(new File(avi).getName().replace(".avi", ".mp4"), videos[0].getName());
        assertTrue(videos[0].length() > 0);
        // The AVI can be deleted later than the flag clears, so its absence is polled.
        runUntil(() -> !new File(avi).exists(), 5);
    }

    private static PopupMenu popupMenu(ImageViewActivity screen) throws Exception {
        // popupMenu is a private field of the screen, read by reflection; callers read it after
        // the popMenu button has been clicked.
        Field field = ImageViewActivity.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        return (PopupMenu) field.get(screen);
    }

    @Test
    public void m4_resolutionMenuOfWf150() throws Exception {
        ImageViewActivity screen = open("WF150", "WF150", 1);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT: unlike SA39A, WF150 gets a full-width surface
        // and no mirror button.
        assertEquals(-1, screen.findViewById(R.id.yc_SurfaceView).getLayoutParams().width);
        assertEquals(View.GONE, screen.findViewById(R.id.mirrorBtn).getVisibility());
        TextView menuButton = screen.findViewById(R.id.popMenu);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        menuButton.performClick();
        Menu menu = popupMenu(screen).getMenu();
        assertEquals(3, menu.size());
        assertEquals("640X480", menu.getItem(0).getTitle().toString());
        assertEquals("1280X720", menu.getItem(1).getTitle().toString());
        assertEquals("1920X1080", menu.getItem(2).getTitle().toString());

        ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
        assertEquals("Resolution is set successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("1280X720", menuButton.getText().toString());
        // Half a second lets the new resolution take hold before a photo is taken by remote key;
        // that photo must then be 1280 pixels wide.
        runFor(0.5);
        MlCameraDevice.pressKey(21);
        runUntil(() -> files(".jpg").length == 1, 5);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files(".jpg")[0].getPath(), size);
        assertEquals(1280, size.outWidth);
    }

    @Test
    public void m4_resolutionRefusedWhenCameraGone() throws Exception {
        ImageViewActivity screen = open("WF150", "WF150", 1);
        screen.findViewById(R.id.popMenu).performClick();
        Menu menu = popupMenu(screen).getMenu();
        // Detaching between opening the menu and choosing the item makes the setting fail, which
        // the toast below reports.
        MlCameraDevice.detach();
        ((MenuBuilder) menu).performItemAction(menu.getItem(2), 0);
        assertEquals("VResolution setting failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m5_lowBatteryMirrorRotateAndZoomKeys() throws Exception {
        ImageViewActivity screen = open("SA39A+battery=3400", "SA39A", 1);
        ImageView battery = screen.findViewById(R.id.battery_view);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // batteryTimerTask is private; running it by hand avoids waiting for its schedule.
        Field task = ImageViewActivity.class.getDeclaredField("batteryTimerTask");
        task.setAccessible(true);
        Runnable lowPowerCheck = (Runnable) task.get(screen);
        // the check runs once a minute: run it until the camera's first reading (3400) has come
        runUntil(() -> {
            lowPowerCheck.run();
            return "Your device is low power, please charge it in time".equals(ShadowToast.getTextOfLatestToast());
        }, 3);

        SurfaceView surface = screen.findViewById(R.id.yc_SurfaceView);
        ImageView mirror = screen.findViewById(R.id.mirrorBtn);
        mirror.performClick();
        // Mirroring sets isMirror, changes the button icon and adds a horizontal flip (scale -1.0
        // 1.0) to the drawing.
        assertTrue(surface.isMirror);
        assertEquals(R.drawable.ic_right, shadowOf(mirror.getDrawable()).getCreatedFromResId());
        runUntil(() -> shown(surface).contains("scale -1.0 1.0"), 3);
        ImageView rotate = screen.findViewById(R.id.rotaBtn);
        rotate.performClick();
        assertEquals(R.drawable.ic_change_active, shadowOf(rotate.getDrawable()).getCreatedFromResId());
        // The rotation appears after the flip in the drawing's description.
        runUntil(() -> shown(surface).contains("scale -1.0 1.0, rotate 90.0"), 3);
        String unzoomed = shown(surface);

        // The expected scale after each press. Key 23 raises it by 0.5 from 1 up to 2.5, so the
        // fourth press stays at 2.5; key 24 lowers it the same way, so the eighth press stays at
        // 1.
        float[] steps = {1.5f, 2f, 2.5f, 2.5f, 2f, 1.5f, 1f, 1f};
        for (int i = 0; i < steps.length; i++) {
            MlCameraDevice.pressKey(i < 4 ? 23 : 24);
            float scale = steps[i];
            runUntil(() -> surface.getCurrentScale() == scale, 3);
            // The drawing must match the unzoomed description exactly when the scale is back to 1,
            // and differ at any other scale.
            runUntil(() -> shown(surface).equals(unzoomed) == (scale == 1), 3);
            // The presses that hit a limit, the fourth up and the fourth down, must bring the ZOOM
            // MAX or ZOOM MIN toast.
            if (i == 3 || i == 7) {
                String toast = i == 3 ? "ZOOM MAX" : "ZOOM MIN";
                runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 3);
            }
        }
    }

    @Test
    public void batteryPackingAndIconBands() throws Exception {
        ImageViewActivity screen = open("SA39A+battery=4025", "SA39A", 1);
        ImageView battery = screen.findViewById(R.id.battery_view);
        // Each row holds a reading, a charging flag and the expected icon. Adjacent readings pin
        // the bands: 4025 gives ic_battery_4 and 4024 gives ic_battery_3; 3609 gives ic_battery_2
        // and 3608 gives ic_battery_1. A reading of 3000 while charging shows ic_charging.
        Object[][] bands = {{4025, false, R.drawable.ic_battery_4}, {4024, false, R.drawable.ic_battery_3},
                {3609, false, R.drawable.ic_battery_2}, {3608, false, R.drawable.ic_battery_1},
                {3499, false, R.drawable.ic_battery_warming}, {3000, true, R.drawable.ic_charging}};
        for (Object[] band : bands) {
            com.rennedor.nativelibs.NativeLibs.setBattery((Integer) band[0], (Boolean) band[1]);
            runUntil(() -> battery.getDrawable() != null
                    && shadowOf(battery.getDrawable()).getCreatedFromResId() == (Integer) band[2], 3);
        }
    }

    @Test
    public void batteryIconSetOnMainThreadUntilScreenDestroyed() throws Exception {
        ImageViewActivity screen = open("SA39A+battery=4025", "SA39A", 1);
        ImageView battery = screen.findViewById(R.id.battery_view);
        runUntil(() -> battery.getDrawable() != null
                && shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.ic_battery_4, 3);
        // the poll reads the camera on its own thread; the icon changes only when the main thread runs
        com.rennedor.nativelibs.NativeLibs.setBattery(3000, true);
        // Sleeps without idling the main looper: the poll may already have read the new value, but
        // the icon must stay unchanged until the looper runs.
        Thread.sleep(1500);
        assertEquals(R.drawable.ic_battery_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
        runUntil(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.ic_charging, 3);

        // the poll ends with the screen
        screens.get(screens.size() - 1).pause().stop().destroy();
        // After the destroy, time passes before the reading changes, and then 2.5 s more in which
        // the destroyed screen's icon must keep its last value.
        runFor(1.2);
        com.rennedor.nativelibs.NativeLibs.setBattery(4025, false);
        runFor(2.5);
        assertEquals(R.drawable.ic_charging, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void m6_cameraGoneClosesScreenAfterFourChecks() throws Exception {
        ImageViewActivity screen = open("SA39A", "SA39A", 1);
        runFor(1.2);
        MlCameraDevice.detach();
        // 2.5 s after the camera is gone the screen must still be open; the test name puts the
        // closing after the fourth failed check.
        runFor(2.5);
        assertFalse(screen.isFinishing());
        // The screen must then finish within 5 s more, with a toast and the back broadcast.
        runUntil(screen::isFinishing, 5);
        assertEquals("Your device is disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcast("com.smartCamera.click.back"));
    }

    @Test
    public void m6_backAndGalleryBroadcasts() throws Exception {
        ImageViewActivity screen = open("SA39A", "SA39A", 1);
        screen.findViewById(R.id.headerView_back).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(broadcast("com.smartCamera.click.back"));

        // A second screen built without any intent must still set up, and its gallery button
        // closes it with the gallery broadcast.
        ImageViewActivity second = start(Robolectric.buildActivity(ImageViewActivity.class));
        second.findViewById(R.id.button_group_gallery).performClick();
        assertTrue(second.isFinishing());
        assertTrue(broadcast("com.smartCamera.click.gallery"));
    }

    @Test
    public void m7_labelFollowsConnectionAndConnectOpensScreen() throws Exception {
        // This MainActivity is the first entry in screens, which is why the end of the test
        // destroys index 0.
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        TextView label = main.findViewById(R.id.connect_info_text_view);
        // The label shows 已断开 (disconnected) while no camera is attached and 已连接 (connected) while
        // one is.
        runUntil(() -> "已断开".contentEquals(label.getText()), 3);
        MlCameraDevice.attach(app, "WF150");
        runUntil(() -> "已连接".contentEquals(label.getText()), 3);
        MlCameraDevice.detach();
        runUntil(() -> "已断开".contentEquals(label.getText()), 3);

        // The popMenu button on this screen opens ImageViewActivity and fills MLUtils' deviceInfo
        // with the description asserted below.
        main.findViewById(R.id.popMenu).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Model: WF1501", MLUtils.getInstance().deviceInfo.get("deviceDes"));

        // once the screen is destroyed its timer stops: the label no longer follows the camera
        screens.get(0).pause().stop().destroy();
        MlCameraDevice.attach(app, "WF150");
        runUntil(() -> MLCamera.getInstance().isConnect, 3);
        runFor(1);
        assertEquals("已断开", label.getText().toString());
    }
}
