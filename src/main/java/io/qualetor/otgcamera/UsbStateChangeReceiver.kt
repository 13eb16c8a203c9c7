package io.qualetor.otgcamera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

/**
 * MainActivity's receiver of USB attach and detach: logs the action and the device.
 */
class UsbStateChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        Log.d("UsbStateChangeReceiver", "onReceive: ${intent.action} ${device?.deviceName}")
    }
}
