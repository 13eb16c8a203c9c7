/*
 * Tests MainActivity as host of the Flutter engine. start() builds it, takes the engine's
 * DartExecutor and listens on the native_flutter and VIDEO_SAVING_SUCCEED event channels,
 * collecting what is sent into events and videoEvents. call() invokes a method as Dart would on
 * flutter_native or CHECK_VIDEO_CONNECT and idles the main looper; it returns a one-slot array
 * that fills when the host answers, possibly later. Cameras and USB devices are attached through
 * helper classes, and the other screens' replies are sent as broadcasts. setUp clears the
 * isSavingVideo flags in MLUtils and TLUtils; tearDown drops sticky EventBus events and destroys
 * the activity.
 */
package io.qualetor.app.smartcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.microsoft.appcenter.AppCenter;
import com.rennedor.nativelibs.MLCamera;
import com.rennedor.nativelibs.MLUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidhost.AccessoryCameraDevice;
import androidhost.MlCameraDevice;
import androidhost.Start;
import androidhost.UvcCameraDevice;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.qualetor.otgcamera.OTGPlayActivity;
import io.qualetor.otgcamera.models.USBDeviceInfo;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;
import io.qualetor.tlotgcamera.CameraMainActivity;
import io.qualetor.tlotgcamera.utils.TLUtils;
import io.qualetor.wificamera.PlayActivity;
import io.qualetor.wificamera.event.UpdateMediaEvent;
import io.qualetor.wificamera.models.DeviceInfo;

