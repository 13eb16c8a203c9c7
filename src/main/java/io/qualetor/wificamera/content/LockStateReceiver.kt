/*
 * Passes the system's screen-on, screen-off and user-present broadcasts to one listener. register
 * stores the listener and registers the inner receiver on the given context. unregister must later
 * be called on that same context. Each broadcast's action picks one listener call.
 */
package io.qualetor.wificamera.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class LockStateReceiver(private val mContext: Context) {
    private var mScreenStateListener: ScreenStateListener? = null
    private val receiver: BroadcastReceiver? = ScreenBroadcastReceiver()

    interface ScreenStateListener {
        fun onScreenOn()
        fun onScreenOff()
        fun onUserPresent()
    }

    /**
     * A null argument keeps the listener from an earlier call, so registering again after
     * unregister can pass null.
     */
    fun register(screenStateListener: ScreenStateListener?) {
        if (null != screenStateListener) {
            mScreenStateListener = screenStateListener
        }
        receiver?.let {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            mContext.registerReceiver(it, filter)
        }
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not registered, so call this only
     * after register. The listener stays set.
     */
    fun unregister() {
        receiver?.let {
            mContext.unregisterReceiver(it)
        }
    }

    private inner class ScreenBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent, or any action other than the three below, produces no callback.
            intent?.also {
                val action = it.action
                if (Intent.ACTION_SCREEN_ON == action) { // 开屏
                    mScreenStateListener?.onScreenOn()
                } else if (Intent.ACTION_SCREEN_OFF == action) { // 锁屏
                    mScreenStateListener?.onScreenOff()
                } else if (Intent.ACTION_USER_PRESENT == action) { // 解锁
                    mScreenStateListener?.onUserPresent()
                }
            }
        }
    }
}
