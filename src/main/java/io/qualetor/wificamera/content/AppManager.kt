/*
 * Keeps a process-wide stack of live activities so any code can finish the top one, all of one
 * class, or every one, and can exit the app. The stack lives in the companion object, so every
 * instance shares it. It is created lazily on the first addActivity, and reading or finishing
 * before that throws on the non-null assertion. Instances come only from the appManager getter.
 */
package io.qualetor.wificamera.content

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Stack

class AppManager
private constructor() {
    /**
     * 添加Activity到堆栈
     */
    fun addActivity(activity: Activity) {
        if (activityStack == null) {
            activityStack = Stack()
        }
        activityStack!!.add(activity)
    }

    /**
     * get current Activity 获取当前Activity（堆栈中最后一个压入的）
     */
    fun currentActivity(): Activity {
        // The most recently added activity; lastElement throws NoSuchElementException on an empty
        // stack.
        return activityStack!!.lastElement()
    }

    /**
     * 结束当前Activity（堆栈中最后一个压入的）
     */
    fun finishActivity() {
        val activity = activityStack!!.lastElement()
        finishActivity(activity)
    }

    /**
     * 结束指定的Activity
     */
    fun finishActivity(activity: Activity?) {
        if (activity != null) {
            activityStack!!.remove(activity)
            activity.finish()
        }
    }

    /**
     * 结束指定类名的Activity
     */
    fun finishActivity(cls: Class<*>) {
        // iterate over a copy, finishActivity removes from the stack
        for (activity in activityStack!!.toList()) {
            if (activity.javaClass == cls) {
                finishActivity(activity)
            }
        }
    }

    /**
     * 结束所有Activity
     */
    fun finishAllActivity() {
        try {
            var i = 0
            val size = activityStack!!.size
            while (i < size) {
                // Finishes activities by index in insertion order, then clears the stack once, so
                // nothing is removed while the loop runs.
                if (null != activityStack!![i]) {
                    activityStack!![i].finish()
                }
                i++
            }
            activityStack!!.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 应用退出
     */
    fun AppExit(context: Context) {
        try {
            finishAllActivity()
            val activityMgr = context
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityMgr.restartPackage(context.packageName)
            // Any exception from finishing or from the system service is caught and ignored.
            System.exit(0)
        } catch (e: Exception) {
        }

    }

    companion object {

        private var instance: AppManager? = null
        private var activityStack: Stack<Activity>? = null

        //单例模式
        val appManager: AppManager
            get() {
                // Created on first access and reused afterward.
                if (instance == null) {
                    instance = AppManager()
                }
                return instance!!
            }
    }
}
