/*
 * Delivers every Otto event on the main thread by re-posting calls made from other threads through
 * a main-looper handler.
 */
package io.qualetor.wificamera.content

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus

class AndroidBus : Bus() {
    private val mHandlerMain = Handler(Looper.getMainLooper())

    override fun post(event: Any) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandlerMain.post { post(event) }
        } else {
            super.post(event)
        }
    }
}
