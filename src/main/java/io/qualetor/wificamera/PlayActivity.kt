/*
 * Shows a live MJPEG camera stream from a device described by the launching intent, and lets the
 * user take snapshots and record video from the most recent frame. Each onResume rebuilds the view
 * wiring and the photo and recorder helpers, then reopens the stream, whose frame callback keeps
 * lastPreview current. A record toggle starts two daemon schedulers: one advances the elapsed-time
 * display and the other feeds the latest frame to the recorder at its frame rate. stopRecord shuts
 * both schedulers down before ending the recording. onPause and onStop end any active recording,
 * and refreshLayout switches the visible panels between photo, video, gallery and recording modes.
 */
package io.qualetor.wificamera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.github.niqdev.mjpeg.DisplayMode
import com.github.niqdev.mjpeg.Mjpeg
import com.github.niqdev.mjpeg.OnFrameCapturedListener

import io.qualetor.wificamera.adapter.MediasListAdapter
import io.qualetor.wificamera.adapter.RecyclerItemClickListener
import io.qualetor.wificamera.base.BaseActivity
import io.qualetor.wificamera.content.LibContants
import io.qualetor.wificamera.event.UpdateMediaEvent
import io.qualetor.wificamera.media.PhotoViewActivity
import io.qualetor.wificamera.media.VideoViewActivity
import io.qualetor.wificamera.models.DeviceInfo
import io.qualetor.wificamera.models.MediasInfo
import io.qualetor.wificamera.record.RecordVideoClass
import io.qualetor.wificamera.utils.MediaComparatorByDate
import io.qualetor.wificamera.utils.MediasUtil
import io.qualetor.wificamera.utils.WiFiTimeUtil

import java.util.Collections
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_play.*

import org.apache.commons.lang3.concurrent.BasicThreadFactory
import org.greenrobot.eventbus.EventBus

