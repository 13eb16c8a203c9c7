/*
 * Entry point for an OTG camera. Callers take the singleton with their context, start device
 * attach on a background thread, register the plug receiver, and open CameraMainActivity with the
 * device info. The attach callback maps plug events from UstorageDeviceInstance to
 * MainFrameHandleInstance broadcasts posted on the UI thread. The stored context is used
 * throughout and must be an Activity, since both the callback and the camera launch cast it.
 */
package io.qualetor.tlotgcamera.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jni.AOADeviceHandle.AOADevicePlugHandle;

import io.qualetor.app.smartCamera.R;
import io.qualetor.tlotgcamera.CameraMainActivity;
import io.qualetor.tlotgcamera.logicrelated.UstorageDeviceInstance;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 1.需要初始化sdk，init方法中执行
 * 2.需要connectToCameraWithDeviceInfo方法中传入deviceInfo
 * 3.需要实现广播，监听OTG是否插入或拔出
 *
 */

public class TLOtgCamera {
    /**
     * Overwritten on every getInstance call. It must be an Activity when the attach callback fires
     * or when connectToCameraWithDeviceInfo runs, because both cast it.
     */
    public Context mContext;
    private static TLOtgCamera instance;

    private TLOtgCamera() {
    }

    /**
     * 获取单例对象
     * @return
     */
    public static TLOtgCamera getInstance(Context context) {
        // Each call stores its caller's context, so callbacks and launches use the latest caller,
        // not a finished one.
        if (instance == null) {
            synchronized (TLOtgCamera.class) {
                // The second check inside the lock means racing first callers share one instance.
                if (instance == null) {
                    instance = new TLOtgCamera();
                }
            }
        }
        instance.mContext = context;
        return instance;
    }

    /**
     * 初始化sdk、连接设备
     */
    public void initSDK(){

        // Attach runs off the calling thread, and iFileSystemInitSucc is passed in to receive its
        // events; each handled event is posted back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                UstorageDeviceInstance.getInstance().tryAttcheDeviceHandle(mContext, iFileSystemInitSucc);
            }
        }.start();

    }

    /**
     * 注册监听OTG插入和拔出的广播
     */
    public void registerOTGReceiver() {
        UstorageDeviceInstance.getInstance().registerOTGReceiver(mContext);
    }

    /**
     * 注销监听OTG插入和拔出的广播
     */
    public void unRegisterOTGReceiver() {
        UstorageDeviceInstance.getInstance().unRegisterOTGReceiver(mContext);
    }

    /**
     * 连接摄像头
     * @param deviceInfo
     */
    public void connectToCameraWithDeviceInfo(HashMap deviceInfo) {

        // The device info is handed over through the TLUtils singleton, so it is stored before the
        // activity launch below.
        TLUtils.getInstance().deviceInfo = deviceInfo;
        mContext.startActivity(new Intent(mContext, CameraMainActivity.class));
        ((Activity)mContext).overridePendingTransition(R.anim.activity_open_anim, 0);
    }

    /**
     * Only three event types are handled: input, input end and output end. Every other code falls
     * through the switch with no effect.
     */
    private AOADevicePlugHandle.IFileSystemInitSucc iFileSystemInitSucc = new AOADevicePlugHandle.IFileSystemInitSucc() {
        @Override
        public void fileSystemInitType(int type, final int result, int extra) {

            // type selects the event and result carries its outcome; extra is never read.
            switch (type) {
                case USBDEVICE_DEVICE_INPUT:
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any result other than -1 counts as a found device.
                            if (result != -1) {
                                MainFrameHandleInstance.getInstance().sendFindDeivceBoradcastNotify(mContext);
                            }
                        }
                    });
                    break;
                case USBDEVICE_DEVICE_INPUT_END:
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A result of zero or above reports success, and any negative result reports
                            // an error.
                            if (result >= 0) {
                                MainFrameHandleInstance.getInstance().sendRegistSuccfulBoradcastNotify(mContext);
                            } else {
                                MainFrameHandleInstance.getInstance().sendRegistErrorBoradcastNotify(mContext);
                            }
                        }
                    });
                    break;
                case USBDEVICE_DEVICE_OUTPUT_END:
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainFrameHandleInstance.getInstance().sendDeviceOfflineBoradcastNotify(mContext);
                            // The offline broadcast goes out before dectoryDeviceModule runs, and
                            // both run in the same UI-thread task.
                            UstorageDeviceInstance.getInstance().dectoryDeviceModule();
                        }
                    });
                    break;

            }
        }


    };

    /**
     * Event type codes passed to fileSystemInitType. Codes 2 and 4 through 7 have no case in the
     * switch.
     */
    private static final int USBDEVICE_DEVICE_INPUT = 0;
    private static final int USBDEVICE_DEVICE_INPUT_END = 1;
    private static final int USBDEVICE_DEVICE_OUTPUT = 2;
    private static final int USBDEVICE_DEVICE_OUTPUT_END = 3;
    private static final int USBDEVICE_CARD_INPUT = 4;
    private static final int USBDEVICE_CARD_INPUT_END = 5;
    private static final int USBDEVICE_CARD_OUTPUT = 6;
    private static final int USBDEVICE_CARD_OUTPUT_END = 7;

    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private String[] needRequestPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    private ArrayList<String> needRPDatas;

}
