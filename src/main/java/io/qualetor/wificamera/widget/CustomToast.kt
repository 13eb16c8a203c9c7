package io.qualetor.wificamera.widget

import android.content.Context
import android.widget.Toast

/**
 * One short toast at a time: a new text replaces the one showing.
 */
object CustomToast {
    private var toast: Toast? = null

    @JvmStatic
    fun showTextToast(context: Context, text: String) {
        toast?.cancel()
        toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT)
        toast!!.show()
    }
}
