/*
 * Shows one image file and lets the user share or delete it. onCreate reads a MediasInfo from the
 * intent into mediasInfo, and the display, share and delete steps all read its filePath. Tapping
 * delete only opens DeleteMediaDialog with the Otto bus mBus. The removal itself runs in the
 * DeletePhotoEvent subscriber, which deletes the file, shows a toast, posts UpdateMediaEvent on
 * the greenrobot EventBus and closes the screen.
 */
package io.qualetor.wificamera.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe

import io.qualetor.wificamera.R
import io.qualetor.wificamera.base.BaseActivity
import io.qualetor.wificamera.content.LibContants
import io.qualetor.wificamera.event.DeletePhotoEvent
import io.qualetor.wificamera.event.UpdateMediaEvent
import io.qualetor.wificamera.models.MediasInfo
import io.qualetor.wificamera.utils.MediasUtil
import io.qualetor.wificamera.widget.CustomToast
import io.qualetor.wificamera.widget.DeleteMediaDialog

import java.io.File

import org.greenrobot.eventbus.EventBus

/**
 * 照片预览
 *
 */
class PhotoViewActivity : BaseActivity(), View.OnClickListener {
    private var mediasInfo: MediasInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_view)
        // Must follow initView, which sets mediasInfo, because displayPhoto dereferences it with
        // !! and throws on null.
        initView()
        displayPhoto()
    }

    private fun initView() {
        // The caller must put a MediasInfo under the key "mediaInfo"; without it mediasInfo stays
        // null and the first !! use throws.
        mediasInfo = intent.getSerializableExtra("mediaInfo") as MediasInfo?
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_delete).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_share).setOnClickListener(this)

    }

    /**
     * 显示图片
     */
    private fun displayPhoto() {
        Glide.with(this).load(File(mediasInfo!!.filePath)).into(findViewById<ImageView>(R.id.iv_photo)) //加载sd卡上的图片文件
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back -> finish()
            R.id.iv_delete -> {
                DeleteMediaDialog(this, mBus, LibContants.Media_Type_Photo).show()
            }
            R.id.iv_share -> sharePhoto()
        }
    }

    /**
     * 分享图片
     */
    private fun sharePhoto() {
        val photoContentUri: Uri //生成的内容 Uri

        photoContentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "io.qualetor.wificamera.fileprovider", File(mediasInfo!!.filePath))
        } else {
            Uri.fromFile(File(mediasInfo!!.filePath))
        }

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, photoContentUri)
        intent.type = LibContants.Share_Photo
        startActivity(Intent.createChooser(intent, ""))
    }

    /**
     * 删除图片
     *
     * @param event edit ic_photo
     * @see DeletePhotoEvent
     */
    @Subscribe
    fun onDeletePhotoEvent(event: DeletePhotoEvent) {
        Log.d("photo event", "delete photo")
        // Both mediasInfo and its filePath must be non-null here, and the file is removed before
        // the toast and the event.
        MediasUtil.deleteMedia(mediasInfo!!.filePath!!)
        CustomToast.showTextToast(this, getString(R.string.dialog_toast))
        //发送UpdateMediaEvent
        EventBus.getDefault().post(UpdateMediaEvent("update media"))
        // Closes the screen so the deleted file is no longer shown.
        finish()
    }
}
