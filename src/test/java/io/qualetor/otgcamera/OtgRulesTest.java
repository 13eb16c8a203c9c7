/*
 * Robolectric tests of the rules in the USB camera layer: how control values are packed and read,
 * which video controls are offered and how saved preferences set them, how a frame format is
 * picked, how the preview scales and pans, and how the camera fragment places and starts cameras.
 * Most tests build a USBCamera against UvcCameraDevice.camera, a static device each test may
 * configure first. Some also open the play screen through OtgTestBase to reach its fragment, and
 * saved settings are written straight into the shared preferences the app reads.
 */
package io.qualetor.otgcamera;

import static io.qualetor.otgcamera.camera.USBCamera.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidhost.UvcCameraDevice;

import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;
import io.qualetor.otgcamera.utils.OTGSettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtgRulesTest extends OtgTestBase {
    /**
     * Processing unit id; the device's controls map keys each control by this id shifted left 8
     * bits, OR'd with the control selector.
     */
    private static final int pu = UvcCameraDevice.processingUnitId;

    /**
     * Creates the device only when a test has not already set one, so a device configured
     * beforehand is kept; initialize must report uvcSuccess.
     */
    private static USBCamera openCamera() {
        if (UvcCameraDevice.camera == null)
            UvcCameraDevice.camera = new UvcCameraDevice("");
        USBCamera camera = new USBCamera(0, null);
        assertEquals(uvcSuccess, camera.initialize());
        return camera;
    }

    private static long deviceValue(int control) {
        // Reads the value the device itself holds, which checks what setControlValue actually sent
        // rather than what USBCamera reports.
        return UvcCameraDevice.camera.controls.get(pu << 8 | control).cur;
    }

    @Test
    public void controlValuesArePackedLittleEndianAndSignExtended() throws Throwable {
        USBCamera camera = openCamera();
        // -2 as a signed word is held as -2 by the device and reads back as -2 when signed, but as
        // an unsigned word the same two bytes FE FF give 0xFFFE, 65534, so the sign is extended
        // only for signed types.
        camera.setControlValue(pu, controlBrightness, -2, valueSignedWord);
        assertEquals(-2, deviceValue(controlBrightness));
        assertEquals(-2, camera.getControlValue(pu, commandGetCur, controlBrightness, valueSignedWord));
        assertEquals(0xFFFE, camera.getControlValue(pu, commandGetCur, controlBrightness, valueWord));
        try {
            // 65 is refused with a ControlException carrying uvcErrorControlWrongValue; fail() is
            // reached only if nothing is thrown.
            camera.setControlValue(pu, controlBrightness, 65, valueSignedWord);
            fail();
        } catch (ControlException e) {
            assertEquals(uvcErrorControlWrongValue, e.getErrorCode());
        }
    }

    @Test
    public void videoControlsNeedAValidRangeAndFollowSavedPreferences() throws Throwable {
        UvcCameraDevice.camera = new UvcCameraDevice("");
        // The device is set up without the white-balance auto control and with a gamma control of
        // its own, before openCamera so it is kept.
        UvcCameraDevice.camera.controls.remove(pu << 8 | controlWhiteBalanceTemperatureAuto); // no auto switch
        UvcCameraDevice.camera.controls.put(pu << 8 | controlGamma, new UvcCameraDevice.Control(2, false, 100, 300, 3, 100));
        USBCamera camera = openCamera();
        List<String> names = new ArrayList<>();
        // The expected list is exactly these five names in this order, so neither white balance
        // nor gamma may be offered for this device.
        for (USBCamera.VideoControl control : camera.getVideoControls())
            names.add(control.getTextDescription(app));
        assertEquals(Arrays.asList("Brightness", "Contrast", "Saturation", "Hue", "Backlight compensation"), names);

        UvcCameraDevice c = UvcCameraDevice.camera;
        // Saves brightness -5 and no contrast under this camera's serial, then loads the stored
        // entries into USBCameraPreferences.
        keep(c.serial, "{\"controls\":{\"brightness\":-5}}");
        USBCameraPreferences.readFromPreferences(app);
        // Contrast is set to 90 first, so reading the preferences has to move it to 32 rather than
        // leave it alone.
        camera.setControlValue(pu, controlContrast, 90, valueWord);
        camera.readPreferences(USBCameraPreferences.getPreferencesForCamera(c.vid, c.pid, c.serial, false));
        assertEquals(-5, deviceValue(controlBrightness));
        assertEquals(32, deviceValue(controlContrast)); // no saved value: auto, the default
        // Index 1 is Contrast in the order above, and with no saved value it reports autoValue.
        assertEquals(autoValue, camera.getVideoControls().get(1).getCurrent());
    }

    @Test
    public void frameFormatScorePrefersEarlierEntriesAndZeroMatchesAny() {
        USBCamera camera = openCamera();
        int si = camera.getStreamingInterfaces()[0];
        // Each array is a preference list and a 0 entry matches any value; 1280 by 720 at 30 is
        // offered, so the first entries win.
        FrameFormat f = camera.pickSuitableFrameFormat(si, "MJPEG", new int[]{1280, 0}, new int[]{720, 0}, new int[]{30, 0});
        assertEquals(1280, f.getWidth());
        assertEquals(720, f.getHeight());
        // Widths 1920 then 1280 with any height: both exist and the earlier 1920 wins.
        assertEquals(1920, camera.pickSuitableFrameFormat(si, "MJPEG", new int[]{1920, 1280}, new int[]{0}, new int[]{0}).getWidth());
        // No 800-wide format exists, so the pick falls to the later entries and ends on the
        // 640-wide format.
        assertEquals(640, camera.pickSuitableFrameFormat(si, "MJPEG", new int[]{800, 0}, new int[]{480, 0}, new int[]{0}).getWidth());
        // 800 with no 0 fallback matches nothing and gives null; H264 is not offered at all, so it
        // gives null too.
        assertNull(camera.pickSuitableFrameFormat(si, "MJPEG", new int[]{800}, new int[]{0}, new int[]{0}));
        assertNull(camera.pickSuitableFrameFormat(si, "H264", new int[]{0}, new int[]{0}, new int[]{0}));
    }

    @Test
    public void smallFrameFormatsKeepTheirOwnSize() {
        UvcCameraDevice.camera = new UvcCameraDevice("");
        // The device gets a single YUY2 format of 320 x 240, which has to be picked at that size
        // and not changed.
        UvcCameraDevice.camera.formats.put("YUY2", new int[][]{{1, 320, 240, 333333}});
        USBCamera camera = openCamera();
        FrameFormat f = camera.pickSuitableFrameFormat(camera.getStreamingInterfaces()[0], "YUY2", new int[]{320}, new int[]{240}, new int[]{30});
        assertEquals(320, f.getWidth());
        assertEquals(240, f.getHeight());
    }

    @Test
    public void whiteBalanceAndHueSwitchIntoAutoMode() throws Throwable {
        UvcCameraDevice.camera = new UvcCameraDevice("");
        // A hue auto control is added, and white balance auto is turned off before any check, so
        // switching it to auto has an effect.
        UvcCameraDevice.camera.controls.put(pu << 8 | controlHueAuto, new UvcCameraDevice.Control(1, false, 0, 1, 1, 0));
        USBCamera camera = openCamera();
        camera.setControlValue(pu, controlWhiteBalanceTemperatureAuto, 0, valueByte);
        List<String> auto = new ArrayList<>();
        for (USBCamera.VideoControl control : camera.getVideoControls()) {
            String name = control.getTextDescription(app);
            // setCurrent(autoValue) has to return true for both controls, in this order, and the
            // device then holds 1 in each auto control.
            if ((name.equals("White balance") || name.equals("Hue")) && control.setCurrent(autoValue))
                auto.add(name);
        }
        assertEquals(Arrays.asList("White balance", "Hue"), auto);
        assertEquals(1, deviceValue(controlWhiteBalanceTemperatureAuto));
        assertEquals(1, deviceValue(controlHueAuto));
    }

    @Test
    public void externalRendererResizesAnExistingSurface() throws Exception {
        OTGPlayActivity otg = openFromP3(null);
        USBCameraPreview pane = otg.findViewById(R.id.camera_pane1);
        int[] fixedSize = new int[2];
        // The holder records the last size passed to setFixedSize, and the pane's surface view
        // hands out that holder, so the pane's resize call can be seen.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public void setFixedSize(int width, int height) {
                fixedSize[0] = width;
                fixedSize[1] = height;
            }
        };
        pane.mSurfaceView = new SurfaceView(otg) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        // The first size is set before the surface exists; the second comes after surfaceCreated,
        // so the pane has to resize a surface that already exists.
        pane.setExternalRenderer(1280, 720);
        pane.surfaceCreated(holder);
        pane.setExternalRenderer(640, 480);
        // The looper run lets a resize posted to the main thread take effect before the size is
        // read.
        runFor(0.1);
        assertEquals(640, fixedSize[0]);
        assertEquals(480, fixedSize[1]);
    }

    /**
     * Lays the view out as an exact 1000 x 1000 square, so the scale numbers in the preview test
     * follow from that size.
     */
    private static void layout(View view) {
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
    }

    @Test
    public void previewFillsInLandscapeFitsInPortraitAndPanStopsAtTheEdge() {
        // Sets the statics the screen would set, since this preview is built outside any activity.
        OTGSettingUtils.mContext = app;
        HashMap<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("deviceName", "camera");
        DeviceInfoUtil.getInstance().deviceInfo = deviceInfo;
        USBCameraPreview preview = new USBCameraPreview(app);
        preview.setExternalRenderer(1280, 720);
        layout(preview);
        // landscape fills: scale 1000/720, so 720 x 720 frame pixels show, centred
        assertEquals(720, preview.getFrameShowingWidth());
        assertEquals(720, preview.getFrameShowingHeight());
        // The clip is in frame fractions: left (1280 - 720) / 2 / 1280 = 0.21875, right 1000 /
        // 1280 = 0.78125.
        RectF clip = ReflectionHelpers.getField(preview, "mClipRegionRect");
        assertEquals(0.21875f, clip.left, 1e-4);
        assertEquals(0.78125f, clip.right, 1e-4);

        long t = SystemClock.uptimeMillis();
        // Dragging 400 view pixels right moves the window 400 / 1.389 = 288 frame pixels left,
        // from 280 to -8, which stops at the edge: left 0, right 720 / 1280 = 0.5625.
        preview.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        preview.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 900, 500, 0));
        layout(preview);
        assertEquals(0f, clip.left, 1e-4);
        assertEquals(0.5625f, clip.right, 1e-4);

        // Portrait with a zoom reset fits the whole 1280 x 720 frame: scale 1000 / 1280 = 0.78125,
        // height 562.5, centred from 218.75 to 781.25, laid out as 218 and 781.
        preview.isLandScape = false;
        preview.mResetZoomOnNextLayout = true;
        layout(preview);
        assertEquals(1280, preview.getFrameShowingWidth());
        assertEquals(720, preview.getFrameShowingHeight());
        assertEquals(218, preview.mSurfaceView.getTop());
        assertEquals(781, preview.mSurfaceView.getBottom());
    }

    /**
     * A device entry on the current camera's USB device with its own serial and an opened
     * USBCamera, already in the video-initialized state the fragment acts on.
     */
    private static UVCDevice initialized(String serial) {
        UVCDevice device = new UVCDevice(UvcCameraDevice.camera.usbDevice);
        device.serialNumber = serial;
        device.usbCamera = openCamera();
        device.state = UVCDevice.State.stateVideoInitialized;
        return device;
    }

    /** Keeps a camera's settings entry (the stand-in camera's vid and pid) as the app stores it. */
    private void keep(String serial, String json) {
        // The key is vid and pid as four hex digits each plus the serial, e.g. vid 0x12, pid
        // 0x345, serial A gives "0012:0345:A"; commit writes it before the screen opens and reads
        // it.
        app.getSharedPreferences("USBCameraPreferences", Context.MODE_PRIVATE).edit()
                .putString(String.format("%04x:%04x:%s", UvcCameraDevice.camera.vid, UvcCameraDevice.camera.pid, serial), json).commit();
    }

    /** Pane of camera A when A and B (in this list order) are shown with these saved panes. */
    private int paneOfFirst(USBCameraPreferences.Pane a, USBCameraPreferences.Pane b) throws Exception {
        UvcCameraDevice.camera = new UvcCameraDevice("");
        UvcCameraDevice c = UvcCameraDevice.camera;
        keep("A", "{\"pane\":\"" + a + "\"}");
        keep("B", "{\"pane\":\"" + b + "\"}");
        OTGPlayActivity otg = openFromP3(null);
        IntubateFragment fragment = (IntubateFragment) otg.getSupportFragmentManager().findFragmentByTag("0");
        // Both entries share one USB device and differ only by serial, so the saved entries for A
        // and B tell them apart.
        UVCDevice first = initialized("A"), second = initialized("B");
        fragment.onCameraListUpdated(new ArrayList<>(Arrays.asList(first, second)));
        assertEquals(UVCDevice.State.stateVideoStarted, first.state);
        // The second camera takes the other of the two panes, and the first camera's preview is
        // the view of its own pane.
        assertEquals(1 - first.paneIndex, second.paneIndex);
        assertSame(otg.findViewById(first.paneIndex == 0 ? R.id.camera_pane1 : R.id.camera_pane2), first.previewPane);
        closeTop();
        closeTop();
        return first.paneIndex;
    }

    @Test
    public void aStoppedCameraOnScreenDoesNotHangTheListUpdate() throws Exception {
        UvcCameraDevice.camera = new UvcCameraDevice("");
        OTGPlayActivity otg = openFromP3(null);
        IntubateFragment fragment = (IntubateFragment) otg.getSupportFragmentManager().findFragmentByTag("0");
        UVCDevice camera = initialized("A");
        ArrayList<UVCDevice> list = new ArrayList<>(Arrays.asList(camera));
        // The first update starts the camera on screen; it is then marked stopped, as onStop would
        // leave it.
        fragment.onCameraListUpdated(list);
        camera.state = UVCDevice.State.stateVideoStopped; // as the screen's onStop leaves it
        // The second update runs on its own thread so a hang shows as a thread still alive after 5
        // s; as a daemon such a thread cannot hold the test JVM open. The update must also leave
        // the camera stopped.
        Thread update = new Thread(() -> fragment.onCameraListUpdated(list));
        update.setDaemon(true);
        update.start();
        update.join(5000);
        assertFalse(update.isAlive());
        assertSame(UVCDevice.State.stateVideoStopped, camera.state);
    }

    @Test
    public void twoCamerasOnScreenSaveTwoPhotos() throws Exception {
        UvcCameraDevice.camera = new UvcCameraDevice("");
        OTGPlayActivity otg = openFromP3(null);
        IntubateFragment fragment = (IntubateFragment) otg.getSupportFragmentManager().findFragmentByTag("0");
        fragment.onCameraListUpdated(new ArrayList<>(Arrays.asList(initialized("A"), initialized("B"))));
        USBCameraPreview second = otg.findViewById(R.id.camera_pane2);
        // The click waits until the second pane shows frames, so both cameras take part.
        runUntil(() -> second.getFrameShowingWidth() > 0);
        otg.findViewById(R.id.iv_take_photo).performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartEndoscope/OTGCamera");
        // After the first file appears, 0.2 s more gives the other save time; exactly two files
        // means one per camera.
        runUntil(() -> folder.list() != null && folder.list().length > 0);
        runFor(0.2);
        assertEquals(2, folder.list().length);
    }

    @Test
    public void savedPanesSwapTwoCamerasOnlyWhenTheyDisagree() throws Exception {
        // Second against Auto puts A in pane 1; both asking for Second leaves A in pane 0; Auto
        // against First gives B pane 0 and A pane 1.
        assertEquals(1, paneOfFirst(USBCameraPreferences.Pane.Second, USBCameraPreferences.Pane.Auto));
        assertEquals(0, paneOfFirst(USBCameraPreferences.Pane.Second, USBCameraPreferences.Pane.Second));
        assertEquals(1, paneOfFirst(USBCameraPreferences.Pane.Auto, USBCameraPreferences.Pane.First));
    }
}
