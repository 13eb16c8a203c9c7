/*
 * Wires the main screen to USB device broadcasts, two custom broadcast actions and EventBus
 * device-info events, and asks for storage, audio and camera permissions. onCreate registers both
 * receivers, requests the permissions and then registers with EventBus; onDestroy undoes each
 * registration. Tapping tv_play stores a fixed device-info map in the DeviceInfoUtil singleton
 * before it starts OTGPlayActivity. Incoming OTGDeviceInfoEvent objects are only logged.
 */
package io.qualetor.otgcamera

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import io.qualetor.otgcamera.event.OTGDeviceInfoEvent
import io.qualetor.otgcamera.utils.DeviceInfoUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : FragmentActivity(), View.OnClickListener {
    /**
     * All four permissions are requested together in one call from onCreate.
     */
    private val NEEDED_PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    /**
     * Passed with the request so the permission result can be matched to this request.
     */
    private val PERMISSION_REQUEST_CODE = 1

    /**
     * Assigned in registerBoadcastReceiverHandle, which onCreate calls; reading it before then
     * throws UninitializedPropertyAccessException, so onDestroy depends on onCreate having run.
     */
    private lateinit var mRegisterBoadcastReceiver: InitFrameRegisterReceiver

    private var mHasPermission = false

    /**
     * Created with the activity but registered only in onCreate, for the USB attach and detach
     * actions.
     */
    private val mUsbStateChangeReceiver: BroadcastReceiver = UsbStateChangeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        // Both receivers are registered here and unregistered in onDestroy.
        registerBoadcastReceiverHandle()
        val intentFilter = IntentFilter()
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        registerReceiver(mUsbStateChangeReceiver, intentFilter)

        initView()
        requestPermission(NEEDED_PERMISSIONS, PERMISSION_REQUEST_CODE)
        // Pairs with the unregister in onDestroy, so updateMediaEvent receives the events.
        EventBus.getDefault().register(this)
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_play).setOnClickListener(this)
    }

    /**
     * Because it is sticky, the latest OTGDeviceInfoEvent posted before register() is delivered as
     * soon as register() runs; MAIN runs it on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun updateMediaEvent(event: OTGDeviceInfoEvent) {
        Log.e("device id", event.deviceInfo.device.deviceId.toString())
    }

    /**
     * 动态请求权限
     * @param permissions
     * @param requestCode
     */
    private fun requestPermission(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onClick(v: View?) {

        // Throws if the view is null; any view other than tv_play is ignored.
        when(v!!.id) {
            R.id.tv_play -> startVideo()
        }
    }

    private fun startVideo() {
        // Values are strings except mediaType, which is the Int 2.
        val map = HashMap<String, Any>()
        map.put("connected", "2")
        map.put("deviceDes", "Camera Otoscop 11")
        map.put("deviceIP", "192.168.1.1")
        map.put("deviceName", "Acme Wifi device")
        map.put("devicePath", "Acme OTG device_2020-10-12 16:25:48")
        map.put("devicePort", "8000")
        map.put("deviceType", "3")
        map.put("deviceUrl", "http://192.168.1.1:8080/?action=stream")
        map.put("imagePath", "")
        map.put("selected", "1")
        map.put("wifiName", "WiFi20000000000")
        map.put("wifiSignal", "strong")
        map.put("mediaType", 2)

        // 保存 设备信息
        DeviceInfoUtil.getInstance().deviceInfo = map
        startActivity(Intent(this, OTGPlayActivity::class.java))
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * both were registered in onCreate.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unregisterReceiver(mRegisterBoadcastReceiver)
        unregisterReceiver(mUsbStateChangeReceiver)
        super.onDestroy()
    }


    class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // intent.extras!! throws for a broadcast that has no extras.
            Log.e("广播器", "收到广播" + intent.extras!!["deviceInfo"])

            if (intent.action == "io.qualetor.otgcamera") {
                Log.d("XXXXX", "onReceive: USB插入了")
            }
        }
    }

    /**
     * Only logs the action of each broadcast it receives.
     */
    private class InitFrameRegisterReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            Log.d("XXXXXXXXXXXXXXX", "onReceive: ${intent.action}")
        }
    }

    /**
     * onDestroy unregisters only the receiver held in the field, so this must run once per
     * activity instance.
     */
    fun registerBoadcastReceiverHandle() {
        //注册广播接收器
        val intentFilter = IntentFilter()
        intentFilter.addAction("VideoSaveSuccessed")
        intentFilter.addAction("io.qualetor.smartCamera.goToTips")
        mRegisterBoadcastReceiver =
            InitFrameRegisterReceiver()
        registerReceiver(mRegisterBoadcastReceiver, intentFilter)

    }

}
