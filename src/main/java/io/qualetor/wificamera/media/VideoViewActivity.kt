/*
 * Plays one video file and lets the user share or delete it. onCreate reads a MediasInfo from the
 * intent into mediasInfo and starts VideoView on its filePath at once. Tapping delete only opens
 * DeleteMediaDialog with the Otto bus mBus. The DeleteVideoEvent subscriber then removes the file,
 * shows a toast, posts UpdateMediaEvent on the greenrobot EventBus and leaves the screen. On API
 * 24+, sharing resolves a MediaStore content URI and registers the file there when it has no row
 * yet.
 */
package io.qualetor.wificamera.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.VideoView

import androidx.core.content.FileProvider

import com.squareup.otto.Subscribe

import io.qualetor.wificamera.R
import io.qualetor.wificamera.base.BaseActivity
import io.qualetor.wificamera.content.LibContants
import io.qualetor.wificamera.event.DeleteVideoEvent
import io.qualetor.wificamera.event.UpdateMediaEvent
import io.qualetor.wificamera.models.MediasInfo
import io.qualetor.wificamera.utils.MediasUtil
import io.qualetor.wificamera.widget.CustomToast
import io.qualetor.wificamera.widget.DeleteMediaDialog

import java.io.File

import org.greenrobot.eventbus.EventBus

class VideoViewActivity : BaseActivity(), View.OnClickListener {
    private var isPlay: Boolean = false
    private var isPause: Boolean = false

    private var mediasInfo: MediasInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        initView()
        // Order matters, because initView sets mediasInfo before initVideoPlayer dereferences it
        // with !!.
        initVideoPlayer()
    }


    private fun initView() {
        // A MediasInfo under the key "mediaInfo" is required; without it the !! in initVideoPlayer
        // throws.
        mediasInfo = intent.getSerializableExtra("mediaInfo") as MediasInfo?

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_delete).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_share).setOnClickListener(this)
    }

    private fun initVideoPlayer() {
        val videoView = findViewById<VideoView>(R.id.video_view)
        videoView.setVideoPath(mediasInfo!!.filePath)
        // start() may be called before the source is prepared, since VideoView keeps the request
        // and begins playback once preparation completes, so the video plays as soon as the screen
        // opens.
        videoView.start()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            // The on-screen back icon takes the same path as the system back key.
            R.id.iv_back -> onBackPressed()
            R.id.iv_delete -> {
                DeleteMediaDialog(this, mBus, LibContants.Media_Type_Video).show()
            }
            R.id.iv_share -> shareVideo()
            else -> {
            }
        }
    }

    /**
     * 删除视频
     *
     * @param event edit video
     * @see DeleteVideoEvent
     */
    @Subscribe
    fun onDeleteVideoEvent(event: DeleteVideoEvent) {
        Log.d("video event", "delete video notify")
        // Both mediasInfo and its filePath must be non-null here.
        MediasUtil.deleteMedia(mediasInfo!!.filePath!!)
        CustomToast.showTextToast(this, getString(R.string.dialog_toast))
        //发送UpdateMediaEvent
        EventBus.getDefault().post(UpdateMediaEvent("update media"))
        // Leaves by the same path as the back button once the file is gone and the update event is
        // posted.
        onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * 分享视频
     */
    private fun shareVideo() {
        val videoContentUri: Uri //生成的内容 Uri

        videoContentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ the URI comes from the MediaStore lookup below, not straight from
            // FileProvider.
            getVideoContentUri(this, File(mediasInfo!!.filePath))!!
        } else {
            Uri.fromFile(File(mediasInfo!!.filePath))
        }

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, videoContentUri)
        intent.type = LibContants.Share_Video
        startActivity(Intent.createChooser(intent, ""))
    }

    private fun getVideoContentUri(context: Context, videoFile: File): Uri? {
        val filePath = videoFile.absolutePath
        val cursor = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media._ID),
                MediaStore.Video.Media.DATA + "=?",
                arrayOf(filePath), null
        )!!
        var uri: Uri? = null
        // Only the first matching row is used, so any duplicate rows are ignored.
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            val baseUri = Uri.parse("content://media/external/video/media")
            uri = Uri.withAppendedPath(baseUri, "" + id)
        }
        // The cursor is closed here because the insert below does not need it.
        cursor.close()
        // not in the media store yet: register the file
        if (uri == null) {
            val values = ContentValues()
            values.put(MediaStore.Video.Media.DATA, filePath)
            // Only DATA is supplied, and a null result leaves uri null for the fallback below.
            uri = context.contentResolver.insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values
            )
        }
        return uri ?: FileProvider.getUriForFile(context, "io.qualetor.wificamera.fileprovider", videoFile)
    }
}
