/*
 * Opens the Wi-Fi camera player. onCreate registers with EventBus, wires the jump button, builds
 * one DeviceInfo from a stored address and requests permissions. Clicking jump passes that
 * DeviceInfo to PlayActivity in the intent. sendData creates a one-thread scheduler that sends
 * "Test Connect" to the device over UDP every second and logs each outcome. UpdateMediaEvent
 * objects are only logged, and onDestroy unregisters from EventBus.
 */
package io.qualetor.wificamera

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import io.qualetor.wificamera.event.UpdateMediaEvent
import io.qualetor.wificamera.listener.ConnectStatusListener
import io.qualetor.wificamera.models.DeviceInfo
import io.qualetor.wificamera.utils.UdpCommand

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.apache.commons.lang3.concurrent.BasicThreadFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Builds the DeviceInfo for the camera at the "device_address" setting and opens PlayActivity with it.
 */
class PlayStreamActivity : FragmentActivity(), View.OnClickListener {

    /**
     * 需要的权限
     */
    private val neededPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    )

    /**
     * 权限标识码
     */
    private val permissionRequestCode = 1

    /**
     * 权限是否通过
     */
    private var mHasPermission = false

    private val code = 2

    /**
     * 设备地址
     */
    private var deviceUrl = "http://10.10.10.1:8080/?action=stream"

    /**
     * 设备路径
     */
    private var devicePath = "WiFi_Camera"

    /**
     * 设备类型
     * 1
     */
    private var deviceType = 1

    /**
     * 设备 对象
     */
    private var deviceInfo: DeviceInfo? = null

    /**
     * UDP 线程池
     */
    private var executor: ScheduledExecutorService? = null

    /**
     * initView runs before the permission request, so deviceInfo exists before any click can
     * happen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_stream)
        initView()

        requestPermission(neededPermissions, permissionRequestCode)
    }

    /**
     * 初始化 视图
     */
    private fun initView() {
        // Because the subscriber is sticky, the latest UpdateMediaEvent posted earlier is
        // delivered right after this call; onDestroy unregisters.
        EventBus.getDefault().register(this)
        findViewById<TextView>(R.id.jump).setOnClickListener(this)

        // The camera's address (host:port) comes from the "device_address" setting, 10.10.10.1:8080
        // unless it is set.
        val deviceAddress = getSharedPreferences("wifi_camera", MODE_PRIVATE)
            .getString("device_address", "10.10.10.1:8080")!!
        deviceInfo = DeviceInfo()
        deviceInfo!!.devicePath = devicePath
        // The stored address replaces only the exact default host:port text in the template. A
        // stored "camhost:9090" gives a URL that contains "camhost:9090".
        deviceInfo!!.deviceUrl = deviceUrl.replace("10.10.10.1:8080", deviceAddress)
        deviceInfo!!.deviceType = deviceType
        // substringBefore returns the whole string when there is no colon; "camhost:9090" gives
        // "camhost".
        deviceInfo!!.deviceIP = deviceAddress.substringBefore(':')
        // Fixed at 8000, whatever port the stored address carries.
        deviceInfo!!.devicePort = 8000
    }

    override fun onResume() {
        super.onResume()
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
        // Throws if the view is null; no other view is handled.
        if (v!!.id == R.id.jump) {
            val intent = Intent(this, PlayActivity::class.java)
            // Sent under the key "deviceInfo"; it is non-null because initView has already run in
            // onCreate.
            intent.putExtra("deviceInfo", deviceInfo)
            startActivity(intent)
            // Called right after startActivity, so the fade pair applies to this transition.
            overridePendingTransition(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun updateMediaEvent(event: UpdateMediaEvent) {
        Log.e("event", event.msg)
    }

    private fun sendData() {
        // One daemon thread named "udp-thread", so the scheduler does not keep the process alive.
        executor = ScheduledThreadPoolExecutor(
            1,
            BasicThreadFactory.Builder()
                .namingPattern("udp-thread")
                .daemon(true).build()
        )

        // Starts at once and repeats every 1000 ms. A run that takes longer delays the next one
        // but never overlaps it, and a run that throws, such as from deviceInfo!!, cancels all
        // later runs.
        executor!!.scheduleAtFixedRate(object : Runnable {
            override fun run() {
                UdpCommand.sendData(
                    "Test Connect",
                    deviceInfo!!,
                    object : ConnectStatusListener {
                        override fun onSuccess(response: String) {
                            Log.e("udp success", response)
                        }

                        override fun onFailure() {
                            Log.e("udp failure", "failure")
                        }
                    }
                )
            }
        }, 0, 1000, TimeUnit.MILLISECONDS)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered after super.onDestroy, which balances the register call in initView.
        EventBus.getDefault().unregister(this)

    }
}
