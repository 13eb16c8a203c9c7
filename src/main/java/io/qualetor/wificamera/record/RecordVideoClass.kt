/*
 * Records a timed series of snapshots of a supplied bitmap and turns them into one MP4 under the
 * public Movies folder, optionally muxed with microphone audio. startRecord clears the old temp
 * and audio folders, starts the recorder when audio is on, and starts a fixed-rate ticker that
 * writes one JPEG per tick into a numbered temp folder; after frame*10 ticks that folder is handed
 * to ffmpeg to become a numbered segment file, and a new folder begins. endRecording stops the
 * ticker, converts the last folder after 5 s, and 7 s later concatenates all segments (adding the
 * AAC track) into a time-named MP4, after which temp files are removed and the media scanner is
 * notified. setFrame and setBitmap must have run before startRecord, since frame sets both the
 * tick period and ffmpeg's input rate. The steps are ordered by fixed delays on separate
 * executors, not by waiting on each other.
 */
package io.qualetor.wificamera.record

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.util.Log

import io.qualetor.wificamera.content.LibContants
import io.qualetor.wificamera.utils.ComparatorDate
import io.qualetor.wificamera.utils.FileUtil
import io.qualetor.wificamera.utils.WiFiTimeUtil

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.apache.commons.lang3.concurrent.BasicThreadFactory

/**
 * devicePath names the subfolder of the public Movies directory that holds this device's temp,
 * audio and final files; hasAudio decides, at start and at end, whether a microphone track is
 * recorded and muxed.
 */
class RecordVideoClass(context: Context, private var hasAudio:Boolean, devicePath: String) {
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    private var startRecordExecutor:ScheduledExecutorService? = null
    private var combineVideoExecutor:ScheduledExecutorService? = null
    private var deleteTempVideoExecutor:ScheduledExecutorService? = null
    /**
     * Number of the next picture in the current segment; counts from 0 and goes back to 0 when a
     * segment rolls over.
     */
    private var timePointer = 0
    /**
     * Folder of the segment being filled; the digits after "temp" become the segment file's name,
     * so it must stay "temp" followed by an integer.
     */
    private var tempName = "temp0"
    private var tempFileIndex = 0
    /**
     * Pictures per second: sets the tick period (1000/frame ms), the segment length (frame*10
     * pictures) and ffmpeg's input rate.
     */
    var frame = 0
    private var rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString()
    private val filePath: String = "$rootPath/$devicePath"
    /**
     * Each saved JPEG compresses whatever bitmap is set when its write task runs, not when it was
     * scheduled.
     */
    private var bitmap: Bitmap? = null
    private val mContext: Context = context

