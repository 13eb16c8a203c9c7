/*
 * Robolectric tests of the accessory camera screen, CameraMainActivity, and of the TLOtgCamera
 * entry point that starts it. Tests attach an accessory or USB device, fill TLUtils' deviceInfo,
 * build the screen, and then wait in real time for frames, files or broadcasts, since those arrive
 * from other threads. A receiver registered in setUp records the action of each listed broadcast
 * in arrival order, which some tests compare as exact sequences. Photos and videos are found in a
 * Pictures folder named after the device path without its space.
 */
package io.qualetor.tlotgcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidhost.AccessoryCameraDevice;
import androidhost.Start;
import androidhost.UvcCameraDevice;

import com.jni.AccessoryCamera;

import io.qualetor.app.smartCamera.R;
import io.qualetor.tlotgcamera.logicrelated.LoopThreadRotation;
import io.qualetor.tlotgcamera.logicrelated.UstorageDeviceInstance;
import io.qualetor.tlotgcamera.utils.TLOtgCamera;
import io.qualetor.tlotgcamera.utils.TLUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraMainActivityTest {
    private Application app;
    /**
     * Actions of the listed broadcasts, in the order the main looper delivered them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Folder for the current device path: "Acc 1" saves into Acc1, and the Cavity test moves this
     * to Cavity1.
     */
    private File dir;

    @Before
    public void setUp() {
        Start.offline();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.tslotg.click.back", "com.tslotg.click.gallery", "VideoSaveSuccessed",
                "DEVICE_FIND_NOTIFY", "DEVICE_REGIST_SUCCFUL_NOTIFY", "DEVICE_OFFLINE_NOTIFY", "DEVICE_REGIST_ERROR_NOTIFY"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SmartEndoscope/Acc1");
    }

    @After
    public void tearDown() {
        // Resets the device module singleton after each test so the next test starts without it.
        UstorageDeviceInstance.getInstance().dectoryDeviceModule();
    }

    /** Runs the main looper in step with real time until the condition holds. */
    private static void waitUntil(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, then alternates 5 ms of sleep with a 5 ms advance of the
        // main looper until the deadline.
        long end = System.nanoTime() + ms * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    private static void runFor(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000;
        // The condition is only the time passing; the extra 1000 ms keeps the deadline from
        // tripping first.
        waitUntil("", ms + 1000, () -> System.nanoTime() > end);
    }

    /** Opens the screen as pushToOTGiOS does, with the accessory attached but not yet allowed. */
    private Activity open(int mediaType) throws InterruptedException {
        // The "ask" argument attaches the accessory with its permission still to be asked;
        // deviceInfo gives the screen its path and media type, and the method returns once the
        // first bitmap frame is shown.
        AccessoryCameraDevice.attach(app, "ask");
        HashMap<Object, Object> info = new HashMap<>();
        info.put("devicePath", "Acc 1");
        info.put("mediaType", mediaType);
        TLUtils.getInstance().deviceInfo = info;
        Activity activity = Robolectric.buildActivity(CameraMainActivity.class).setup().get();
        waitUntil("frames", 5000, () -> frame(activity) != null);
        return activity;
    }

    private static Bitmap frame(Activity activity) {
        ImageView image = activity.findViewById(R.id.main_image_view);
        // Null until the image view holds a bitmap drawable, which is how the open wait sees the
        // first frame.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static boolean red(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        // Red is bits 16 to 23 and green bits 8 to 15; e.g. 0xFFFF0000 gives red 255 and green 0
        // and counts as red, while blue is ignored.
        return (c >> 16 & 0xff) > 150 && (c >> 8 & 0xff) < 100;
    }

    private String[] files(String suffix) {
        // dir.list returns null when the folder does not exist yet, mapped to an empty array.
        String[] names = dir.list((d, name) -> name.endsWith(suffix));
        return names == null ? new String[0] : names;
    }

    @Test
    public void t1_asksPermissionConfiguresAndShowsFramesMirroredAndRotated() throws Exception {
        Activity activity = open(1);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        assertTrue(usb.hasPermission(AccessoryCameraDevice.ACCESSORY));
        Bitmap plain = frame(activity);
        assertEquals(1280, plain.getWidth());
        assertEquals(720, plain.getHeight());
        // The first frame is 1280 x 720 and red at x 10 on the middle row, y 360.
        assertTrue(red(plain, 10, 360));

        // LEGACY graphics keep the pixels of a transformed bitmap: the matrix it was made with tells the turn
        activity.findViewById(R.id.mirrorBtn).performClick();
        // The mirror shows as a creating matrix with scaleX -1 while the width stays 1280.
        waitUntil("mirrored frame", 2000, () -> scaleX(frame(activity)) == -1f);
        assertEquals(1280, frame(activity).getWidth());

        activity.findViewById(R.id.rotaBtn).performClick();
        // Rotating swaps the sides to 720 x 1280; the bitmap it was rotated from still carries
        // scaleX -1, so the turn keeps the mirror.
        waitUntil("rotated frame", 2000, () -> frame(activity).getWidth() == 720);
        Bitmap turned = frame(activity);
        assertEquals(1280, turned.getHeight());
        assertEquals(-1f, scaleX(((ShadowLegacyBitmap) Shadow.extract(turned)).getCreatedFromBitmap()), 0f);
    }

    /**
     * A bitmap not made through a matrix counts as unscaled, 1. A 90-degree turn puts 0 in
     * MSCALE_X, which is why the rotated frame's mirror is read from its source bitmap.
     */
    private static float scaleX(Bitmap bitmap) {
        Matrix matrix = ((ShadowLegacyBitmap) Shadow.extract(bitmap)).getCreatedFromMatrix();
        float[] values = new float[9];
        if (matrix == null) {
            return 1f;
        }
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Opened (as pushToOTGiOS does) while no accessory is attached: there is no accessory list, and the screen stays up. */
    @Test
    public void t1_opensWithNoAccessoryAttached() {
        // No accessory list at all; the screen must still not finish.
        assertNull(((UsbManager) app.getSystemService(Context.USB_SERVICE)).getAccessoryList());
        HashMap<Object, Object> info = new HashMap<>();
        info.put("devicePath", "Acc 1");
        info.put("mediaType", 1);
        TLUtils.getInstance().deviceInfo = info;
        Activity activity = Robolectric.buildActivity(CameraMainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void t2_photoFromButtonAndFromDeviceTakeFlag() throws Exception {
        Activity activity = open(1);
        activity.findViewById(R.id.takePhotoBtn).performClick();
        // The button's photo is on disk as soon as the click returns.
        assertEquals(1, files(".jpg").length);

        // Setting the static takePressed flag has the device report its own take-photo press,
        // which must add a second JPEG within 2 s.
        AccessoryCamera.takePressed = true;
        waitUntil("device photo", 2000, () -> files(".jpg").length == 2);
        // A saved photo has to be 1280 wide, the frame's width.
        Bitmap photo = android.graphics.BitmapFactory.decodeFile(new File(dir, files(".jpg")[0]).getPath());
        assertEquals(1280, photo.getWidth());
    }

    @Test
    public void t3_recordsAviConvertedToMp4WithRunningTimer() throws Exception {
        // Media type 2 shows the video button; the timer starts at 00:00 when recording starts.
        Activity activity = open(2);
        View videoBtn = activity.findViewById(R.id.videoBtn);
        assertEquals(View.VISIBLE, videoBtn.getVisibility());
        TextView time = activity.findViewById(R.id.record_time_view_time);

        videoBtn.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_record_time_view).getVisibility());
        assertEquals("00:00", time.getText().toString());
        // the first count waits for the wall-clock second to change, then one per second
        waitUntil("one second counted", 2500, () -> time.getText().toString().equals("00:01"));
        runFor(300);
        videoBtn.performClick();
        // Right after stopping, the save is in progress and the bottom button group is back.
        assertTrue(TLUtils.getInstance().isSavingVideo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_button_group).getVisibility());

        // The conversion can take up to 20 s; by its VideoSaveSuccessed broadcast the saving flag
        // has to be clear.
        waitUntil("video saved", 20000, () -> broadcasts.contains("VideoSaveSuccessed"));
        assertFalse(TLUtils.getInstance().isSavingVideo);
        // the conversion's thread deletes the AVI just after it posts the broadcast
        waitUntil("AVI deleted", 2000, () -> files(".avi").length == 0);
        String[] mp4 = files(".mp4");
        assertEquals(1, mp4.length);
        // Exactly one MP4, larger than 10,000 bytes.
        assertTrue(new File(dir, mp4[0]).length() > 10_000);
    }

    /**
     * A new recording started while the last one is still converting: the conversion deletes its own AVI, not the
     * one being recorded, so both become MP4s; the device path has "avi" in it ("Cavity 1").
     */
    @Test
    public void t3_newRecordingDuringConversionAndDevicePathWithAvi() throws Exception {
        Activity activity = open(2);
        // The device path is changed after opening, so the save folder becomes Cavity1.
        TLUtils.getInstance().deviceInfo.put("devicePath", "Cavity 1");
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartEndoscope/Cavity1");
        View videoBtn = activity.findViewById(R.id.videoBtn);
        videoBtn.performClick();
        runFor(1000);
        // Stop and start back to back, so the second recording runs while the first converts.
        videoBtn.performClick();
        videoBtn.performClick();
        runFor(1000);
        videoBtn.performClick();
        // Both conversions have to finish and each leave an MP4, with no AVI left.
        waitUntil("both videos saved", 30000, () -> Collections.frequency(broadcasts, "VideoSaveSuccessed") == 2);
        assertEquals(2, files(".mp4").length);
        waitUntil("AVIs deleted", 2000, () -> files(".avi").length == 0);
    }

    @Test
    public void t4_tabsBackGalleryAndDeviceOffline() throws Exception {
        Activity activity = open(1);
        // The video tab shows the record button and hides the photo button; the photo tab brings
        // the photo button back.
        activity.findViewById(R.id.button_group_video).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.takePhotoBtn).getVisibility());
        activity.findViewById(R.id.button_group_photo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.takePhotoBtn).getVisibility());
        activity.findViewById(R.id.button_group_gallery).performClick();
        // idle delivers the gallery broadcast before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(broadcasts.contains("com.tslotg.click.gallery"));

        // Built without open(), so there is no new attach; back has to finish it and send the back
        // broadcast.
        Activity second = Robolectric.buildActivity(CameraMainActivity.class).setup().get();
        second.findViewById(R.id.headerView_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertTrue(broadcasts.contains("com.tslotg.click.back"));

        Activity third = open(1);
        // Unplugging the accessory closes the screen within 2 s and sends the offline broadcast.
        AccessoryCameraDevice.unplug(app);
        waitUntil("screen closed", 2000, third::isFinishing);
        assertTrue(broadcasts.contains("DEVICE_OFFLINE_NOTIFY"));
    }

    @Test
    public void t5_tlOtgCameraInitsSdkAndOpensTheScreen() throws Exception {
        AccessoryCameraDevice.attach(app, "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TLOtgCamera camera = TLOtgCamera.getInstance(host);
        // The receiver is registered before initSDK; the exact list shows the find notice came
        // before the success notice and nothing else from the listed actions was sent.
        camera.registerOTGReceiver();
        camera.initSDK();
        waitUntil("device registered", 2000, () -> broadcasts.contains("DEVICE_REGIST_SUCCFUL_NOTIFY"));
        assertEquals(Arrays.asList("DEVICE_FIND_NOTIFY", "DEVICE_REGIST_SUCCFUL_NOTIFY"), broadcasts);

        HashMap<Object, Object> info = new HashMap<>();
        info.put("devicePath", "Acc 1");
        info.put("mediaType", 1);
        // Connecting with deviceInfo starts CameraMainActivity from the host; the test builds it
        // from that intent and waits for frames.
        camera.connectToCameraWithDeviceInfo(info);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CameraMainActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(CameraMainActivity.class, started).setup().get();
        waitUntil("frames", 5000, () -> frame(screen) != null);
        camera.unRegisterOTGReceiver();
    }

    /** The host is recreated (e.g. turned): the screen is launched, with its open animation, from the new host, not the finished one. */
    @Test
    public void t5_tlOtgCameraUsesTheLatestHost() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // getInstance first sees a host that is then destroyed; the later getInstance call with
        // the new host has to start the screen from the new one.
        TLOtgCamera.getInstance(first.get());
        first.pause().stop().destroy();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<Object, Object> info = new HashMap<>();
        info.put("devicePath", "Acc 1");
        info.put("mediaType", 1);
        TLOtgCamera.getInstance(host).connectToCameraWithDeviceInfo(info);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CameraMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(R.anim.activity_open_anim, shadowOf(host).getPendingTransitionEnterAnimationResourceId());
    }

    /** initSDK with a USB (OTG) device attached and no accessory: the device's permission is asked and its init runs (the stand-in SDK has no OTG disk, so it reports the registration error). */
    @Test
    public void t5_initSdkWithOtgDeviceAsksPermissionAndInitsIt() throws Exception {
        UvcCameraDevice.attach(app, "");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TLOtgCamera camera = TLOtgCamera.getInstance(host);
        camera.registerOTGReceiver();
        camera.initSDK();
        // The USB device's permission ends up granted, and the recorded sequence is exactly find
        // then registration error.
        waitUntil("OTG init result", 2000, () -> broadcasts.contains("DEVICE_REGIST_ERROR_NOTIFY"));
        assertTrue(usb.hasPermission(UvcCameraDevice.camera.usbDevice));
        assertEquals(Arrays.asList("DEVICE_FIND_NOTIFY", "DEVICE_REGIST_ERROR_NOTIFY"), broadcasts);
        camera.unRegisterOTGReceiver();
    }

    /** The frame loop: online with frames, offline after 4 s without one (not before), at once when the device is gone. */
    @Test
    public void frameLoopOnlineOfflineTiming() throws Exception {
        open(1);
        LoopThreadRotation loop = LoopThreadRotation.getInstance();
        assertEquals(LoopThreadRotation.ONLINE_STATUS, loop.CURRENT_DEVICE_STATUS);

        // the loop counts the idle time on the wall clock from the last frame
        AccessoryCamera.covered = true;
        // 3.5 s without a frame is still online; offline must follow within 1.5 s more, so the
        // switch lands between 3.5 and 5 s.
        runFor(3500);
        assertEquals(LoopThreadRotation.ONLINE_STATUS, loop.CURRENT_DEVICE_STATUS);
        waitUntil("offline after 4 s", 1500, () -> loop.CURRENT_DEVICE_STATUS == LoopThreadRotation.OFFLINE_STATUS);

        // Frames resume once uncovered and online returns within 1 s.
        AccessoryCamera.covered = false;
        waitUntil("online again", 1000, () -> loop.CURRENT_DEVICE_STATUS == LoopThreadRotation.ONLINE_STATUS);
        // Unplugging goes offline within 1 s, well under the 4 s idle limit.
        AccessoryCameraDevice.unplug(app);
        waitUntil("offline at once", 1000, () -> loop.CURRENT_DEVICE_STATUS == LoopThreadRotation.OFFLINE_STATUS);
    }
}