/** The host's jobs H1-H10, with the Dart side played through the Flutter stand-in's executor. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application, used to send broadcasts and to read started activities and
     * registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every value sent on native_flutter, in order; h8 and h10 assert the whole list.
     */
    private final List<Object> events = new ArrayList<>();
    private final List<Object> videoEvents = new ArrayList<>();
    /**
     * Stays null until start(); tearDown checks it before destroying the activity.
     */
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;

    @Before
    public void setUp() {
        Start.offline();
        // These singletons outlive a test; h5 sets TLUtils' flag, which would otherwise carry into
        // the next test.
        MLUtils.getInstance().isSavingVideo = false;
        TLUtils.getInstance().isSavingVideo = false;
    }

    @After
    public void tearDown() {
        // Without this, an UpdateMediaEvent posted sticky in one test would be delivered to the
        // next activity that registers.
        EventBus.getDefault().removeAllStickyEvents();
        if (controller != null) {
            controller.pause().stop().destroy();
            // The destroyed activity is also taken off the default bus, so no instance stays
            // registered after the test.
            EventBus.getDefault().unregister(controller.get());
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.listen("native_flutter", null, sink(events));
        dart.listen("VIDEO_SAVING_SUCCEED", null, sink(videoEvents));
    }

    private static EventChannel.EventSink sink(List<Object> into) {
        // Each value the host sends is appended to the given list.
        return into::add;
    }

    /** Calls a method as Dart does and returns what is answered (null while unanswered). */
    private Object[] call(String channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result store the answer; the slot stays null
        // while the host has not answered.
        Object[] answer = new Object[1];
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                // notImplemented is kept as a string, so a method the host does not handle shows
                // up distinctly in assertions.
                answer[0] = "notImplemented";
            }
        });
        // Runs what the call posted to the main thread before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /**
     * Shorthand for a call on flutter_native with no arguments, returning only the answer.
     */
    private Object call(String method) {
        return call("flutter_native", method, null)[0];
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so the looper is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device description a push method receives from Dart; h8 expects this same map in
     * DeviceInfoUtil.
     */
    private static HashMap<Object, Object> deviceArguments() {
        HashMap<Object, Object> arguments = new HashMap<>();
        arguments.put("deviceUrl", "http://127.0.0.1:8080/?action=stream");
        arguments.put("devicePath", "Cam");
        arguments.put("deviceDes", "Model: WF150");
        arguments.put("deviceType", 3);
        arguments.put("deviceIP", "127.0.0.1");
        arguments.put("devicePort", 8080);
        arguments.put("mediaType", 1);
        return arguments;
    }

    @Test
    public void h1_startAsksPermissionsStartsAppCenterAndRegistersReceivers() throws Exception {
        // The accessory is attached with "ask" before the activity starts, so the accessory
        // request made at start finds it.
        AccessoryCameraDevice.attach(app, "ask");
        start();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // Exactly these two permissions, in this order, are requested at start.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), List.of(asked));
        assertTrue(AppCenter.isConfigured());
        assertNotNull(MLCamera.cmdSocket);
        List<String> actions = new ArrayList<>();
        // Collects the actions of every receiver registered on the application, in any order.
        shadowOf(app).getRegisteredReceivers().forEach(w -> w.intentFilter.actionsIterator().forEachRemaining(actions::add));
        assertTrue(actions.containsAll(List.of("com.smartCamera.click.back", "DEVICE_OFFLINE_NOTIFY",
                UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED)));
        // initDeviceSDK asks for the accessory; the answer reaches the accessory receiver, the SDK reports
        // the device on its own thread, then Dart hears of it
        for (int i = 0; i < 200 && !events.contains("iOSOTGConnected"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(events.toString(), events.contains("iOSOTGConnected"));
    }

    @Test
    public void h2_containOTG_answersFromAttachedUsbDevices() throws Exception {
        start();
        // The answer is mainIntent with no USB camera attached and usbIntent once a UVC camera is.
        assertEquals("mainIntent", call("containOTG"));
        UvcCameraDevice.attach(app, "");
        assertEquals("usbIntent", call("containOTG"));
    }

    @Test
    public void h3_containNTE100i_answersFromTheAccessoryList() throws Exception {
        start();
        // Answered from the accessories present: UnConnected before one is attached, connected
        // after.
        assertEquals("UnConnected", call("containNTE100i"));
        AccessoryCameraDevice.attach(app, "");
        assertEquals("connected", call("containNTE100i"));
    }

    @Test
    public void h4_teslongDeviceIsMatching_followsTheOneSecondPoll() throws Exception {
        start();
        assertEquals("disconnect", call("teslongDeviceIsMatching"));
        MlCameraDevice.attach(app, "WF150");
        // Waits up to 300 × 10 ms = 3 s for MLCamera's poll to see the camera, without idling the
        // main looper; the answer must then be connect.
        for (int i = 0; i < 300 && !MLCamera.getInstance().isConnect; i++) {
            Thread.sleep(10);
        }
        assertEquals("connect", call("teslongDeviceIsMatching"));
    }

    @Test
    public void h5_videoSaveSuccess_isTrueWhileACameraSaves_onCheckVideoConnectOnly() {
        start();
        // The flag is answered only on CHECK_VIDEO_CONNECT: false, then true once TLUtils reports
        // a video being saved. On flutter_native the answer slot stays null.
        assertEquals(false, call("CHECK_VIDEO_CONNECT", "videoSaveSuccess", null)[0]);
        TLUtils.getInstance().isSavingVideo = true;
        assertEquals(true, call("CHECK_VIDEO_CONNECT", "videoSaveSuccess", null)[0]);
        assertNull(call("flutter_native", "videoSaveSuccess", null)[0]);
    }

    @Test
    public void h6_pushToWifi_opensPlayActivityAndAnswersFromUpdateMediaEvent() {
        start();
        // The answer is held back: it is null right after PlayActivity starts, then becomes the
        // text of the sticky UpdateMediaEvent once that is delivered.
        Object[] answer = call("CHECK_VIDEO_CONNECT", "pushToWifi", deviceArguments());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, PlayActivity.class), intent.getComponent());
        DeviceInfo info = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
        assertEquals("Cam", info.getDevicePath());
        assertEquals(Integer.valueOf(1), info.getMediaType());
        assertNull(answer[0]);
        EventBus.getDefault().postSticky(new UpdateMediaEvent("display media"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("display media", answer[0]);
    }

    @Test
    public void h7_pushToTSLWifi_opensTheMlScreenAndAnswersItsBroadcast() {
        start();
        // The ML screen is started by class name, deviceInfo takes the arguments, and the back
        // broadcast answers the pending call with close.
        Object[] answer = call("flutter_native", "pushToTSLWifi", deviceArguments());
        assertEquals("com.rennedor.ImageViewActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cam", MLUtils.getInstance().deviceInfo.get("devicePath"));
        broadcast("com.smartCamera.click.back");
        assertEquals("close", answer[0]);
    }

    @Test
    public void h8_pushToOTG_opensOtgScreenAndRelaysDeviceMessagesWithFlag2Or3() {
        start();
        HashMap<Object, Object> arguments = deviceArguments();
        call("flutter_native", "pushToOTG", arguments);
        assertEquals(new ComponentName(app, OTGPlayActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(arguments, DeviceInfoUtil.getInstance().deviceInfo);
        // Messages with flags 1, 2 and 3 reach MyReceiver; only flags 2 and 3 are passed on to
        // Dart, with the flag arriving as the string "2".
        for (int flag = 1; flag <= 3; flag++) {
            USBDeviceInfo info = new USBDeviceInfo();
            info.setFlag(flag);
            HashMap<Object, Object> message = new HashMap<>();
            message.put("devicePath", "Otg" + flag);
            // The explicit component delivers the broadcast to MyReceiver directly.
            app.sendBroadcast(new Intent("io.qualetor.otgcamera").setComponent(new ComponentName(app, MainActivity.MyReceiver.class))
                    .putExtra("deviceInfo", info).putExtra("deviceMsg", message));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        assertEquals("2", ((Map<?, ?>) events.get(0)).get("flag"));
        assertEquals("Otg3", ((Map<?, ?>) events.get(1)).get("devicePath"));
    }

    @Test
    public void h9_pushToOTGiOS_opensTheAccessoryScreenAndAnswersItsBroadcast() throws Exception {
        AccessoryCameraDevice.attach(app, "");
        start();
        Object[] answer = call("flutter_native", "pushToOTGiOS", deviceArguments());
        // One second of looper time lets the accessory screen start; other started activities are
        // skipped until CameraMainActivity is found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(CameraMainActivity.class.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent);
        // The accessory screen's gallery broadcast answers the pending call with display media.
        broadcast("com.tslotg.click.gallery");
        assertEquals("display media", answer[0]);
    }

    @Test
    public void h10_eventsReachDart() {
        start();
        UvcCameraDevice.attach(app, "");
        broadcast("DEVICE_REGIST_SUCCFUL_NOTIFY");
        broadcast("DEVICE_OFFLINE_NOTIFY");
        broadcast("io.qualetor.smartCamera.goToTips");
        broadcast("VideoSaveSuccessed");
        // The USB attach and each broadcast become one event, in the order they happened;
        // VideoSaveSuccessed goes only to the video channel.
        assertEquals(List.of("ACTION_USB_DEVICE_ATTACHED", "iOSOTGConnected", "iOSOTGUnConnected",
                "goto otg no screen tips"), events);
        assertEquals(List.of("VideoSaveSuccessed"), videoEvents);
    }

    @Test
    public void h6_h7_aPendingResultIsAnsweredOnce_despiteASecondClickOrTheStickyEventAfterRecreation() {
        // A pending Result is answered only once: a second back broadcast adds nothing, and after
        // recreation the new activity receives the sticky event again without answering twice.
        start();
        List<Object> answers = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object answer) {
                answers.add(answer);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
        dart.invokeMethod("flutter_native", "pushToTSLWifi", deviceArguments(), result);
        broadcast("com.smartCamera.click.back");
        broadcast("com.smartCamera.click.back");
        assertEquals(List.of("close"), answers);
        answers.clear();
        dart.invokeMethod("CHECK_VIDEO_CONNECT", "pushToWifi", deviceArguments(), result);
        EventBus.getDefault().postSticky(new UpdateMediaEvent("close"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate(); // e.g. a rotation: the new activity registers and gets the sticky event again
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("close"), answers);
    }

    @Test
    public void h6_theDestroyedActivityLeavesTheEventBus() {
        start();
        MainActivity destroyed = controller.get();
        // recreate destroys the first instance and builds a new one; only the new one may stay
        // registered on the bus.
        controller.recreate();
        assertFalse(EventBus.getDefault().isRegistered(destroyed));
        assertTrue(EventBus.getDefault().isRegistered(controller.get()));
    }
}
