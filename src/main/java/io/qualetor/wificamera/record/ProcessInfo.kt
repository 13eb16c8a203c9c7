/*
 * Runs ffmpeg command lines through FFmpegCmd.exec, either a whole list in order or a single
 * command with logging and its exceptions swallowed.
 */
package io.qualetor.wificamera.record

import android.util.Log

import io.qualetor.wificamera.ffmpeg.FFmpegCmd

import java.util.Arrays

object ProcessInfo {

    /**
     * Returns true once any command has run; an empty list gives false, and exceptions reach the
     * caller.
     */
    fun processBuild(ffmpegCommand:List<Array<String>>): Boolean{
        var result = false
        for (tempCommand in ffmpegCommand){
            // block until ffmpeg is done with the file
            FFmpegCmd.exec(tempCommand)
            result = true
        }
        return result
    }

    fun processToVideo(ffmpegCommand:Array<String>){
            try {
                Log.e("FFMPEGCOMMAND",Arrays.toString(ffmpegCommand))
                FFmpegCmd.exec(ffmpegCommand)
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }
}
