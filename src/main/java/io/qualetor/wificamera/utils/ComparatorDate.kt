/*
 * Orders file names by the integer before their first dot. A name with no dot, or a prefix that
 * cannot be parsed, throws; the exception is logged and the names compare as 0.
 */
package io.qualetor.wificamera.utils

import android.util.Log

import java.util.Comparator

class ComparatorDate: Comparator<String>{
    override fun compare(lhs: String, rhs: String): Int {
        try {
            Log.e("lhs",lhs)
            val lTime = lhs.substring(0, lhs.indexOf("."))
            val rTime = rhs.substring(0, rhs.indexOf("."))
            // A non-numeric prefix sorts first; two non-numeric ones are equal.
            if (!NumberUtil.isNumeric(lTime)){
                return if (NumberUtil.isNumeric(rTime)) -1 else 0
            }
            if (!NumberUtil.isNumeric(rTime)){
                return 1
            }
            // Comparison is numeric, not by text: "12" against "3" gives a diff of 9, so the
            // result is 1.
            val diff = lTime.toInt().minus(rTime.toInt())
            if (diff > 0) {
                return 1
            } else if (diff < 0) {
                return -1
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return 0 //相等为0
    }
}
