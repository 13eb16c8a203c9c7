/*
 * Finds USB video cameras, gets USB permission for them, opens and initializes them, and keeps a
 * stack of UI fragments told about camera list changes, battery state and orientation. All camera
 * list edits, device state changes, initialization and shutdown go through one single-thread
 * executor, while fragment callbacks, dialogs and warning views run on the UI thread. Broadcast
 * receivers for USB permission, detach and battery changes feed into that queue or the UI thread.
 * onStart queues re-initialization of stopped cameras and a full device scan, and onStop queues
 * shutdown of running ones. A static shared instance lets FragmentBase subclasses reach the
 * activity to push and pop fragments, post camera work and run UI actions.
 */
package io.qualetor.otgcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.fragments.MainMenuFragment;
import io.qualetor.otgcamera.utils.FadeAnimator;
import io.qualetor.otgcamera.utils.MainThreadTimer;
import io.qualetor.otgcamera.utils.OTGSettingUtils;
import io.qualetor.otgcamera.utils.RenderThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OTGPlayActivity extends FragmentActivity {

    static final String TAG = OTGPlayActivity.class.getName();
    /**
     * Shared instance used by FragmentBase helpers. onCreate, onStart and onResume set it only
     * while it is null, and onDestroy clears it.
     */
    private static OTGPlayActivity mSharedMainActivity = null;
    // Battery warning settings
    public static final long BATTERY_WARNING_MIN_TIME_DELTA = 1000 * 10; // Min time (ms) between two battery warning messages
    public static final float BATTERY_LOW_THRESHOLD = 25;                // Below this percentage level battery is considered as low
    public static final float BATTERY_FULL_THRESHOLD = 90;
    private boolean mIsActive; // Whether or not the activity is currently in active state, i.e. from onStart to onStop

    private Object mBatteryWarningMessage = null; // A Toast or a String in the warning message view
    private Object mDeviceConnectMessage = null;
    private long mBatteryWarningLastTime = 0; // In milliseconds, 0 if no message has been displayed
    // Battery level receiver
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // Both charging and full count as charging, so plugging in the device clears any
            // low-battery warning.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percentage from raw level and scale, e.g. level 50 with scale 200 gives 25.0. If
            // both extras are missing, -1 / -1 * 100 gives 100, so no warning is shown.
            final float batterylevel = (float) level / scale * 100;

            Log.d(TAG, String.format("Battery receiver: status=%d, level=%.0f", status, batterylevel));
            // Every fragment in the stack is updated, not only the top one, and always on the UI
            // thread because views are touched.
            FragmentBase.runOnUiThread(() -> {
                for (FragmentBase fragment : mFragments) {
                    fragment.onBatteryStatusUpdate(isCharging, batterylevel);
                }
                // A warning needs all three: not charging, below 25 percent, and a current
                // fragment that does not suppress it.
                if (!isCharging && batterylevel < BATTERY_LOW_THRESHOLD
                        && (mCurrentUIFragment == null || !mCurrentUIFragment.suppressBatteryWarning())) {
                    // Display the warning at most every 10 sec
                    long curTime = System.nanoTime() / 1000000;
                    // Throttle on a monotonic millisecond clock. With the last warning at 5000 and
                    // now at 14000, the difference of 9000 is not above 10000, so nothing is
                    // shown.
                    if (mBatteryWarningLastTime == 0 || (curTime - mBatteryWarningLastTime > BATTERY_WARNING_MIN_TIME_DELTA)) {
                        // With isWarning true the handle is the message String, which
                        // cancelWarningMessage later matches against the view's text.
                        mBatteryWarningMessage = displayWarningMessage(getString(R.string.battery_warning_test), true);
                        mBatteryWarningLastTime = curTime;
                    }
                } else if (mBatteryWarningMessage != null) {
                    // Charging or back above the threshold: the warning view is hidden only if it
                    // still shows this message.
                    cancelWarningMessage(mBatteryWarningMessage);
                    mBatteryWarningMessage = null;
                }
            });
        }

    };

    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static OTGPlayActivity getSharedMainActivityOrNull(){
        return mSharedMainActivity;
    }
    /**
     * Throws IllegalStateException when no activity instance is registered, so every FragmentBase
     * helper fails the same way once the activity is destroyed.
     */
    public static OTGPlayActivity getSharedMainActivity(){
        OTGPlayActivity activity = getSharedMainActivityOrNull();
        if(activity == null)
            throw new IllegalStateException("Activity doesn't exist");
        return activity;
    }

    /**
     * Base for the activity's UI fragments. The activity calls its empty hooks, and its static
     * helpers reach the activity through the shared instance.
     */
    static public class FragmentBase extends Fragment {
        /**
         * Request codes that let onRequestPermissionsResult tell storage results from camera
         * results.
         */
        private static final int STORAGE_PERMISSION_GRANTED_RC = 0x1001;
        private static final int CAMERA_PERMISSION_GRANTED_RC = 0x1002;

        protected static void runOnUiThread(Runnable action) {
            OTGPlayActivity.getSharedMainActivity().runOnUiThread(action);
        }

        // Run the given action on camera operation queue (i.e. new thread).
        protected static void postOnCameraOperationQueue(Runnable action) {
            // The queue has one worker, so these actions run in order with the activity's own
            // camera work and never alongside it.
            OTGPlayActivity.getSharedMainActivity().postOnCameraOperationQueue(action);
        }

        protected void pushFragment(FragmentBase fragment) {
            OTGPlayActivity activity = OTGPlayActivity.getSharedMainActivity();
            // Only the fragment currently on top may push, so a call from a fragment lower in the
            // stack is ignored.
            if (activity.mCurrentUIFragment == this)
                activity.pushFragment(fragment);
        }

        protected void popFragment() {
            OTGPlayActivity activity = OTGPlayActivity.getSharedMainActivity();
            // Same guard as pushFragment: only the top fragment can pop itself.
            if (activity.mCurrentUIFragment == this)
                activity.popFragment();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            onFragmentBecameVisible(); // Because the fragment has been added to View hierarchy.
        }

        // Called when the fragment becomes the visible one
        public void onFragmentBecameVisible() {
        }

        // Called when the back button is pressed. If not handled, the default action is to pop the fragment.
        public boolean onBackPressed() {
            // Return true to consume the press. False lets the activity pop this fragment, or run
            // the default back action when it is the root.
            return false;
        }

        // Battery status update.
        public void onBatteryStatusUpdate(boolean isCharging, float batteryLevel) {
        }


        // Fragment was replaced, paused or hidden
        public void onFragmentBecameInvisible() {
        }

        /**
         * Always called on the camera operation queue thread, not the UI thread. It receives the
         * activity's own list, which later queued work may change.
         */
        public void onCameraListUpdated(ArrayList<UVCDevice> deviceList) {
        }

        /**
         * Sent only to the current fragment, from onConfigurationChanged.
         */
        public void onOrientationChanged(boolean isPortrait) {
        }

        /**
         * Sent to every stacked fragment once a camera is known to have USB permission.
         */
        public void onHiddenTipsView() {
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Prevent Fragment state saving. This needs to be taken care of explicitly if needed.
        }

        /**
         * Lets the current fragment block new low-battery warnings. It does not hide a warning
         * already showing.
         */
        public boolean suppressBatteryWarning() {
            return false;
        }

        /**
         * Callbacks are stored before the request and run from onRequestPermissionsResult. The
         * result looks only at the first entry, which is write storage on API 26 and up and read
         * storage below.
         */
        protected void askForWritePermission(Runnable onStoragePermissionGranted, Runnable onStoragePermissionDenied) {
            mRunOnStoragePermissionGranted = onStoragePermissionGranted;
            mRunOnStoragePermissionDenied = onStoragePermissionDenied;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
            else
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
        }
        /**
         * Refreshed in onStart and on each storage permission result.
         */
        protected boolean isWritePermissionGranted() {
            return mIsWriteExternalStoragePermissionGranted;
        }
        /**
         * The result comes back in onRequestPermissionsResult under the camera request code.
         */
        protected void askForCameraPermission(){
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_GRANTED_RC);
        }
        private boolean mIsWriteExternalStoragePermissionGranted;
        private Runnable mRunOnStoragePermissionGranted, mRunOnStoragePermissionDenied;
        private boolean mIsCameraPermissionGranted;
        private Runnable mRunOnCameraPermissionGranted, mRunOnCameraPermissionDenied;

        @Override
        public void onStart() {
            super.onStart();
            // Rechecked on every start because the grant can change while the fragment is stopped.
            mIsWriteExternalStoragePermissionGranted =
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == STORAGE_PERMISSION_GRANTED_RC) {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                mIsWriteExternalStoragePermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                Runnable callback = mIsWriteExternalStoragePermissionGranted ? mRunOnStoragePermissionGranted : mRunOnStoragePermissionDenied;
                if (callback != null)
                    callback.run();
                // Cleared so a later result without a new request does not run the old callbacks
                // again.
                mRunOnStoragePermissionGranted = mRunOnStoragePermissionDenied = null;
            }
            if (requestCode == CAMERA_PERMISSION_GRANTED_RC){
                mIsCameraPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                Runnable callback = mIsCameraPermissionGranted ? mRunOnCameraPermissionGranted : mRunOnCameraPermissionDenied;
                if (callback != null)
                    callback.run();

            }
        }
    }


    /**
     * Warning text shown over the fragments and faded in and out by mWarningFadeAnimator.
     */
    private TextView mWarningMessageView;
    private FadeAnimator mWarningFadeAnimator;
    private final static long warningAnimationInterval = 200; // In milliseconds
    private final static long warningDisplayInterval = 3000; // In milliseconds

    /**
     * Accepts a device in any of these cases: it has no interfaces and its description contains a
     * bus path; one of its interfaces has the video class; its device class is video; it is hub
     * class with subclass 4; or it is misc class with subclass 2.
     */
    private boolean isRightKindOfDevice(UsbDevice device){
        int interfaceCount = device.getInterfaceCount();

        // The name getters run on the UI thread. NoSuchMethodError is caught so platforms without
        // these methods do not crash.
        runOnUiThread(()->{
            try{
                device.getProductName();
                device.getManufacturerName();
            }catch(java.lang.NoSuchMethodError e){
                e.printStackTrace();
            }
        });

        Log.d("USBCamera", String.format("Device count %d: %s",
                interfaceCount, device.toString()));
        // Devices with no interfaces but a bus path in their description are accepted outright,
        // without any class check.
        if (interfaceCount == 0 && device.toString().contains("/dev/bus/usb"))
            return true;
        for(int i=0;i<device.getInterfaceCount();i++){
            UsbInterface uinterface = device.getInterface(i);
            Log.d(TAG, String.format("usbInterface class: %s, subclass: %s",
                    uinterface.getInterfaceClass(), uinterface.getInterfaceSubclass()));
            if (uinterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO)
                return true;
        }
        // Fallback on the device-level class when no interface matched.
        return device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO ||
                device.getDeviceClass() == UsbConstants.USB_CLASS_HUB && device.getDeviceSubclass() == 4 ||
                device.getDeviceClass() == UsbConstants.USB_CLASS_MISC && device.getDeviceSubclass() == 2;
    }

    /**
     * Mirrors the fragment manager stack: the root sits at the bottom and each push adds one
     * entry. It is changed only on the UI thread.
     */
    private Stack<FragmentBase> mFragments = new Stack<>();
    /**
     * Top of mFragments, and null only before the first push. It receives orientation, back and
     * camera list events.
     */
    private FragmentBase mCurrentUIFragment;

    /**
     * Cameras currently known. Every add and remove happens on mCameraOperationQueue, and
     * fragments get this same list by reference.
     */
    private final ArrayList<UVCDevice> mUSBCameras = new ArrayList<UVCDevice>();
    // Broadcast action for USB permission results
    private static final String ACTION_USB_PERMISSION = "io.qualetor.otgcamera.USB_PERMISSION";

    // Add a camera from USBDevice to the device list (but does not begin setting up)
    private boolean cameraAddDeviceToList(UsbDevice device) {
        // Entries are deduplicated by device path, so a device seen by both a scan and an attach
        // intent is listed once. Returns true only when a new entry was added.
        if (isRightKindOfDevice(device)) {
            String deviceName = device.getDeviceName();
            Log.d(TAG, String.format("Device %s [%04x:%04x] found", deviceName, device.getVendorId(), device.getProductId()));

            boolean deviceExists = false;
            for (UVCDevice existingDevice : mUSBCameras) {
                if (existingDevice.deviceName.equals(deviceName)) {
                    deviceExists = true;
                    break;
                }
            }
            if (!deviceExists) {
                Log.d(TAG, String.format("ADD CAMERA %s", deviceName));
                UVCDevice uvcDevice = new UVCDevice(device);
                mUSBCameras.add(uvcDevice);
                return true;
            }
        }else{
            Log.d(TAG,"Not a Correct Camera.");
        }
        return false;
    }

    /**
     * USB system service, set in onCreate before any receiver or queued task can use it.
     */
    private UsbManager mUsbManager;

    /**
     * Adds every attached device, skipping those already listed by name, then runs the setup loop
     * over the whole list.
     */
    private void cameraAddAllDevices() {
        HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();

        for (String deviceName : devices.keySet()) {
            cameraAddDeviceToList(devices.get(deviceName));
        }

        cameraUpdateDevices();
    }

    // Try initializing the device:
    private boolean cameraInitializeDevice(final UVCDevice device) {
        // A null connection means no permission or the device has gone. The device then carries
        // uvcErrorNoDevice in the error state, and no dialog is shown.
        final UsbDeviceConnection connection = mUsbManager.openDevice(device.device);
        if (connection == null) {
            device.state = UVCDevice.State.stateVideoError;
            device.errorCode = USBCamera.uvcErrorNoDevice;
            return false;
        }
        // The native camera gets the connection's file descriptor and raw descriptors. initialize
        // returns 0 on success or an error code.
        final USBCamera camera = new USBCamera(connection.getFileDescriptor(), connection.getRawDescriptors());
        device.errorCode = camera.initialize();
        if (device.errorCode == 0) {
            // The callback may arrive on any thread, so it is moved to the queue. Only fatal
            // errors other than uvcErrorNoDevice reach the dialog, and only while video is running on a
            // device still in the list.
            camera.setErrorCallback((int errorCode, boolean isFatal) -> {
                if (isFatal && errorCode != USBCamera.uvcErrorNoDevice) {
                    mCameraOperationQueue.execute(() -> {
                        if (device.state != UVCDevice.State.stateVideoStarted)
                            return; // Ignore the error unless video is running
                        if (mUSBCameras.indexOf(device) < 0)
                            return; // Just ignore the error if device was already removed

                        device.errorCode = errorCode;
                        cameraDisplayErrorDialogIfNeeded(device);
                    });
                }
                // Every error is logged here, including the ones filtered out above.
                Log.d(TAG, String.format("Error callback, errorCode=%d, isFatal=%s", errorCode, String.valueOf(isFatal)));
            });
            USBCamera.DeviceInfo info = camera.getDeviceInfo();
            int[] streamingInterfaces = camera.getStreamingInterfaces();
            device.connection = connection;
            device.usbCamera = camera;
            // Only the first streaming interface reported by the camera is used.
            device.streamingInterface = streamingInterfaces[0];
            if (info != null) {
                device.serialNumber = info.getSerialNumber();
                device.productName = info.getProduct();
                device.manufacturerName = info.getManufacturer();
                // A missing product name falls back to the manufacturer name.
                if (device.productName == null)
                    device.productName = device.manufacturerName;
            }
            device.state = UVCDevice.State.stateVideoInitialized;
            return true;
        } else {
            // Initialization failed
            connection.close();
            // The dialog sets stateErrorDialogDisplayed, which halts cameraSetupNewDevice until
            // the user dismisses it.
            cameraDisplayErrorDialogIfNeeded(device);
            return false;
        }
    }

    // Notify the current fragment of the camera list; reset cameras are dropped and re-added later
    private void cameraNotifyCurrentFragment()
    {
        // The field is read once so both notifications below reach the same fragment even if the
        // UI thread changes the top fragment meanwhile.
        FragmentBase currentFragment = mCurrentUIFragment;
        if(currentFragment != null) {
            // The first notification still includes reset cameras, so the fragment sees them
            // before they are dropped.
            currentFragment.onCameraListUpdated(mUSBCameras);
            boolean removedDevice = false;
            // The i-- keeps the index on the element that shifted down. For [A reset, B reset],
            // i=0 removes A, goes back to -1, then 0, and removes B.
            for(int i=0;i<mUSBCameras.size();i++){
                if(mUSBCameras.get(i).state == UVCDevice.State.stateCameraReset){
                    mUSBCameras.remove(i);
                    i--;
                    removedDevice = true;
                }
            }
            if(removedDevice){
                currentFragment.onCameraListUpdated(mUSBCameras);
                // After 2 seconds on the main thread, a rescan is queued if the activity is still
                // started. The scan finds the reset devices again and lists them as new entries
                // with fresh state.
                new MainThreadTimer().schedule(() -> {
                    if(mIsActive){
                        mCameraOperationQueue.execute(() -> cameraAddAllDevices());
                    }
                }, 2000);
            }
        }
    }

    /**
     * Single worker thread that serializes all camera list edits, state changes and native camera
     * calls.
     */
    private final ExecutorService mCameraOperationQueue = Executors.newSingleThreadExecutor();

    // USB permission result
    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // The receiver is registered only for this action, but other intents are ignored
            // anyway.
            if (!ACTION_USB_PERMISSION.equals(action))
                return;

            final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null)
                return;

            final String deviceName = usbDevice.getDeviceName(); // /dev/bus/usb/00xxx/00xxx
            final boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            if (permissionGranted) {
                // Hiding tips happens on the UI thread at once, before the queued state change
                // below.
                FragmentBase.runOnUiThread(() ->{
                    for (FragmentBase fragment : mFragments) {
                        fragment.onHiddenTipsView();
                    }
                });
            }

            Log.d(TAG, String.format("onReceive: %s", permissionGranted));

            // The state change is queued so it is ordered with the setup loop. Leaving
            // statePermissionAsked lets cameraSetupNewDevice continue.
            mCameraOperationQueue.execute(() -> {
                // Find the relevant item in the camera list and change the state
                for (UVCDevice device : mUSBCameras) {
                    if (!deviceName.equals(device.deviceName))
                        continue; // Not the device we are looking for
                    device.state = permissionGranted ? UVCDevice.State.statePermissionGranted : UVCDevice.State.statePermissionDenied;
                    // Try setting up the camera if the main activity is still active:
                    if (mIsActive)
                        cameraUpdateDevices();
                    break; // There should only be one device with the given name
                }
            });

        }};

    //USB camera detached
    private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver()
    {
        // Registered from onCreate to onDestroy, but it acts only while the activity is started.
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            Log.d("USBCamera", "Received MSG Detach");
            if (action != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if(!mIsActive)
                    return; // Ignore it while the activity is not active.
                final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice == null)
                    return;
                final String deviceName = usbDevice.getDeviceName(); // /dev/bus/usb/00xxx/00xxx

                Log.d("USBCamera", "Detached");
                // Removal runs on the queue, so it cannot interleave with a setup step on the same
                // list.
                mCameraOperationQueue.execute(() -> {
                    // Find the relevant item in the camera list and remove the camera
                    UVCDevice removedDevice = null;
                    for(int i=0;i<mUSBCameras.size();i++){
                        if(deviceName.equals(mUSBCameras.get(i).deviceName)){
                            removedDevice = mUSBCameras.get(i);
                            mUSBCameras.remove(i);
                            break;
                        }
                    }
                    if(removedDevice == null)
                        return;
                    if (removedDevice.state == UVCDevice.State.stateErrorDialogDisplayed)
                        return; // The error dialog shuts the device down when dismissed

                    // The device is shut down, marked gone and the fragment told, then the whole
                    // activity is finished.
                    removedDevice.shutdown();
                    removedDevice.state = UVCDevice.State.stateDeviceGone;
                    cameraNotifyCurrentFragment();
                    finish();//Close Current Activity.
                });
            }
        }
    };
    //USB camera attached
    private final BroadcastReceiver mUsbAttachedReceiver = new BroadcastReceiver()
    {
        // Only logs. Attach handling comes through the launch intent in onCreate and through
        // onNewIntent.
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Log.d(TAG, "onReceive: mUsbAttached");
        }};

    // Seek camera list and start setting up a new camera.
    // Returns true if a setup step was taken and the list should be checked again.
    private boolean cameraSetupNewDevice()
    {
        // No setup while stopped. onStart queues a scan that resumes it.
        if(!mIsActive)
            return false; // Not the right moment to start a new camera setup

        // Should only set up one new camera at a time; if some other thread is already camera setup, don't interfere:
        for (UVCDevice device : mUSBCameras) {
            // One setup at a time: a pending permission request or an open error dialog stops the
            // loop until that device's state changes.
            if (device.state == UVCDevice.State.statePermissionAsked || device.state == UVCDevice.State.stateErrorDialogDisplayed)
                return false;
        }

        for (UVCDevice device : mUSBCameras) {

            // Devices with a non-zero error code stay skipped until cameraResetError clears it.
            if (device.errorCode != 0)
                continue; // Once there's an error, the camera has to be reset

            // First, ask for permission
            if (device.state == UVCDevice.State.statePermissionNotAsked) {
                // A device that already has permission skips the request and goes straight to
                // granted in the same pass.
                if (!mUsbManager.hasPermission(device.device)) {
                    device.state = UVCDevice.State.statePermissionAsked;
                    Log.d(TAG, String.format("Asking for permission for device %s", device.deviceName));
                    // The result comes back as an ACTION_USB_PERMISSION broadcast to
                    // mUsbPermissionReceiver. Returning true reruns the loop, which then stops at
                    // the statePermissionAsked check.
                    mUsbManager.requestPermission(device.device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
                    // Note: shortly after this one gets permissionGranted or permissionDenied
                    return true;
                }
                else{
                    FragmentBase.runOnUiThread(() ->{
                        for (FragmentBase fragment : mFragments) {
                            fragment.onHiddenTipsView();
                        }
                    });
                    device.state = UVCDevice.State.statePermissionGranted;
                }
            }

            // True is returned even when initialization fails. The failed device then has a
            // non-zero error code or an open dialog, so the next pass skips it or stops, and the
            // loop still ends.
            if (device.state == UVCDevice.State.statePermissionGranted) {

                // Start initializing a new device
                if(cameraInitializeDevice(device))
                {
                    // Notify the fragment of the new camera
                    cameraNotifyCurrentFragment();
                }
                return true;
            }
        }
        return false;
    }

    // Note: Display error dialog only-if needed, otherwise skip
    public void cameraDisplayErrorDialogIfNeeded(final UVCDevice device) {
        // The dialog flow is skipped entirely when there is no error.
        if (device.errorCode == 0)
            return; // fine
        // Looks up a string resource named from the code, e.g. code 5 gives "uvcerror_5".
        // Locale.US keeps the digits ASCII. If there is no such resource, the generic message with
        // the code is used.
        int messageId = getResources().getIdentifier(String.format(Locale.US, "uvcerror_%d", device.errorCode),
                "string", getPackageName());
        final String errorMsg = messageId != 0 ? getString(messageId)
                : String.format(getString(R.string.uvcerror), device.errorCode);

        // Set before the dialog appears, so the setup loop halts and the detach receiver leaves
        // shutdown to the OK handler.
        device.state = UVCDevice.State.stateErrorDialogDisplayed;

        runOnUiThread(() ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.uvcerror_title)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.general_ok,
                                (dialog, which) -> mCameraOperationQueue.execute(() -> {
                                    device.state = UVCDevice.State.stateVideoError;
                                    device.shutdown();
                                    cameraNotifyCurrentFragment();
                                    cameraUpdateDevices();
                                }))
                        .show());
    }

    // Keep setting up devices until no further setup step can be taken.
    private void cameraUpdateDevices()
    {
        // Ends once cameraSetupNewDevice finds no step to take, for example while a permission
        // request or error dialog is pending.
        while (cameraSetupNewDevice())
            ; // Still busy with setting up another device
    }

    // Reset a stalled camera device: if possible.
    public boolean cameraResetError(UVCDevice device)
    {
        // Only devices in the error state can be reset. The device is then reinitialized directly,
        // without going through the permission step of the setup loop, and the result of that
        // initialization is returned.
        if (device.state != UVCDevice.State.stateVideoError) // Device is not stopped, cannot be reset
            return false;
        device.state = UVCDevice.State.statePermissionNotAsked;
        device.errorCode = 0;
        return cameraInitializeDevice(device);
    }

    /**
     * Public entry point used by FragmentBase.postOnCameraOperationQueue.
     */
    public void postOnCameraOperationQueue(Runnable command)
    {
        mCameraOperationQueue.execute(command);
    }



    /**
     * The tag is the stack depth before the push. The root gets "0" and is not added to the back
     * stack, so back at the root finishes the activity, while "1" and above are added.
     */
    private void pushFragment(FragmentBase nextFragment) {
        if (mCurrentUIFragment != null && mIsActive)
            mCurrentUIFragment.onFragmentBecameInvisible();
        int newStackDepth = mFragments.size();
        String fragmentTag = Integer.toString(newStackDepth);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_activity_fragment_container, nextFragment, fragmentTag);
        if (newStackDepth > 0)
            transaction.addToBackStack(fragmentTag);
        mFragments.push(nextFragment);
        mCurrentUIFragment = nextFragment;
        // Allowing state loss lets a push after the activity saved its state go through without
        // throwing.
        transaction.commitAllowingStateLoss();
    }


    // Pop the current fragment if there are at least two fragments in the stack.
    private void popFragment() {
        int stackDepth = mFragments.size();
        if (stackDepth <= 1)
            return; // Must keep at least one fragment
        if (mCurrentUIFragment != null && mIsActive)
            mCurrentUIFragment.onFragmentBecameInvisible();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack reverses the latest back-stack transaction, which matches the top entry
        // because every fragment above the root was added with addToBackStack.
        if (stackDepth >= 2)
            fragmentManager.popBackStack(); // Remove the fragment from the view hierarchy
        mFragments.pop();
        mCurrentUIFragment = mFragments.peek();
        // The new top is told it is visible even when the activity is not started.
        mCurrentUIFragment.onFragmentBecameVisible();
    }

    @Override
    public void onBackPressed(){
        FragmentBase topUIFragment = mCurrentUIFragment;
        // The top fragment gets the press first. Otherwise the default back runs at the root, and
        // any other fragment is popped.
        if (topUIFragment == null || !topUIFragment.onBackPressed())
            if (mFragments.size() <= 1)
                super.onBackPressed();
            else
                popFragment();
    }


    private void handleNewCameraEvent() {
        // Exact class match, so a subclass of MainMenuFragment on top does not trigger the push.
        if (mCurrentUIFragment != null && mCurrentUIFragment.getClass().equals(MainMenuFragment.class)){
            pushFragment(new IntubateFragment());
        }
    }



    // Returns a message handle that can be later canceled with cancelWarningMessage
    // If isWarning is true, the message is displayed in the warning message view, otherwise
    // a standard Toast is used.
    public Object displayWarningMessage(String message, boolean isWarning) {
        // Returns a handle for cancelWarningMessage: the message String for the warning view, or
        // the Toast.
        if (isWarning) {
            mWarningMessageView.setText(message);
            mWarningFadeAnimator.show(warningDisplayInterval);
            return message;
        } else {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return toast;
        }
    }

    public void cancelWarningMessage(Object handle) {
        if (handle instanceof String) {
            // Hidden only when the view still shows this text, so an older handle cannot hide a
            // newer message.
            if (mWarningMessageView.getText().equals(handle))
                mWarningFadeAnimator.hide();
        } else if (handle instanceof Toast) {
            Toast toast = (Toast)handle;
            toast.cancel();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        OTGSettingUtils.mContext = this;
        // Only the first instance claims the shared slot while it is empty.
        if(mSharedMainActivity == null){
            mSharedMainActivity = this;
        }
        // Load preferences
        USBCameraPreferences.readFromPreferences(this);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Passing null instead of the saved state keeps fragments from being restored, so the
        // stack always starts fresh with the fragment pushed below.
        super.onCreate(null);

        setContentView(R.layout.activity_otg_play);

        mWarningMessageView = findViewById(R.id.main_activity_warning_text);
        mWarningFadeAnimator = new FadeAnimator(mWarningMessageView, warningAnimationInterval);
        mUsbManager =  (UsbManager) getSystemService(Context.USB_SERVICE);

        IntentFilter usbDetachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.registerReceiver(mUsbDetachReceiver, usbDetachedFilter);

        IntentFilter usbAttachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        this.registerReceiver(mUsbAttachedReceiver, usbAttachedFilter);
        // Battery change is a sticky broadcast, so the latest state arrives right after
        // registration.
        this.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The root fragment. handleNewCameraEvent pushes another one only when MainMenuFragment is
        // on top.
        pushFragment(new IntubateFragment());
        final String action = getIntent().getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            handleNewCameraEvent();
        }
    }

    protected void onDestroy() {
        // The render thread is stopped before the receivers go away and the queue shuts down.
        RenderThread.stopRenderThread();
        unregisterReceiver(this.mUsbDetachReceiver);
        unregisterReceiver(this.mUsbAttachedReceiver);
        unregisterReceiver(this.mBatteryReceiver);
        super.onDestroy();
        // After super.onDestroy, so the fragments' last work (queued in their onDestroy) still runs.
        mCameraOperationQueue.shutdown();
        mSharedMainActivity = null;
    }

    protected void onStart() {
        if(mSharedMainActivity == null){
            mSharedMainActivity = this;
        }
        // Set before queueing so the queued setup passes the mIsActive checks.
        mIsActive = true;
        // Cameras stopped in onStop are reopened, new devices are scanned and set up, and then the
        // fragment gets the list.
        mCameraOperationQueue.execute(() -> {
            for(UVCDevice camera : mUSBCameras){
                if(camera.state == UVCDevice.State.stateVideoStopped){
                    cameraInitializeDevice(camera);
                }
            }
            cameraAddAllDevices();
            cameraNotifyCurrentFragment();
        });
        super.onStart();

        // Listen for USB permission results:
        // Registered only while started. onStop unregisters it.
        registerReceiver(this.mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        // The current fragment gets the visible hook again after a restart.
        if (mCurrentUIFragment != null)
            mCurrentUIFragment.onFragmentBecameVisible();
    }

    protected void onStop() {
        // Cleared first, so setup steps and detach handling stop at once.
        mIsActive = false;
        unregisterReceiver(this.mUsbPermissionReceiver);
        if(mCurrentUIFragment != null)
            mCurrentUIFragment.onFragmentBecameInvisible();
        super.onStop();
        // Shutdown is queued after any pending setup. Running cameras are marked stopped, which
        // lets onStart reinitialize them.
        mCameraOperationQueue.execute(()->{
            for(UVCDevice camera : mUSBCameras){
                if(camera.state == UVCDevice.State.stateVideoInitialized || camera.state == UVCDevice.State.stateVideoStarted){
                    camera.state=UVCDevice.State.stateVideoStopped;
                    camera.shutdown();
                }
            }
        });
    }


    /**
     * Reads a string from the application's manifest metadata. Returns null when there is no
     * metadata bundle, no such key, or the package lookup fails.
     */
    private String getHockeyAppID() {
        String id = null;
        try {
            ApplicationInfo ai;
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if(aBundle != null)
                id = aBundle.getString("net.hockeyapp.android.appIdentifier");
        }
        catch (PackageManager.NameNotFoundException e) { }
        return id;
    }

    protected void onResume()
    {
        // Reclaims the shared slot if it was cleared while this instance lived.
        if(mSharedMainActivity == null){
            mSharedMainActivity = this;
        }
        super.onResume();
    }

    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait gives true. Landscape or an undefined orientation gives false.
        if (mCurrentUIFragment != null)
            mCurrentUIFragment.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String action = intent.getAction();
        Log.d("USBCamera", "new intent action:" + action);
        // Attach intents delivered to an already running instance take the same path as a fresh
        // attach.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            onDeviceAttachedIntent(intent);
        }
    }

    void onDeviceAttachedIntent(Intent intent) {
        Log.d("USBCamera", "Received MSG Attach");
        // The UI switch happens before the active check, so it runs even while the activity is
        // stopped.
        handleNewCameraEvent();
        if (!mIsActive)
            return; // Ignore it while the activity is not active.

        final String action = intent.getAction();
        if (action == null ||
                !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            return;
        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (usbDevice == null)
            return;
        Log.d("USBCamera", "Attached");
        // Adding the device and running the setup loop happen together on the queue, ordered with
        // other camera work.
        mCameraOperationQueue.execute(() -> {
            cameraAddDeviceToList(usbDevice);
            cameraUpdateDevices();
        });
    }

    public void sendCameraUpdateToFragment(){
        // Queued so the notification sees the list only after any camera work already posted.
        mCameraOperationQueue.execute(() -> {cameraNotifyCurrentFragment(); });
    }
}
