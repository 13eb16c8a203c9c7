/*
 * Shows whether the camera link is up and starts a connection on request. onCreate creates one
 * Timer and schedules ShowTimerTask to run every 500 ms. Each run reads
 * MLCamera.getInstance().isConnect on the timer thread, then posts the label change to the UI
 * thread. connectToCamera hands a fixed device-description map to MLCamera.connectToCamera.
 * onDestroy cancels the timer, which ends the polling.
 */
package com.rennedor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennedor.nativelibs.MLCamera;
import com.rennedor.nativelibs.NativeLibs;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private NativeLibs nativeLibs;
    /**
     * Created in onCreate and cancelled in onDestroy; once cancelled, a Timer rejects further
     * schedule calls, so startShowTimer must not run after onDestroy.
     */
    private Timer showTimer;
    /**
     * Holds the task now scheduled so that startShowTimer can cancel it before scheduling a new
     * one.
     */
    private ShowTimerTask showTimerTask;


    private TextView connectInfoTextV;
    private TextView popBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        connectInfoTextV = findViewById(R.id.connect_info_text_view);
        popBtn = findViewById(R.id.popMenu);

        showTimer = new Timer();
        // The timer must already exist here, because startShowTimer calls schedule on showTimer
        // without a null check.
        startShowTimer();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the timer thread keeps polling and posting text updates to views of a
        // destroyed activity.
        showTimer.cancel();
    }

    /**
     * The single View parameter is the signature Android requires for a handler named in a
     * layout's onClick attribute. A new map is built on every call.
     */
    public void connectToCamera(View view) {
        HashMap<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("connected", "1");
        deviceInfo.put("deviceDes", "Model: WF1501");
        deviceInfo.put("deviceIP", "192.168.1.1");
        deviceInfo.put("deviceName", "Sample Wifi device");
        deviceInfo.put("devicePath", "Sample Wifi device_2020-10-12 16:25:48");
        deviceInfo.put("devicePort", "8000");
        deviceInfo.put("deviceType", "3");
        deviceInfo.put("deviceUrl", "http://192.168.1.1:8080/?action=stream");
        deviceInfo.put("imagePath", "");
        deviceInfo.put("selected", "1");
        deviceInfo.put("wifiName", "WiFi20000000000");
        deviceInfo.put("wifiSignal", "strong");
        // mediaType is an Integer, unlike the string values above. ButtonGroup tests a mediaType
        // entry with equals(1), which an Integer 1 satisfies and a string "1" would not.
        deviceInfo.put("mediaType", 1);
        MLCamera.connectToCamera(this, deviceInfo);
    }

    /**
     * 展示timer
     */
    private void startShowTimer() {
        // Cancelling the previous task first stops two tasks from polling side by side when this
        // method is called again.
        if (showTimer != null && showTimerTask != null) {
            showTimerTask.cancel();
        }
        showTimerTask = new ShowTimerTask();
        // A delay of 0 and a period of 500 ms give an immediate first check, then two checks per
        // second.
        showTimer.schedule(showTimerTask, 0, 500);
    }

    /**
     * 展示timer的任务
     */
    private class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            //获取connect状态
            final boolean isConnect = MLCamera.getInstance().isConnect;
            Log.d(TAG, "run: " + isConnect);
            // TextView may only be changed on the UI thread, so the update is posted there rather
            // than done in run().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isConnect){
                        connectInfoTextV.setText("已连接");
                    }else {
                        connectInfoTextV.setText("已断开");
                    }
                }
            });
        }
    }
}