class PlayActivity : BaseActivity(), OnFrameCapturedListener, View.OnClickListener,
        RecyclerItemClickListener {

    private var devicePath: String? = null
    private var deviceType: Int? = null
    lateinit var takePhotoClass: TakePhotoClass
    lateinit var recordVideoClass: RecordVideoClass

    /**
     * Latest frame delivered by onFrameCaptured; stays null until the stream produces its first
     * frame, and snapshot and record actions refuse to run until then.
     */
    private var lastPreview: Bitmap? = null
    private var bitmapScheduler: ScheduledThreadPoolExecutor? = null
    private var timeScheduler: ScheduledThreadPoolExecutor? = null
    /**
     * Despite the name, this counts elapsed milliseconds: the time scheduler adds 500 on every
     * half-second tick.
     */
    private var recordSeconds: Int = 0
    private var url: String? = null

    private var mAdapter: MediasListAdapter? = null
    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows the hint.
     */
    private var mPressedTime: Long = 0
    /**
     * Checked by refreshLayout to decide whether to reopen the stream; the code here only ever
     * sets it to false.
     */
    private var reLoadFlag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play)
    }

    private fun initView() {
        hideBar()
        // Requires the intent to carry a DeviceInfo under "deviceInfo"; the non-null cast throws
        // if the extra is absent.
        val deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        url = deviceInfo.deviceUrl
        devicePath = deviceInfo.devicePath
        deviceType = deviceInfo.deviceType

        // Both helpers are rebuilt on every onResume, so a recorder created before a pause is
        // replaced here.
        takePhotoClass = TakePhotoClass(this, devicePath!!)
        recordVideoClass = RecordVideoClass(this, false, devicePath!!)
        val mediaType = deviceInfo.mediaType
        // A media type of 2 opens in video mode. Null or any other value falls back to the default
        // photo layout; for example, 1 gives Layout_Default.
        if (mediaType == null || mediaType != 2) {
            refreshLayout(LibContants.Layout_Default)
        } else {
            refreshLayout(LibContants.Layout_Record)
        }

        iv_back.setOnClickListener(this)
        iv_record.setOnClickListener(this)
        iv_take_photo.setOnClickListener(this)
        tv_galley.setOnClickListener(this)
        tv_photo.setOnClickListener(this)
        tv_video.setOnClickListener(this)
        iv_recording.setOnClickListener(this)
        rl_title.setOnClickListener(this)
        mjpegView.setOnFrameCapturedListener(this)
    }

    override fun onResume() {
        super.onResume()
        initView()
        loadCameraStream()
    }

    private fun loadCameraStream() {
        // Opens the stream asynchronously. The success lambda binds the stream to the view and
        // applies orientation and display settings; the error lambda logs the failure and shows a
        // long toast.
        Mjpeg.newInstance()
                .open(url)
                .subscribe({ inputStream ->

                    mjpegView.setSource(inputStream)
                    // Chosen from the current orientation, so it is re-evaluated each time the
                    // stream is opened.
                    mjpegView.setDisplayMode(calculateDisplayMode())
                    mjpegView.flipHorizontal(true)
                    mjpegView.flipVertical(true)
                    mjpegView.setRotate(180f)
                    mjpegView.showFps(false)
                }, { throwable ->
                    Log.e(javaClass.simpleName, getString(R.string.mjpeg_play_error), throwable)
                    Toast.makeText(this@PlayActivity, getString(R.string.mjpeg_play_error), Toast.LENGTH_LONG).show()
                })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rl_title, R.id.iv_back -> {
                // Posted as a sticky event, so a subscriber that registers later still receives
                // the last value, here "close".
                EventBus.getDefault().postSticky(UpdateMediaEvent("close"))
                finish()
                overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out)
            }
            R.id.iv_take_photo -> {
                takePhoto()
            }
            R.id.iv_record -> {
                checkRecordStatus()
            }
            R.id.tv_galley -> {
                // Asks the previous screen, through a sticky event, to show its media list before
                // this activity finishes.
                EventBus.getDefault().postSticky(UpdateMediaEvent("display media"))
                finish()
                overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out)
            }
            R.id.tv_photo -> {
                // refreshLayout reads reLoadFlag before this reset, so the value from before the
                // click decides whether the stream reopens.
                refreshLayout(LibContants.Layout_Photo)
                reLoadFlag = false
            }
            R.id.tv_video -> {
                refreshLayout(LibContants.Layout_Record)
                reLoadFlag = false
            }
            R.id.iv_recording -> {
                checkRecordStatus()
            }
        }
    }

    private fun checkRecordStatus() {
        // Any exception from the recorder or the views is swallowed, so a failed toggle leaves the
        // layout as it was at the point of failure.
        try {
            if (lastPreview == null) {
                Toast.makeText(applicationContext, R.string.wait, Toast.LENGTH_SHORT).show()
                return
            }
            // The recorder is handed the current frame and audio permission before its state is
            // queried, so a start sees the latest frame size and audio setting.
            recordVideoClass.setFrame(lastPreview!!)
            recordVideoClass.setAudio(checkAudioPermission())
            if (!recordVideoClass.recordStatus()) {
                refreshLayout(LibContants.Layout_Start_Record)
                startRecord()
            } else {
                refreshLayout(LibContants.Layout_Stop_Record)
                stopRecord()
                tv_record_time.text = getString(R.string.record_default_start_time)
                Toast.makeText(applicationContext, R.string.video_create, Toast.LENGTH_SHORT).show()
                // The second toast is delayed 8 s on a main-thread Handler, after the "video
                // created" toast.
                Handler().postDelayed({
                    Toast.makeText(applicationContext, R.string.stop_record, Toast.LENGTH_SHORT).show()
                }, 8000)
            }
        } catch (e: Exception) {
        }
    }

    private fun startRecord() {
        // Seeds the recorder with a first frame before starting, because the bitmap scheduler's
        // first tick comes only 100 ms later.
        recordVideoClass.setBitmap(lastPreview)
        val errorCode = recordVideoClass.startRecord()
        when (errorCode) {
            // Only a successful start shows the recording panel, resets the timer and starts both
            // schedulers. A missing card or any other code just shows a toast.
            LibContants.Record_Start -> {
                ll_recording.visibility = View.VISIBLE
                recordSeconds = 0
                Toast.makeText(applicationContext, R.string.start_record, Toast.LENGTH_SHORT).show()
                updateTimeThreadExecutor()
                setBitmapThreadExecutor()
            }
            LibContants.Record_No_Card -> {
                Toast.makeText(applicationContext, R.string.save_video_no_sdcard, Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(applicationContext, R.string.wait, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateTimeThreadExecutor() {
        try {
            // Daemon threads, so these schedulers never keep the process alive on their own.
            val namedThreadFactory = BasicThreadFactory.Builder()
                    .namingPattern("play-stream-time-thread")
                    .daemon(true)
                    .build()
            timeScheduler = ScheduledThreadPoolExecutor(1, namedThreadFactory)
            // Runs off the UI thread. After 3 ticks recordSeconds is 1500, which is passed to
            // transTime; the view update is pushed to the UI thread.
            timeScheduler!!.scheduleAtFixedRate({
                recordSeconds += 500
                updateRecordingView()
            }, 500, 500, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
        }
    }

    private fun setBitmapThreadExecutor() {
        try {
            val namedThreadFactory = BasicThreadFactory.Builder()
                    .namingPattern("play-stream-bitmap-thread")
                    .daemon(true)
                    .build()
            bitmapScheduler = ScheduledThreadPoolExecutor(1, namedThreadFactory)
            // Re-sends whatever frame is newest on each tick, so the recorder gets the same frame
            // again when the stream is slower than the recording rate.
            bitmapScheduler!!.scheduleAtFixedRate({
                recordVideoClass.setBitmap(lastPreview)
            }, 100, (1000 / recordVideoClass.frame).toLong(), TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
        }
    }

    private fun updateRecordingView() {
        // Required because the caller runs on the scheduler thread, and views may only be changed
        // on the main thread.
        runOnUiThread {
            tv_record_time.text = WiFiTimeUtil.transTime(recordSeconds)
            // Flips the dot on every 500 ms tick, so it blinks: visible for one tick, hidden for
            // the next. isShown also returns false when an ancestor is hidden.
            if (iv_record_dot.isShown) iv_record_dot.visibility = View.INVISIBLE else iv_record_dot.visibility = View.VISIBLE
        }
    }

    private fun takePhoto() {
        takePhotoClass.setBitmap(lastPreview)
        // Only the three handled codes give feedback; any other result is ignored without a toast.
        val errorCode = takePhotoClass.saveSnapshot(mBus)
        when (errorCode) {
            LibContants.Snapshot_Success -> {
                Toast.makeText(applicationContext, R.string.save_successful, Toast.LENGTH_SHORT).show()
            }
            LibContants.Snapshot_Wait -> {
                Toast.makeText(applicationContext, R.string.wait, Toast.LENGTH_SHORT).show()
            }
            LibContants.Snapshot_No_Card -> {
                Toast.makeText(applicationContext, R.string.save_pic_no_sdcard, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun stopRecord() {
        // Each scheduler is shut down, which stops further periodic runs, and then nulled so the
        // next startRecord creates a fresh one. Both stop before endRecording, so no more frames
        // are pushed afterwards.
        if (null != timeScheduler) {
            timeScheduler!!.shutdown()
            timeScheduler = null
        }
        if (null != bitmapScheduler) {
            bitmapScheduler!!.shutdown()
            bitmapScheduler = null
        }
        recordVideoClass.endRecording()
    }

    override fun onFrameCaptured(bitmap: Bitmap) {
        lastPreview = bitmap
    }

    private fun initRecycler() {
        // Three-column vertical grid. The adapter is created once and reused on later calls.
        recycler_view.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        if (null == mAdapter) mAdapter = MediasListAdapter(this, this)
        recycler_view.adapter = mAdapter!!

        val mediasInfos = mutableListOf<MediasInfo>()
        //更新数据
        mAdapter!!.clearDataList()
        //刷新本地缓存的图片和视频
        MediasUtil.photoList.clear()
        MediasUtil.videoList.clear()
        // Requires devicePath and both derived folder paths to be non-null; the non-null
        // assertions throw otherwise.
        val photos = MediasUtil.getDevicePhotos(MediasUtil.getPhotoPath(devicePath!!)!!)
        mediasInfos.addAll(photos)
        val video = MediasUtil.getDeviceVideo(MediasUtil.getVideoPath(devicePath!!)!!)
        mediasInfos.addAll(video)
        // Photos and videos are merged into one list and ordered by MediaComparatorByDate before
        // being handed to the adapter.
        Collections.sort(mediasInfos, MediaComparatorByDate())
        mAdapter!!.addDataList(mediasInfos)
        mAdapter!!.notifyDataSetChanged()
    }

    override fun onRecyclerViewItemClick(view: View?, position: Int) {
        var intent: Intent? = null
        // 1 = photo, 2 = video
        when (mAdapter!!.dataList!![position].type) {
            1 -> intent = Intent(this, PhotoViewActivity::class.java)
            2 -> intent = Intent(this, VideoViewActivity::class.java)
        }
        intent!!.putExtra("mediaInfo", mAdapter!!.dataList!![position])
        startActivity(intent)
    }

    /**
     * Sets the visibility of the stream, gallery grid, title and control panels for one mode, and
     * highlights the matching bottom tab with black text on the selected background.
     */
    private fun refreshLayout(flag: Int) {
        when (flag) {
            LibContants.Layout_Default -> {
                // 图片
                ll_photo.visibility = View.VISIBLE
                ll_recording.visibility = View.GONE
                ll_record.visibility = View.GONE
                ll_video_photo.visibility = View.VISIBLE
                rl_title.visibility = View.VISIBLE
                recycler_view.visibility = View.GONE
                mjpegView.visibility = View.VISIBLE

                tv_galley.setTextColor(resources.getColor(R.color.white))
                tv_photo.setTextColor(resources.getColor(R.color.black))
                tv_video.setTextColor(resources.getColor(R.color.white))

                tv_title.text = getString(R.string.title_photo)
                tv_galley.setBackgroundResource(R.drawable.bottom_widget_default_bg)
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_select_bg)
                tv_video.setBackgroundResource(R.drawable.bottom_widget_default_bg)

                // The stream is reopened here only when reLoadFlag is true; otherwise the
                // already-open stream is kept.
                when {
                    reLoadFlag.not() -> {
                    }
                    else -> {
                        loadCameraStream()
                    }
                }
            }
            // The only mode that hides the stream view and shows the grid; it never reopens the
            // stream.
            LibContants.Layout_Gallery -> {
                // 相册
                ll_photo.visibility = View.GONE
                ll_recording.visibility = View.GONE
                ll_record.visibility = View.GONE
                ll_video_photo.visibility = View.VISIBLE
                rl_title.visibility = View.VISIBLE

                tv_title.text = getString(R.string.title_gallery)
                recycler_view.visibility = View.VISIBLE
                mjpegView.visibility = View.GONE

                tv_galley.setTextColor(resources.getColor(R.color.black))
                tv_photo.setTextColor(resources.getColor(R.color.white))
                tv_video.setTextColor(resources.getColor(R.color.white))

                tv_galley.setBackgroundResource(R.drawable.bottom_widget_select_bg)
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_default_bg)
                tv_video.setBackgroundResource(R.drawable.bottom_widget_default_bg)
            }
            LibContants.Layout_Photo -> {
                // 图片
                ll_photo.visibility = View.VISIBLE
                ll_recording.visibility = View.GONE
                ll_record.visibility = View.GONE
                ll_video_photo.visibility = View.VISIBLE
                rl_title.visibility = View.VISIBLE
                recycler_view.visibility = View.GONE
                mjpegView.visibility = View.VISIBLE

                tv_title.text = getString(R.string.title_photo)
                tv_galley.setTextColor(resources.getColor(R.color.white))
                tv_photo.setTextColor(resources.getColor(R.color.black))
                tv_video.setTextColor(resources.getColor(R.color.white))

                tv_galley.setBackgroundResource(R.drawable.bottom_widget_default_bg)
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_select_bg)
                tv_video.setBackgroundResource(R.drawable.bottom_widget_default_bg)

                when {
                    reLoadFlag.not() -> {
                    }
                    else -> {
                        loadCameraStream()
                    }
                }
            }
            LibContants.Layout_Record -> {
                // 视频
                ll_photo.visibility = View.GONE
                ll_recording.visibility = View.GONE
                ll_record.visibility = View.VISIBLE
                ll_video_photo.visibility = View.VISIBLE
                rl_title.visibility = View.VISIBLE

                recycler_view.visibility = View.GONE
                mjpegView.visibility = View.VISIBLE

                tv_title.text = getString(R.string.title_video)
                tv_galley.setTextColor(resources.getColor(R.color.white))
                tv_photo.setTextColor(resources.getColor(R.color.white))
                tv_video.setTextColor(resources.getColor(R.color.black))

                tv_galley.setBackgroundResource(R.drawable.bottom_widget_default_bg)
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_default_bg)
                tv_video.setBackgroundResource(R.drawable.bottom_widget_select_bg)
                when {
                    !reLoadFlag -> {
                    }
                    else -> {
                        loadCameraStream()
                    }
                }
            }
            // Hides the title and bottom tab bars so only the recording panel shows over the
            // stream. Tab colours are left unchanged.
            LibContants.Layout_Start_Record -> {
                // 录像
                ll_photo.visibility = View.GONE
                ll_recording.visibility = View.VISIBLE
                ll_record.visibility = View.GONE
                ll_video_photo.visibility = View.GONE
                rl_title.visibility = View.GONE

                recycler_view.visibility = View.GONE
                mjpegView.visibility = View.VISIBLE
                when {
                    reLoadFlag.not() -> {
                    }
                    else -> {
                        loadCameraStream()
                    }
                }
            }
            // Restores video mode after recording, with the record button visible again and the
            // video tab highlighted.
            LibContants.Layout_Stop_Record -> {
                // 停止摄像
                ll_photo.visibility = View.GONE
                ll_recording.visibility = View.GONE
                ll_record.visibility = View.VISIBLE

                ll_video_photo.visibility = View.VISIBLE
                rl_title.visibility = View.VISIBLE

                recycler_view.visibility = View.GONE
                mjpegView.visibility = View.VISIBLE

                tv_galley.setTextColor(resources.getColor(R.color.white))
                tv_photo.setTextColor(resources.getColor(R.color.white))
                tv_video.setTextColor(resources.getColor(R.color.black))

                tv_galley.setBackgroundResource(R.drawable.bottom_widget_default_bg)
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_default_bg)
                tv_video.setBackgroundResource(R.drawable.bottom_widget_select_bg)
                when {
                    reLoadFlag.not() -> {
                    }
                    else -> {
                        loadCameraStream()
                    }
                }
            }
        }
    }

    /**
     * Same stop sequence as the stop branch of checkRecordStatus, used when the activity pauses
     * mid-recording.
     */
    private fun stopFrame() {
        refreshLayout(LibContants.Layout_Stop_Record)
        stopRecord()
        tv_record_time.text = getString(R.string.record_default_start_time)
        Toast.makeText(applicationContext, R.string.video_create, Toast.LENGTH_SHORT).show()
        Handler().postDelayed({
            Toast.makeText(applicationContext, R.string.stop_record, Toast.LENGTH_SHORT).show()
        }, 8000)
    }

    /**
     * Sets the [DisplayMode]. By default, [DisplayMode.BEST_FIT]
     * is used in portrait mode and [DisplayMode.FULLSCREEN] is
     * used in landscape mode.
     */
    private fun calculateDisplayMode(): DisplayMode {
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) DisplayMode.FULLSCREEN else DisplayMode.BEST_FIT
    }

    fun checkAudioPermission(): Boolean {
        // Any result other than PERMISSION_DENIED counts as granted, and the result decides
        // whether the recorder captures audio.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED
    }

    override fun onPause() {
        super.onPause()
        // Ends an active recording before stopping playback, so the recorder does not keep
        // receiving frames while the activity is hidden.
        if (recordVideoClass.recordStatus()) {
            stopFrame()
        }
        mjpegView.stopPlayback()
        Log.e("pause", "pause")
    }

    override fun onStop() {
        super.onStop()
        // Acts only if the recorder still reports recording after onPause; it shuts down the
        // schedulers without the layout and toast steps.
        if (recordVideoClass.recordStatus()) {
            stopRecord()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mjpegView.stopPlayback()
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Two presses within 2000 ms finish the activity. For example, presses at t and t+1500
        // exit, while t+2500 shows the hint again and restarts the window. Unlike iv_back, no
        // event is posted.
        if ((currentTime - mPressedTime) > 2000) {
            Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_SHORT).show()
            mPressedTime = currentTime
        } else {
            finish()
        }
    }
}
