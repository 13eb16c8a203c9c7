/*
 * Formats times as text: the current wall-clock time, and a millisecond duration as minutes and
 * seconds.
 */
package io.qualetor.otgcamera.utils

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtil {
    private const val pattern = "yyyy-MM-dd HH:mm:ss"

    /**
     * 获取当前系统时间
     * @return
     */
    fun getCurrentTime(): String {
        // A new SimpleDateFormat is made on every call, because the class is not thread-safe; it
        // uses the default locale and time zone.
        return SimpleDateFormat(pattern).format(Date())
    }

    /**
     * 时间转换
     * @param time
     * @return
     */
    fun transTime(time: Int): String {
        // time is in milliseconds and seconds are truncated: 5000 gives "00:05" and 15999 gives
        // "00:15".
        return if (time < 10000) {
            "00:0" + time / 1000
        } else if (time in 10000..59999) {
            "00:" + time / 1000
        } else if (time in 60000..599999) {
            // For 75000, minutes is 1 and remainder is 15000, giving "01:15".
            val minutes = time / 60000
            val remainder = time - minutes * 60 * 1000
            if (remainder < 10000) {
                "0" + minutes + ":0" + remainder / 1000
            } else {
                "0" + minutes + ":" + remainder / 1000
            }
        } else {
            // From 600000 the minutes are not padded: 605000 gives minutes 10 and remainder 5000,
            // so "10:05"; 6000000 gives "100:00".
            val minutes = time / 60000
            val remainder = time - minutes * 60 * 1000
            if (remainder < 10000) {
                minutes.toString() + ":0" + remainder / 1000
            } else {
                minutes.toString() + ":" + remainder / 1000
            }
        }
    }
}