    /**
     * Set in startRecord before the ticker starts and cleared in endRecording.
     */
    fun recordStatus():Boolean{
        return isRecording
    }

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    fun setAudio(flag:Boolean){
        hasAudio = flag
    }
    /**
     * Returns Record_No_Card without mounted external storage, Record_Wait until a bitmap has been
     * supplied, Record_Start once the ticker is scheduled, and 0 if setup throws.
     */
    fun startRecord(): Int {
        var result = 0
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            return LibContants.Record_No_Card
        }
        if(null == bitmap){
            result = LibContants.Record_Wait
            return result
        }
        try {
            val tempVideoPath = "$filePath/temp/"
            val tempAudioPath = "$filePath/audio/"
            val tempVideoFile = File(tempVideoPath)
            val tempAudioFile = File(tempAudioPath)
            // Leftovers of a previous recording are removed so old pictures and segments don't end
            // up in the new video.
            if (tempVideoFile.exists() || tempAudioFile.exists()) {
                FileUtil.deleteDir(tempVideoFile)
                FileUtil.deleteDir(tempAudioFile)
            }
            // Only the audio folder is made here; picture folders are made per segment by
            // savePictures.
            tempAudioFile.mkdirs()
            isRecording = true
            if (hasAudio) {
                initMediaRecorder(tempAudioPath)
            }
            startRecording()
            result = LibContants.Record_Start
        } catch (e: Exception) {
            e.printStackTrace()
            resetMediaRecorder()
        }
        return result
    }

    private fun startRecording() {
        // frame must be non-zero here because it divides the tick period; any exception while
        // scheduling is discarded.
        try {
            // Created once and reused; endRecording shuts it down and clears it, so the next start
            // builds a fresh one.
            if (startRecordExecutor == null) {
                startRecordExecutor = ScheduledThreadPoolExecutor(
                        6,
                        BasicThreadFactory.Builder().namingPattern("start-thread").daemon(true).build()
                )
            }
            // Example with frame 5: the period is 200 ms and the rollover fires when timePointer
            // reaches 50, so each folder holds pictures 00000 to 00049, about 10 s; the rollover
            // runs before saving, so picture 0 of the new folder is written on that same tick.
            startRecordExecutor!!.scheduleAtFixedRate(object : Runnable {
                override fun run() {
                    if (timePointer > 0 && timePointer % (frame * 10) == 0) {
                        folderSyntheticVideo(tempName, 0)
                        tempFileIndex += 1
                        timePointer = 0
                        tempName = "temp${tempFileIndex}"
                    }
                    savePictures()
                    timePointer += 1
                }

            }, 0, (1000 / frame).toLong(), TimeUnit.MILLISECONDS)

        } catch (e: Exception) {

        }

    }

    /**
     * Each picture is written on a throwaway executor, so JPEG encoding and disk writes run off
     * the ticker's thread.
     */
    private fun savePictures() {
        // Read on the ticker's thread, before it moves on to the next number or segment.
        val pictureNumber = timePointer
        val pictureFolder = tempName
        val singleExecutor = ScheduledThreadPoolExecutor(
                6,
                BasicThreadFactory.Builder().namingPattern("pic-thread").daemon(true).build()
        )
        singleExecutor.schedule(object : Runnable {
            override fun run() {
                try {
                    val tempFileBasePath = "$filePath/temp/video/$pictureFolder" + File.separator
                    val tempFileBasePathFile = File(tempFileBasePath)
                    // The segment folder is created by its first picture.
                    if (!tempFileBasePathFile.exists()) {
                        tempFileBasePathFile.mkdirs()
                        tempFileBasePathFile.setReadable(true)
                    }
                    // Five-digit zero-padded names match the "%5d.jpg" input pattern given to
                    // ffmpeg, which also counts from zero like timePointer. The number is the one
                    // timePointer held when this task was scheduled.
                    val picFile = File(tempFileBasePath + String.format("%05d", pictureNumber) + ".jpg")
                    if (!picFile.exists()) {
                        picFile.createNewFile()
                    }
                    // JPEG quality 95; use closes the stream even if compress throws, and any
                    // error costs only this one picture.
                    FileOutputStream(picFile).use { fos ->
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                        fos.flush()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 0, TimeUnit.MILLISECONDS)
        // shutdown still lets the already scheduled write run, then lets the executor's thread
        // end.
        singleExecutor.shutdown()
    }

    /**
     * Converts one picture folder into a segment file after delay ms; the ticker calls it with no
     * delay, endRecording with 5000 ms for the last, partly filled folder.
     */
    private fun folderSyntheticVideo(tempDirName: String, delay: Long) {
        val singleExecutor = ScheduledThreadPoolExecutor(
                6,
                BasicThreadFactory.Builder().namingPattern("syn-thread").daemon(true).build()
        )
        Log.e("current time", WiFiTimeUtil.getCurrentTime())
        singleExecutor.schedule(object : Runnable {
            override fun run() {
                try {
                    val tempPicBasePath = "$filePath/temp/video/"
                    val tempPicBaseFile = File(tempPicBasePath)
                    // Example: "temp3" gives 3, so the segment file is named 3 followed by
                    // VIDEO_TEMP_TYPE and sits in temp/video/ next to the picture folders.
                    val videoPrefix = tempDirName.substring(4).toInt()
                    if (!tempPicBaseFile.exists() || !tempPicBaseFile.isDirectory) {
                        tempPicBaseFile.mkdirs()
                    }
                    val ffmpegCommand = arrayOf(
                            "ffmpeg",
                            "-r", "" + frame,
                            "-i",
                            tempPicBasePath + tempDirName + "/%5d.jpg",
                            tempPicBasePath + videoPrefix + LibContants.VIDEO_TEMP_TYPE)
                    // The picture folder is queued for deletion only after processToVideo returns;
                    // that method catches ffmpeg's exceptions, so the deletion follows a failed
                    // conversion too.
                    ProcessInfo.processToVideo(ffmpegCommand)
                    deleteTempFile("$filePath/temp/video/$tempDirName" + File.separator)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }, delay, TimeUnit.MILLISECONDS)
        singleExecutor.shutdown()
    }

    /**
     * Removes a folder tree 2 s later on a throwaway daemon executor.
     */
    private fun deleteTempFile(tempFile: String) {
        val singleExecutor = ScheduledThreadPoolExecutor(
                6,
                BasicThreadFactory.Builder().namingPattern("del-file-thread").daemon(true).build()
        )
        singleExecutor.schedule(object : Runnable {
            override fun run() {
                val file = File(tempFile)
                if (file.exists()) {
                    FileUtil.deleteDir(file)
                }
            }
        }, 2000, TimeUnit.MILLISECONDS)
        singleExecutor.shutdown()
    }

    /**
     * Runs 7 s after endRecording, 2 s after the last segment's conversion is due to start;
     * conversion, concatenation and muxing are kept in order only by these delays and the sleeps
     * below, not by any completion signal.
     */
    private fun combineVideoThread() {
        if (combineVideoExecutor == null) {
            combineVideoExecutor = ScheduledThreadPoolExecutor(
                    6,
                    BasicThreadFactory.Builder().namingPattern("combine-thread").daemon(true).build()
            )
        }
        combineVideoExecutor!!.schedule(object : Runnable {
            override fun run() {
                try {
                    val tempVideoPath = "$filePath/temp/video/"
                    // Example: two segments give "<dir>/0<type>|<dir>/1<type>", the input list for
                    // ffmpeg's concat: protocol.
                    val videoStr = videoPath()
                    // The final file is named from WiFiTimeUtil.getCurrentTime() with an .MP4
                    // extension, directly in the device folder.
                    val videoFilePath = "$filePath${File.separator}${WiFiTimeUtil.getCurrentTime()}.MP4"
                    val tempAudioPath = "$filePath/audio/"
                    Log.d("temp_video_path",tempVideoPath)
                    Log.d("video_str",videoStr)
                    Log.d("video_file_path",videoFilePath)
                    if (hasAudio) {
                        // With audio, the segments are first joined into audio/temp.avi with the
                        // video stream copied, then that file and the recorded audio/temp.aac are
                        // muxed into the MP4 without re-encoding.
                        val ffmpegCommand1 = arrayOf(
                                "ffmpeg",
                                "-i",
                                "concat:$videoStr",
                                "-vcodec",
                                "copy",
                                filePath + "/audio/temp.avi")
                        //进程休眠2s
                        Thread.sleep(2000)
                        ProcessInfo.processToVideo(ffmpegCommand1)
                        // aac_adtstoasc rewrites the ADTS-framed AAC written by MediaRecorder into
                        // the form the MP4 container stores.
                        val ffmpegCommand2 = arrayOf(
                                "ffmpeg",
                                "-i",
                                "$filePath/audio/temp.avi",
                                "-i",
                                "$filePath/audio/temp.aac",
                                "-vcodec",
                                "copy",
                                "-acodec",
                                "copy",
                                "-bsf:a",
                                "aac_adtstoasc",
                                videoFilePath)
                        //进程休眠6s
                        Thread.sleep(6000)
                        ProcessInfo.processToVideo(ffmpegCommand2)
                    } else {
                        val ffmpegCommands = arrayOf(
                                "ffmpeg",
                                "-i",
                                "concat:$videoStr",
                                "-vcodec",
                                "copy",
                                videoFilePath

                        )
                        Thread.sleep(2000)
                        ProcessInfo.processToVideo(ffmpegCommands)
                    }
                    // Runs whether or not ffmpeg succeeded, since processToVideo catches its
                    // failures.
                    deleteTempVideo(tempVideoPath, videoFilePath, tempAudioPath)
                } catch (e: Exception) {
                    Log.e("ffmpegCommand", e.message!!)
                }

            }
        }, 7000, TimeUnit.MILLISECONDS)
    }

    /**
     * 1.8 s later removes temp/video and the audio folder, then asks the media scanner to index
     * the finished MP4.
     */
    private fun deleteTempVideo(tempVideoFile: String, videoPath: String, tempMediaPath: String) {
        if (deleteTempVideoExecutor == null) {
            deleteTempVideoExecutor = ScheduledThreadPoolExecutor(
                    6,
                    BasicThreadFactory.Builder().namingPattern("del-video-thread").daemon(true).build()
            )
        }
        deleteTempVideoExecutor!!.schedule({
            FileUtil.deleteDir(File(tempVideoFile))
            FileUtil.deleteDir(File(tempMediaPath))
            scanFileAsync(videoPath)
        }, 1800, TimeUnit.MILLISECONDS)
    }

    /**
     * Order matters: the ticker stops before the last folder is queued, tempName is passed on
     * before it is reset to "temp0", and the recorder stops before combineVideoThread so temp.aac
     * is closed before it is muxed.
     */
    fun endRecording() {
        try {
            if (startRecordExecutor != null) {
                // shutdownNow stops further ticks, but picture writes already handed to their own
                // executors still run and may land in the last folder during its 5 s delay.
                startRecordExecutor!!.shutdownNow()
                startRecordExecutor = null
            }
            tempFileIndex = 0
            timePointer = 0
            isRecording = false
            folderSyntheticVideo(tempName, 5000)
            tempName = "temp0"
            if (hasAudio) {
                // A recorder that never started (setup failed, or none was made) can't stop; the
                // video is then joined without sound.
                try {
                    mediaRecorder!!.stop()
                } catch (e: Exception) {
                    hasAudio = false
                }
                mediaRecorder?.reset()
                mediaRecorder?.release()
                mediaRecorder = null
            }
            combineVideoThread()
        } catch (e: Exception) {
            Log.e("stop error", e.message.toString())
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri so the media store picks up the
     * new video.
     */
    private fun scanFileAsync(videoFilePath: String) {
        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        scanIntent.data = Uri.fromFile(File(videoFilePath))
        mContext.sendBroadcast(scanIntent)
    }

    /**
     * Builds the concat: input list from the segment files in temp/video/; it returns an empty
     * string when there are none.
     */
    private fun videoPath(): String {
        val tempPath = "$filePath/temp/video/"
        val tempFile = File(tempPath)
        if (!tempFile.exists()) {
            tempFile.mkdirs()
        }
        var concatList = ""
        val files = tempFile.list()
        val arrayList: MutableList<String> = ArrayList()
        for (tempName in files) {
            // Skips the tempN picture folders, which share this directory with the segment files.
            if (!tempName.contains("temp")) {
                arrayList.add(tempName)
            }
        }
        val children: Array<String> = arrayList.toTypedArray()
        Log.e("children", Arrays.toString(children))
        Arrays.sort(children, ComparatorDate())
        for (aChildren in children) {
            val tempPath2 = "$tempPath$aChildren"
            if (tempPath2.endsWith(LibContants.VIDEO_TEMP_TYPE)) {
                concatList += "$tempPath2|"
            }
        }
        // Drops the trailing "|" separator.
        if (concatList.isNotEmpty()) concatList = concatList.substring(0, concatList.length - 1)
        Log.i("stepname", concatList)
        return concatList
    }

    /**
     * The calls follow MediaRecorder's required order: source, output format, encoder, output
     * file, prepare, start. Failures are only logged, so recording goes on without sound, and
     * endRecording's failed stop then switches hasAudio off.
     */
    private fun initMediaRecorder(audioPath: String) {
        try {
            if (mediaRecorder == null) {
                mediaRecorder = MediaRecorder()
            } else {
                mediaRecorder!!.stop()
                mediaRecorder = MediaRecorder()
            }
            mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

            val folder = File(audioPath)
            val aacFile = File(audioPath + "temp.aac")
            if (aacFile.exists()) {
                aacFile.delete()
            }
            if (!folder.exists() || !folder.isDirectory) {
                folder.mkdirs()
            }
            mediaRecorder!!.setOutputFile(audioPath + "temp.aac")
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
            Log.e("media", "start")
        } catch (e: Exception) {
            Log.e("record error", e.message.toString())
        }

    }

    /**
     * Used only when startRecord's setup throws; it expects a recorder to exist and, unlike
     * endRecording, leaves the field set.
     */
    private fun resetMediaRecorder() {
        mediaRecorder!!.stop()
        mediaRecorder!!.reset()
        mediaRecorder!!.release()
    }

    /**
     * Maps picture width in pixels to pictures per second, lower for wider pictures, with 5 for
     * any width not listed. Example: 800 gives 10, so a tick every 100 ms and segments of 100
     * pictures.
     */
    fun setFrame(bitmap: Bitmap) {
        when (bitmap.width) {
            640 -> frame = 20
            800 -> frame = 10
            1024 -> frame = 8
            1280 -> frame = 5
            1600 -> frame = 4
            2048 -> frame = 2
            2592 -> frame = 1
            else -> frame = 5
        }
    }
}
