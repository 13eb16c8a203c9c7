/*
 * Base for the OTG screen tests: it resets the shared camera device before each test, opens the
 * play screen the way the main screen's play button does, keeps each controller it builds on a
 * stack, and destroys what is left after each test. runFor and runUntil step the paused main
 * looper alongside real time, so both posted messages and background threads get to run.
 */
package io.qualetor.otgcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidhost.Start;
import androidhost.UvcCameraDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/** Opens OTGPlayActivity as P3 does (MainActivity, tv_play) and runs the main looper in real time. */
public abstract class OtgTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Newest controller on top; closeTop and closeAll pop newest first, so screens close in the
     * reverse of their opening order.
     */
    private final Deque<ActivityController<? extends Activity>> controllers = new ArrayDeque<>();

    @Before
    public void setUpDevice() {
        Start.offline();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        UvcCameraDevice.camera = null;
    }

    @After
    public void closeAll() throws Exception {
        // Controllers a test already destroyed are skipped; the rest are paused, stopped and
        // destroyed.
        while (!controllers.isEmpty()) {
            ActivityController<? extends Activity> c = controllers.pop();
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        UvcCameraDevice.camera = null;
        // A short run lets work posted during teardown finish before the next test.
        runFor(0.1);
    }

    /** P3: MainActivity's tv_play opens OTGPlayActivity; with cameraArg the camera is attached first. */
    protected OTGPlayActivity openFromP3(String cameraArg) throws Exception {
        if (cameraArg != null)
            UvcCameraDevice.attach(app, cameraArg);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.push(main);
        main.get().findViewById(R.id.tv_play).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Main is paused before the play screen is built and stopped only after it is set up, the
        // order Android uses when one activity opens another.
        main.pause();
        ActivityController<OTGPlayActivity> otg = Robolectric.buildActivity(OTGPlayActivity.class, intent).setup();
        controllers.push(otg);
        main.stop();
        return otg.get();
    }

    protected OTGPlayActivity openShowingCamera() throws Exception {
        OTGPlayActivity otg = openFromP3("");
        runUntil(() -> otg.findViewById(R.id.camera_pane1_layout).getVisibility() == View.VISIBLE
                && ((io.qualetor.otgcamera.camera.USBCameraPreview) otg.findViewById(R.id.camera_pane1)).getFrameShowingWidth() > 0);
        return otg;
    }

    protected void closeTop() throws Exception {
        ActivityController<? extends Activity> c = controllers.pop();
        c.pause().stop().destroy();
        runFor(0.1);
    }

    protected static void runFor(double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            // Each 10 ms of sleep is followed by a 10 ms advance of the main looper's clock;
            // do-while gives at least one step even for 0 seconds.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.nanoTime() < end);
    }

    protected static void runUntil(BooleanSupplier condition) throws Exception {
        // Deadline of 10 s; the condition is checked again after every 0.02 s of looper running.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out");
            runFor(0.02);
        }
    }
}
