/*
 * Robolectric tests that drive the OTG camera screen the way a user reaches it, through
 * OtgTestBase's openFromP3 or openShowingCamera, and then check what the screen shows, saves and
 * broadcasts. Saved photos and recordings are read back from one folder under the public Pictures
 * directory. Host-facing broadcasts are read from the shadow application's record of the intents
 * sent during the test. Tests whose results come from posted callbacks or other threads run the
 * main looper in real time with runFor and runUntil.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidhost.UvcCameraDevice;

import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.models.USBDeviceInfo;
import io.qualetor.otgcamera.utils.OTGSettingUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtgJobsTest extends OtgTestBase {
    /**
     * The folder the screen saves photos and recordings into; the photo and recording tests search
     * it by file name prefix and suffix.
     */
    private static File mediaDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartEndoscope/OTGCamera");
    }

    /**
     * listFiles returns null when the folder is missing, as it is before anything was saved, so
     * null maps to an empty array and a "nothing saved" check reads a length of 0.
     */
    private File[] media(String prefix, String suffix) {
        File[] files = mediaDir().listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /**
     * Walks the recorded broadcasts from the newest back, so when the screen sent several host
     * updates the latest one is returned; null means none had this action.
     */
    private Intent lastHostBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("io.qualetor.otgcamera".equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /**
     * True if a broadcast with this action was sent at any point in the test, so broadcasts from
     * earlier steps of the same test also count.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    /**
     * The resource id the ImageView's current drawable was created from, which tells a test which
     * icon a button shows; the cast fails if the view is not an ImageView.
     */
    private static int drawableId(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void o1_cameraIsFoundPermittedOpenedAndShown() throws Exception {
        OTGPlayActivity otg = openShowingCamera();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Opening with a camera attached has to leave the USB permission granted for the camera's
        // device, and with one camera the tips overlay and the second pane are hidden.
        assertTrue(usbManager.hasPermission(UvcCameraDevice.camera.usbDevice));
        assertEquals(View.GONE, otg.findViewById(R.id.rl_tips_view).getVisibility());
        assertEquals(View.GONE, otg.findViewById(R.id.camera_pane2_layout).getVisibility());
        USBCameraPreview pane = otg.findViewById(R.id.camera_pane1);
        assertEquals(View.VISIBLE, pane.mSurfaceView.getVisibility());
        // the list update reaches the host with the camera
        Intent intent = lastHostBroadcast();
        // The update is explicit, aimed at a receiver class in the host app by full class name,
        // and carries a Serializable USBDeviceInfo plus a map whose deviceDes entry holds the
        // camera's description.
        assertEquals("io.qualetor.app.smartcamera.MainActivity$MyReceiver", intent.getComponent().getClassName());
        USBDeviceInfo info = (USBDeviceInfo) intent.getSerializableExtra("deviceInfo");
        assertEquals(1, info.getFlag());
        assertEquals("Camera Otoscop 11", ((java.util.Map<?, ?>) intent.getSerializableExtra("deviceMsg")).get("deviceDes"));
    }

    @Test
    public void o1_screenIsStartedBeforeItIsResumed() throws Exception {
        // Only OTGPlayActivity's start and resume are recorded, so the main screen's own callbacks
        // add nothing to the list.
        List<String> events = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {
                if (activity instanceof OTGPlayActivity) events.add("started");
            }
            public void onActivityResumed(Activity activity) {
                if (activity instanceof OTGPlayActivity) events.add("resumed");
            }
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        openFromP3(null);
        // setup() runs start and resume once each, so an extra start or resume, or a resume before
        // the start, makes the lists differ.
        assertEquals(Arrays.asList("started", "resumed"), events);
    }

    @Test
    public void p3_demoScreenUnregistersItsReceiversWhenDestroyed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The receivers are read from private fields before destroy, so their identity can be
        // compared with what is still registered afterwards.
        Object usb = ReflectionHelpers.getField(main.get(), "mUsbStateChangeReceiver");
        Object frame = ReflectionHelpers.getField(main.get(), "mRegisterBoadcastReceiver");
        main.pause().stop().destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(usb, wrapper.getBroadcastReceiver());
            assertNotSame(frame, wrapper.getBroadcastReceiver());
        }
    }

    @Test
    public void o1_initErrorShowsItsDialog() throws Exception {
        // The "nostream" argument attaches a camera whose initialisation fails; the dialog comes
        // from posted work, so the looper runs for up to 10 s until one appears.
        openFromP3("nostream");
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.uvcerror_4), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.uvcerror_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void o2_photoLandsInOtgCameraFolder() throws Exception {
        OTGPlayActivity otg = openShowingCamera();
        USBCameraPreview pane = otg.findViewById(R.id.camera_pane1);
        // The photo file is listed right after the click with no looper run in between, so the
        // save has to finish before performClick returns.
        otg.findViewById(R.id.iv_take_photo).performClick();
        File[] photos = media("Photo_", ".jpg");
        assertEquals(1, photos.length);
        // inJustDecodeBounds reads only the JPEG header, filling outWidth and outHeight without
        // decoding pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), options);
        // The photo size has to equal the part of the frame the pane shows, not the camera's full
        // frame size.
        assertEquals(pane.getFrameShowingWidth(), options.outWidth);
        assertEquals(pane.getFrameShowingHeight(), options.outHeight);
    }

    /** The platform's PixelCopy when the surface has no frame to copy. */
    @Implements(PixelCopy.class)
    public static class NoDataPixelCopy {
        /**
         * Replaces PixelCopy.request: no pixels are copied, and the listener is called through the
         * given handler with ERROR_SOURCE_NO_DATA, so the result arrives as a posted message
         * rather than inside the call.
         */
        @Implementation
        protected static void request(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
            handler.post(() -> listener.onPixelCopyFinished(PixelCopy.ERROR_SOURCE_NO_DATA));
        }
    }

    @Test
    @Config(shadows = NoDataPixelCopy.class)
    public void o2_aFailedCopyIsReportedToTheUser() throws Exception {
        OTGPlayActivity otg = openShowingCamera();
        otg.findViewById(R.id.iv_take_photo).performClick();
        // 0.2 s of looper running lets the posted failure callback and its toast run; afterwards
        // no Photo_ file may be left.
        runFor(0.2);
        assertEquals("Capture Photo failed, please try again...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, media("Photo_", ".jpg").length);
    }

    @Test
    public void o3_recordingLandsAsMp4AndMetadata() throws Exception {
        OTGPlayActivity otg = openShowingCamera();
        // tv_video switches the screen to video mode first; iv_record then starts recording and
        // shows the recording bar.
        otg.findViewById(R.id.tv_video).performClick();
        otg.findViewById(R.id.iv_record).performClick();
        assertEquals(View.VISIBLE, otg.findViewById(R.id.ll_recording).getVisibility());
        runFor(1.5);
        otg.findViewById(R.id.iv_stop_record).performClick();
        // Saving ends with a VideoSaveSuccessed broadcast, so once it is seen both the MP4 and its
        // metadata file are expected on disk.
        runUntil(() -> sent("VideoSaveSuccessed"));
        File[] videos = media("Record_", ".mp4");
        assertEquals(1, videos.length);
        // The regex is anchored at the end, so only the final ".mp4" goes, e.g. Record_x.mp4 gives
        // Record_x and then Record_x.metadata.
        String base = videos[0].getPath().replaceAll("\\.mp4$", "");
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(new File(base + ".metadata").toPath())));
        long frames = metadata.getLong("numberOfFrames");
        // After 1.5 s of recording, more than 10 frames must be counted and the running time must
        // exceed 1,000,000,000 ns, that is 1 s.
        assertTrue(frames > 10);
        assertTrue(metadata.getLong("runningTimeInNs") > 1_000_000_000L);
        assertEquals(1280, metadata.getJSONArray("cameras").getJSONObject(0).getInt("width"));
        // Runs the external ffprobe program to decode the first video stream and print only its
        // read frame count; if the program cannot be run, start() throws an IOException.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", videos[0].getPath()).start();
        // The output is read to its end before waitFor, so the process cannot block on a full
        // output pipe while the test waits for it to exit.
        String counted = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        assertEquals(String.valueOf(frames), counted);
    }

    @Test
    public void o4_mirrorRotateTapAndOtoscopeSwitchSurvivingRestart() throws Exception {
        OTGPlayActivity otg = openShowingCamera();
        USBCameraPreview pane = otg.findViewById(R.id.camera_pane1);
        View mirror = otg.findViewById(R.id.mirror_button);
        assertEquals(R.drawable.ic_symmetry, drawableId(mirror));
        mirror.performClick();
        assertEquals(R.drawable.ic_symmetry_mirror, drawableId(mirror));
        // One click changes both the mirror icon and the pane's private transformation field.
        assertEquals(USBCameraTexture.Transformation.FLIP_HORIZONTAL, ReflectionHelpers.getField(pane, "mTransformation"));

        otg.findViewById(R.id.rota_button_rl).performClick();
        // The rotate button requests landscape, while the pane's isLandScape flag is still false
        // right after the click.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, otg.getRequestedOrientation());
        assertFalse(pane.isLandScape);

        // A tap is a down and an up at the same point 50 ms apart, sent straight to the pane; it
        // hides the title bar.
        long t = SystemClock.uptimeMillis();
        pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, otg.findViewById(R.id.rl_title).getVisibility());

        // Otoscope mode sets the pane flag and swaps the mirror button's icon to ic_right.
        otg.findViewById(R.id.rl_switch).performClick();
        assertTrue(pane.isOtoScope);
        assertEquals(R.drawable.ic_right, drawableId(mirror));
        closeTop();
        closeTop();
        // With this static cleared before reopening, the otoscope setting checked below has to
        // come back from what the closed screens stored.
        OTGSettingUtils.mContext = null;

        OTGPlayActivity again = openFromP3(null);
        assertTrue(((USBCameraPreview) again.findViewById(R.id.camera_pane1)).isOtoScope);
        // After the restart the mirror button shows ic_left, not the ic_right seen before it.
        assertEquals(R.drawable.ic_left, drawableId(again.findViewById(R.id.mirror_button)));
    }

    /**
     * Opens the screen with no camera attached, clicks one view and requires the screen to finish;
     * with an action it looks for that broadcast, otherwise it checks the flag and target package
     * of the newest host update. Both screens are closed at the end so the next call starts from a
     * fresh main screen.
     */
    private void assertClosesWith(int viewId, String action, int flag) throws Exception {
        OTGPlayActivity otg = openFromP3(null);
        otg.findViewById(viewId).performClick();
        assertTrue(otg.isFinishing());
        if (action != null) {
            assertTrue(sent(action));
        } else {
            Intent intent = lastHostBroadcast();
            assertEquals(flag, ((USBDeviceInfo) intent.getSerializableExtra("deviceInfo")).getFlag());
            assertEquals("io.qualetor.app.smartcamera", intent.getComponent().getPackageName());
        }
        closeTop();
        closeTop();
    }

    @Test
    public void o5_backGalleryAndTipsReachTheHost() throws Exception {
        // Back closes with flag 3 and gallery with flag 2; the tips view sends its own action, so
        // its flag argument is unused.
        assertClosesWith(R.id.iv_back_rl, null, 3);
        assertClosesWith(R.id.tv_galley, null, 2);
        assertClosesWith(R.id.rl_tips_view, "io.qualetor.smartCamera.goToTips", 0);
    }

    @Test
    public void o6_detachingClosesTheScreen() throws Exception {
        OTGPlayActivity otg = openShowingCamera();
        // Detaching the device has to finish the screen, through posted work, within runUntil's 10
        // s.
        UvcCameraDevice.detach(app);
        runUntil(otg::isFinishing);
    }

    @Test
    public void o6_lowBatteryShowsTheWarning() throws Exception {
        OTGPlayActivity otg = openFromP3(null);
        // A discharging battery at level 10 of scale 100, that is 10 %; the short run lets the
        // screen's receiver handle it on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        runFor(0.1);
        TextView warning = otg.findViewById(R.id.main_activity_warning_text);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(app.getString(R.string.battery_warning_test), warning.getText().toString());
    }
}
