/*
 * Returns true only if every character is an ASCII digit; an empty string also matches.
 */
package io.qualetor.wificamera.utils

import java.util.regex.Pattern

object NumberUtil {
    fun isNumeric(str:String):Boolean{
        val pattern = Pattern.compile("[0-9]*")
        return pattern.matcher(str).matches()
    }
}
