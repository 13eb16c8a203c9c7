/*
 * Saves the last bitmap given to setBitmap as a JPEG file in a devicePath subfolder of the public
 * Pictures directory. It reports the result as a LibContants snapshot code, then asks the media
 * scanner to index the new file. setBitmap must be called with a non-null bitmap before
 * saveSnapshot can write anything.
 */
package io.qualetor.wificamera

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.util.Log

import io.qualetor.wificamera.content.AndroidBus
import io.qualetor.wificamera.content.LibContants
import io.qualetor.wificamera.utils.WiFiTimeUtil

import java.io.File
import java.io.FileOutputStream

class TakePhotoClass(mContext: Context, devicePath: String) {
    /**
     * Resolved once at construction, so filePath does not follow later storage changes.
     */
    private var rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
    private var filePath = rootPath + File.separator + devicePath
    private var context: Context = mContext
    private var bitmap: Bitmap? = null

    init {
        Log.e("file path", filePath)
    }

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    /**
     * The order is: no mounted storage gives Snapshot_No_Card, then a missing bitmap gives
     * Snapshot_Wait, then write and scan.
     */
    fun saveSnapshot(mBus: AndroidBus): Int {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return LibContants.Snapshot_No_Card
        }
        if (bitmap == null) {
            return LibContants.Snapshot_Wait
        }
        val photoFile: File
        try {
            Log.e("Camera", "path=$filePath")
            val dir = File(filePath)
            if (!dir.exists())
                dir.mkdirs()
            // The name has one-second resolution, and FileOutputStream truncates an existing file,
            // so two snapshots in the same second leave only the later one.
            photoFile = File(filePath, WiFiTimeUtil.getCurrentTime() + LibContants.PICTURE_TYPE)
            if (!photoFile.exists())
                photoFile.createNewFile()
            // use closes the stream even when the inline lambda returns early on a failed
            // compress.
            FileOutputStream(photoFile).use { fos ->
                if (!bitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, fos)) return LibContants.Snapshot_Wait
                fos.flush()
            }
        } catch (e: Exception) {
            // Any directory, file or write error is printed and reported as Snapshot_Wait, not as
            // a separate code.
            e.printStackTrace()
            return LibContants.Snapshot_Wait
        }

        try {
            // The scan is started without a callback, and its errors are only printed, so
            // Snapshot_Success is returned once the file is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(
                    context, arrayOf(photoFile.absolutePath), null, null
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return LibContants.Snapshot_Success
    }
}
