/*
 * Singleton that finds a USB storage source and runs its file-system setup through
 * UStorageDeviceModule, reporting each stage to an IFileSystemInitSucc callback.
 * tryAttcheDeviceHandle looks for an attached accessory first (AOA) and only then for a host-mode
 * device (OTG). Each path either initialises at once when permission is already held, or asks the
 * system for permission and finishes in the matching broadcast receiver. The callback must be
 * stored by tryAttcheDeviceHandle before the receivers or initVirtualDiskDeviceModule run, because
 * they call it without a null check. The third callback argument is 0 for OTG, 1 for AOA and 2 for
 * the virtual disk.
 */
package io.qualetor.tlotgcamera.logicrelated;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.jni.AOADeviceHandle.AOADevicePlugHandle;
import com.jni.UStorageDeviceModule;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文件系统设备对象单例　
 * 类提供了文件系统设备安装的支持
 * 1.提供接口方便恣意文件系统设备的初始化
 * 2.提供了对广播事件的处理
 */
public class UstorageDeviceInstance {
    // =======================================================================
    public static final String ACTION_USB_PERMISSION = "wfd.action.USB_PERMISSION";
    /**
     * Action used both for the AOA PendingIntent and for mAOAReceiver's filter, so the answer to
     * an accessory permission request reaches that receiver.
     */
    public static final String ACTION_AOA_PERMISSION = "com.smartdisk2.application.action.USB_PERMISSION";
    // **单例对象 用来与 UsbManager
    // 通信**//
    private UsbManager mUsbManager;
    /**
     * Created lazily by getInstance under mLock.
     */
    private static UstorageDeviceInstance instance;
    /**
     * Broadcast the system sends back after a permission request. The OTG and AOA paths each
     * rebuild it with their own action right before requesting, so the last path to set it decides
     * which receiver gets the answer.
     */
    private PendingIntent mPermissionIntent;
    private static Lock mLock = new ReentrantLock();

