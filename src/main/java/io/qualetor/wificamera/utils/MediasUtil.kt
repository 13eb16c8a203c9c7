/*
 * Collects photo and video files from a directory tree into two shared lists, and builds public
 * storage paths for saving media. Both scans recurse into every subdirectory except ones named
 * temp or audio, at any depth. They append matches to this object's lists, which nothing here
 * clears, so a second scan of the same tree adds duplicates unless the caller empties the list
 * first.
 */
package io.qualetor.wificamera.utils

import android.os.Environment
import android.util.Log

import io.qualetor.wificamera.content.LibContants
import io.qualetor.wificamera.models.MediasInfo

import java.io.File
import java.util.ArrayList

object MediasUtil {

    var photoList = ArrayList<MediasInfo>()
    var videoList = ArrayList<MediasInfo>()

    fun getDevicePhotos(devicePath: String): ArrayList<MediasInfo> {
        val file = File(devicePath)
        if (file.isFile) {
            if (file.name.endsWith(LibContants.PICTURE_TYPE)) {
                val info = MediasInfo(devicePath, file.name, 1)
                photoList.add(info)
            }
        } else if (file.isDirectory) {
            for (item: File in file.listFiles()) {
                if (item.name != "temp" && item.name !="audio") {
                    val path = item.absolutePath
                    // The recursive result is ignored because every level returns the same shared
                    // list.
                    getDevicePhotos(path)
                }
            }
        }
        return photoList
    }

    fun getDeviceVideo(devicePath: String): ArrayList<MediasInfo> {
        val file = File(devicePath)
        if (file.isFile) {
            if(file.name.endsWith(LibContants.VIDEO_TYPE)||file.name.endsWith(LibContants.VIDEO_TYPE2)) {
                val info = MediasInfo(devicePath, file.name, 2)
                videoList.add(info)
            }
        } else if (file.isDirectory) {
            for (item: File in file.listFiles()) {
                if (item.name != "temp" && item.name !="audio") {
                    val path = item.absolutePath

                    getDeviceVideo(path)
                }
            }
        }
        return videoList
    }

    fun getPhotoPath(devicePath: String): String? {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // Joins the public Pictures directory and devicePath, so devicePath cam1 gives
            // <Pictures>/cam1. Returns null when external storage is not mounted, so callers must
            // check for it.
            val photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + devicePath
            Log.d("photo_path", photoPath)
            return photoPath
        } else {
            return null
        }
    }

    fun getVideoPath(devicePath: String): String? {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // Works like getPhotoPath but under the public Movies directory.
            val videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + File.separator + devicePath
            Log.d("video_path", videoPath)
            return videoPath
        } else {
            return null
        }
    }

    fun deleteMedia(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            // Missing files are skipped silently, and the result of the delete is not returned.
            file.delete()
        }
    }
}
