/*
 * Formats the current time as a date stamp and turns millisecond durations into minutes:seconds
 * text.
 */
package io.qualetor.wificamera.utils

import java.text.SimpleDateFormat
import java.util.Date

object WiFiTimeUtil {
    private const val pattern = "yyyy-MM-dd HH:mm:ss"
    /**
     * Uses the default locale and time zone, and builds a new formatter on each call.
     */
    fun getCurrentTime():String{
        val currentTime = Date()
        val formatter = SimpleDateFormat(pattern)
        return  formatter.format(currentTime)
    }

    fun transTime(time: Int): String {
        // Seconds are truncated, not rounded: 9500 gives 00:09, 65000 gives 01:05 and 700000 gives
        // 11:40. Minutes are zero-padded only when below 10.
        return when {
            time < 10000 -> //0 - 10秒
                "00:0" + time / 1000
            time < 60000 -> "00:" + time / 1000
            time < 600000 -> { //1 - 10分钟
                val minute: Int = time / 60000
                val second = time - minute * 60 * 1000
                if (second < 10000) {
                    "0" + minute + ":0" + second / 1000
                } else {
                    "0" + minute + ":" + second / 1000
                }
            }
            else -> { //10分钟以上
                val minute: Int = time / 60000
                // This is the remainder in ms after whole minutes; for example, 700000 leaves
                // 40000.
                val second = time - minute * 60 * 1000
                if (second < 10000) {
                    minute.toString() + ":0" + second / 1000
                } else {
                    minute.toString() + ":" + second / 1000
                }
            }
        }
    }
}
