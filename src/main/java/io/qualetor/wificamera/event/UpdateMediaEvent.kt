/*
 * Carries a message string as an event payload, and constructing one logs that message at error
 * level.
 */
package io.qualetor.wificamera.event

import android.util.Log

/**
 * 更新媒体
 *
 *
 */
class UpdateMediaEvent(msg: String) {

    var msg: String = msg

    init {
        Log.e(TAG, this.msg)
    }

    fun setMag(msg: String) {
        this.msg = msg
    }

    companion object {
        private const val TAG = "UpdateMediaEvent"
    }

}