    /**
     * Set only in tryAttcheDeviceHandle and shared by every path and receiver in this class.
     */
    private AOADevicePlugHandle.IFileSystemInitSucc mIFileSystemInitSucc;
    // ==========广播注册区===============
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the anonymous receiver object, not the outer singleton that
                // dectoryDeviceModule locks.
                synchronized (this) {
                    requestPremissionHandler(context, intent);
                }
            } else if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED
                    .equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent
                            .getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);

                    if (usbDevice != null) {
                        // Rebuilt with the OTG action so a permission request made by
                        // tryAttcheOTGDeviceHandle is answered to this receiver, even if the AOA
                        // path set the intent last.
                        mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                                new Intent(ACTION_USB_PERMISSION), 0);
                        mIFileSystemInitSucc.fileSystemInitType(SHOWING_PAGE, INIT_FILESYSTEN_SUCC,0);
                        tryAttcheOTGDeviceHandle(context, usbDevice);

                    }
                }
            } else if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED
                    .equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent
                            .getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);

                    if (usbDevice != null) {
                        // Detach sends two notifications in this order, SD pull-out first and then
                        // general pull-out, both with status 0.
                        mIFileSystemInitSucc.fileSystemInitType(DEVICE_SD_PULLOUT, INIT_FILESYSTEN_SUCC, 0);

                        mIFileSystemInitSucc.fileSystemInitType(DEVICE_PULLOUT, INIT_FILESYSTEN_SUCC,0);
                    }
                }
            }
        }

        // Needs both the granted flag and a positive hasPermission check; anything else reports
        // DEVICE_REQUEST_ERROR as both stage and status.
        private void requestPremissionHandler(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (mUsbManager != null && usbDevice != null && mUsbManager.hasPermission(usbDevice)) {
                    // 针对OTG设备(如SD),调用相应的初始化接口
                    initOTGDeviceHandle(context, usbDevice);
                } else {
                    mIFileSystemInitSucc.fileSystemInitType(DEVICE_REQUEST_ERROR, DEVICE_REQUEST_ERROR,0);
                }

            } else {

                mIFileSystemInitSucc.fileSystemInitType(DEVICE_REQUEST_ERROR, DEVICE_REQUEST_ERROR, 0);

            }
        }

    };

    private final BroadcastReceiver mAOAReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_AOA_PERMISSION.equals(action)) {
                synchronized (this) {
                    // The AOA handler runs on a new thread, so the module's setup runs off the
                    // thread that delivers the broadcast; the lock only covers starting the
                    // thread.
                    new Thread() {
                        public void run() {
                            requestPremissionHandler(context, intent);
                        }
                    }.start();
                }
            }
        }

        private void requestPremissionHandler(Context context, Intent intent) {
            // Reads the EXTRA_DEVICE extra as an accessory; when that gives null, it falls back to
            // the first accessory the manager lists.
            UsbAccessory usbAccessory = intent
                    .getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);
            if (usbAccessory == null) {
                usbAccessory = acceptAOADeviceInfo(mUsbManager);
            }
            if (intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED,
                    false)) {
                if (mUsbManager != null && usbAccessory != null && mUsbManager.hasPermission(usbAccessory)) {
                    // 针对AOA设备,调用相应的初始化接口
                    initAOADeviceHandle(context, usbAccessory);
                } else {

                    mIFileSystemInitSucc.fileSystemInitType(DEVICE_REQUEST_ERROR, DEVICE_REQUEST_ERROR, 1);

                }

            } else {
                mIFileSystemInitSucc.fileSystemInitType(DEVICE_REQUEST_ERROR, DEVICE_REQUEST_ERROR, 1);

            }
        }

    };

    private UstorageDeviceInstance() {

    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * racing threads from each creating one.
     */
    public static UstorageDeviceInstance getInstance() {
        if (instance == null) {
            mLock.lock();
            if (instance == null) {
                instance = new UstorageDeviceInstance();
            }
            mLock.unlock();
        }
        return instance;
    }

    /**
     * Reuses the callback from an earlier call; before any such call it passes null on.
     */
    public void tryAttcheDeviceHandle(Context context) {
        tryAttcheDeviceHandle(context, mIFileSystemInitSucc);
    }

    // 文件系统初始化的入口
    public void tryAttcheDeviceHandle(Context context, AOADevicePlugHandle.IFileSystemInitSucc mIFileSystemInitSucc) {
        // Stored first because both paths, and the broadcasts that follow, read it.
        this.mIFileSystemInitSucc = mIFileSystemInitSucc;
        // 获取到USB管理器
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // An attached accessory takes priority: when one is listed, OTG devices are not examined
        // at all.
        if (acceptAOADeviceInfo(mUsbManager) != null) {
            // 有可能是AOA设备--需要特殊处理
            initAOADeviceModule(context);
        } else if (acceptOTGDeviceInfo(mUsbManager) != null) {
            mIFileSystemInitSucc.fileSystemInitType(SHOWING_PAGE, INIT_FILESYSTEN_SUCC, 0);
            // Scans the device list a second time to get the device it passes on.
            initOTGDeviceModule(context, acceptOTGDeviceInfo(mUsbManager));
        }
    }

    // 销毁文件系统设备对象
    public void dectoryDeviceModule() {
        // / 释放对象
        synchronized (this) {
            // Tears down the native module while holding this singleton's lock. Both init paths
            // build a new permission intent before they use it.
            UStorageDeviceModule.getInstance().destoryUStorageDeviceModule();
            mPermissionIntent = null;
        }
    }

    // 注册系统广播(OTG与AOA的USB权限)
    public void registerReceiver(Context context) {
        // Both receivers must be registered before tryAttcheDeviceHandle if permission might still
        // be missing, or the permission answer has nowhere to go.
        registerOTGReceiver(context);
        registerAOAReceiver(context);
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that was never
     * registered, so pair this with registerReceiver.
     */
    public void unRegisterReceiver(Context context) {
        unRegisterOTGReceiver(context);
        unRegisterAOAReceiver(context);
    }

    /**
     * The virtual disk needs no USB permission. This method blocks the caller for 500 ms between
     * init and the SD-end notification, then reports the end stage with status 10.
     */
    public void initVirtualDiskDeviceModule() {
        // ==========文件系统初始化状况通知===============
        mIFileSystemInitSucc.fileSystemInitType(SHOWING_PAGE, INIT_FILESYSTEN_SUCC, 2);
        UStorageDeviceModule.getInstance().initUStorageDeviceModuleWithVirtualDisk();
        SystemClock.sleep(500);
        mIFileSystemInitSucc.fileSystemInitType(FILESYSTEM_INIT_SD_END, INIT_FILESYSTEN_SUCC, 2);
        // ==========文件系统初始化成功通知===============
        mIFileSystemInitSucc.fileSystemInitType(FILESYSTEM_INITEND, FILESYSTEM_INITEND_ERR, 2);
    }

    // =======================================================================
    public static int SHOWING_PAGE = 0;
    /**
     * Stage codes passed as the first callback argument.
     */
    public static int FILESYSTEM_INITEND = 1;
    public static int FILESYSTEM_INIT_SD_END = 5;
    public static int DEVICE_PULLOUT = 3;  ///// pull out
    public static int DEVICE_SD_PULLOUT = 6; ///// sd
    /**
     * Status codes: 0 goes with intermediate stages, 10 marks a successful end, and -2 marks a
     * refused permission. OTG also reports -10 on a failed native init.
     */
    public static int INIT_FILESYSTEN_SUCC = 0;
    public static int DEVICE_REQUEST_ERROR = -2;
    public static int FILESYSTEM_INITEND_ERR = 10;

    // =======================初始化OTG区=================================
    private UsbDevice acceptOTGDeviceInfo(UsbManager manager) {
        // Returns the first device, in the map's iteration order, with a non-empty product name
        // that does not contain "Qualcomm" and a product id other than 36940. For example, a
        // device with id 36940 is skipped whatever its name.
        Iterator<UsbDevice> iterator = manager.getDeviceList()
                .values().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            String productName;
            // On platforms without getProductName the name becomes "error". That name passes the
            // name tests, so only the product id then decides.
            try {
                productName = usbDevice.getProductName();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
                productName = "error";
            }
            int productId = usbDevice.getProductId();
            if (productName != null && !"".equals(productName) && (!productName.contains("Qualcomm")
                    && productId != 36940)) {
                return usbDevice;
            }
        }
        return null;
    }

    private void initOTGDeviceModule(Context context, UsbDevice usbDevice) {

        // **** 创建PendingIntent描述对象
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        tryAttcheOTGDeviceHandle(context, usbDevice);
    }

    private void tryAttcheOTGDeviceHandle(Context context, UsbDevice usbDevice) {
        // With permission held, init runs synchronously; otherwise the answer arrives at
        // mUsbReceiver through mPermissionIntent, which both callers set beforehand.
        if (mUsbManager.hasPermission(usbDevice)) {
            initOTGDeviceHandle(context, usbDevice);
        } else {
            // 向系统请求USB访问权限
            mUsbManager.requestPermission(usbDevice, mPermissionIntent);
        }
    }

    private void initOTGDeviceHandle(Context context, UsbDevice usbDevice) {
        // ===============================================
        int result = UStorageDeviceModule.getInstance().initUStorageDeviceModuleWithOTG(
                context, usbDevice, mIFileSystemInitSucc);
        // ==========文件系统初始化状况通知===============
        mIFileSystemInitSucc.fileSystemInitType(FILESYSTEM_INIT_SD_END, INIT_FILESYSTEN_SUCC, 0);
        // ==========文件系统初始化成功通知===============
        if (result == 0) {
            mIFileSystemInitSucc.fileSystemInitType(FILESYSTEM_INITEND, FILESYSTEM_INITEND_ERR, 0);
        } else {

            mIFileSystemInitSucc.fileSystemInitType(FILESYSTEM_INITEND, -10, 0);
        }
    }

    public void registerOTGReceiver(Context context) {
        // The filter holds only the permission action.
        context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    public void unRegisterOTGReceiver(Context context) {
        if (mUsbReceiver != null) {
            context.unregisterReceiver(mUsbReceiver);
        }
    }

    // =======================初始化AOA区=================================
    private UsbAccessory acceptAOADeviceInfo(UsbManager manager) {
        UsbAccessory usbAccessory = null;
        UsbAccessory[] usbAccessoryList = manager.getAccessoryList();
        if (usbAccessoryList != null && usbAccessoryList.length > 0) {
            // Only the first listed accessory is used.
            usbAccessory = usbAccessoryList[0];
            usbAccessory.getManufacturer();
            usbAccessory.getModel();
            usbAccessory.getVersion();
        }
        return usbAccessory;
    }

    /**
     * Public AOA entry point. It builds the AOA permission intent and stops early if none was
     * obtained.
     */
    public void initAOADeviceModule(Context context) {
        // **** 创建PendingIntent描述对象
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                ACTION_AOA_PERMISSION), 0);
        if (mPermissionIntent == null)
            return;
        detectUsbDeviceState(context);
    }

    private void detectUsbDeviceState(Context context) {
        // Scans again, so an accessory that has gone since the last check is just ignored.
        UsbAccessory usbAccessory = acceptAOADeviceInfo(mUsbManager);
        if (usbAccessory != null) {
            attachAOADeviceHandle(usbAccessory, context); // *** 获取USB设备驱动成功,初始化文件系统设备对象 //
        }
    }

    private void attachAOADeviceHandle(UsbAccessory usbAccessory,
                                       Context context) {
        // Without permission, the answer comes to mAOAReceiver, which then calls
        // initAOADeviceHandle on its worker thread.
        if (mUsbManager.hasPermission(usbAccessory)) {
            initAOADeviceHandle(context, usbAccessory);
        } else {
            // 向系统请求USB访问权限
            mUsbManager.requestPermission(usbAccessory, mPermissionIntent);
        }
    }

    /**
     * Sends no notifications itself, unlike the OTG path; the callback is handed to the module
     * instead.
     */
    private void initAOADeviceHandle(Context context, UsbAccessory usbAccessory) {
        // ===============================================
        UStorageDeviceModule.getInstance().initUStorageDeviceModuleWithAOA(
                context, usbAccessory, mIFileSystemInitSucc);
    }

    private void registerAOAReceiver(Context context) {
        // Registered separately from the OTG receiver so each permission action goes to its own
        // handler.
        context.registerReceiver(mAOAReceiver, new IntentFilter(ACTION_AOA_PERMISSION));
    }

    private void unRegisterAOAReceiver(Context context) {
        if (mAOAReceiver != null) {
            context.unregisterReceiver(mAOAReceiver);
        }
    }
}
