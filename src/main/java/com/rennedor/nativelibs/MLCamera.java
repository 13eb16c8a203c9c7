/*
 * Keeps one lazily created camera instance whose creation starts a once-a-second timer that polls
 * the native device version and sets the volatile isConnect flag from it. Static helpers store the
 * chosen device info in MLUtils before opening the image view screen, and create or tear down one
 * shared command socket.
 */
package com.rennedor.nativelibs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennedor.ImageViewActivity;
import com.rennedor.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MLCamera {
    private static final String TAG = "MLCamera";
    public static String defaultIpAddr = "192.168.10.123";//默认IP地址
    public volatile boolean isConnect;
    private Timer showTimer;
    private ShowTimerTask showTimerTask;

    private static volatile MLCamera mlCamera;

    private MLCamera() {
    }

    public static MLCamera getInstance() {
        // Double-checked locking: the inner check stops two racing threads from each building an
        // instance.
        if (mlCamera == null) {
            synchronized (MLUtils.class) {
                if (mlCamera == null) {
                    mlCamera = new MLCamera();
                    mlCamera.isConnect = false;
                    mlCamera.showTimer = new Timer();
                    // Reached only on first creation, so one polling task runs for the life of the
                    // instance.
                    mlCamera.startShowTimer();
                }
            }
        }
        return mlCamera;
    }

    /* 连接摄像机 */
    public static void connectToCamera(Activity activity, HashMap deviceInfo) {
        MLUtils.getInstance().deviceInfo = deviceInfo;
        activity.startActivity(new Intent(activity, ImageViewActivity.class));
        activity.overridePendingTransition(R.anim.activity_open_anim, 0);
    }

    /* 初始化命令socket */
    public static CmdSocket cmdSocket;

    public static void initSocket(Context context) {
        cmdSocket = new CmdSocket(context);
        Log.d(TAG, "initSocket: 初始化Socket");
    }

    public static void stopSocket() {
        // Expects initSocket to have set cmdSocket first.
        cmdSocket.stopSocket();
        cmdSocket = null;
    }

    /* 每秒检查设备连接状态 */
    private void startShowTimer() {
        if (showTimer != null) {
            if (showTimerTask != null) {
                showTimerTask.cancel();
            }
        }
        showTimerTask = new ShowTimerTask();
        // Zero delay and a 1000 ms period, so the first check runs at once.
        showTimer.schedule(showTimerTask, 0, 1000);
    }

    private class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            int deviceVersion = NativeLibs.getDeviceVersion();
            // A version of -1 is read as no device connected.
            if (deviceVersion != -1) {
                isConnect = true;
            }else {
                isConnect = false;
            }
            Log.d(TAG, "run: " + deviceVersion);
        }
    }
}
