/*
 * Serves as the base for screens. onCreate builds an event bus registered to this activity plus a
 * Session, and onDestroy unregisters the bus. The other methods are helpers that subclasses call
 * for toasts, status bar colour, full-screen mode, keyboard control, foreground checks and screen
 * measurements.
 */
package io.qualetor.wificamera.base

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar

import io.qualetor.wificamera.R
import io.qualetor.wificamera.content.AndroidBus
import io.qualetor.wificamera.content.Session

open class BaseActivity : FragmentActivity() {

    /**
     * These lateinit fields are assigned in onCreate. If anything there throws, the catch leaves
     * the remaining fields unset, and later access throws UninitializedPropertyAccessException.
     */
    lateinit var mContext: BaseActivity
    lateinit var mBus: AndroidBus
    lateinit var mSession: Session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            mContext = this
            mBus = AndroidBus()
            mBus.register(this)
            mSession = Session(this)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Null-safe check: empty messages are dropped without showing anything.
     */
    fun showToast(message: String) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun setStatusBarColor(activity: Activity) {
        try {
            // statusBarColor and the system-bar-background flag exist only from Lollipop onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = activity.resources.getColor(R.color.colorAccent)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    //全屏
    fun hideBar() {
        ImmersionBar
            .with(this)
            .fullScreen(true)
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The catch also absorbs the case where mBus was never initialised because onCreate
        // failed.
        try {
            mBus.unregister(this)
        } catch (exception: Exception) {
        }
    }

    fun isAppOnFreground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = applicationContext.packageName
        // A null process list counts as not being in the foreground.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            // Returns true only when the app's own process is marked IMPORTANCE_FOREGROUND.
            if (appProcess.processName == packageName
                && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    /**
     * Reaches Display.getRealMetrics through reflection to get the full physical height, system
     * bars included. Any failure leaves the result at 0.
     */
    fun getScreenHeight(): Int {
        val display = windowManager.defaultDisplay
        val dm = DisplayMetrics()
        val c: Class<*>
        var height = 0
        try {
            c = Class.forName("android.view.Display")
            val method = c.getMethod("getRealMetrics", DisplayMetrics::class
                    .java
            )
            method.invoke(display, dm)
            height = dm.heightPixels
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return height
    }

    fun getStatusBarHeight(): Int {
        val res = resources
        // Falls back to 20 pixels when the platform's status_bar_height dimen is not found,
        // because getIdentifier returns 0 in that case.
        var result = 20
        try {
            val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return result
    }

    /**
     * 隐藏键盘
     */
    fun closeKeyboard() {
        // peekDecorView gives null if the window has no view yet, and then there is nothing to
        // hide.
        val decorView = window.peekDecorView()
        if (decorView != null) {
            val manager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(
                decorView.windowToken,
                0
            )
        }
    }

    /**
     * 开启键盘
     */
    fun showSoftInputFromWindow(activity: Activity, editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        // Focusing alone may not raise the keyboard, so the given activity's window is also set to
        // keep soft input visible.
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}
