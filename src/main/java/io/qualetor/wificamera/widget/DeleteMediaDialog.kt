/*
 * Full-screen confirmation dialog for deleting media. The delete button posts a photo or video
 * delete event on the given bus and then closes the dialog. Cancel, the back key or a tap outside
 * only close it. Which event is posted depends on the type string given at construction.
 */
package io.qualetor.wificamera.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import io.qualetor.wificamera.R
import io.qualetor.wificamera.content.AndroidBus
import io.qualetor.wificamera.content.LibContants
import io.qualetor.wificamera.event.DeletePhotoEvent
import io.qualetor.wificamera.event.DeleteVideoEvent

public class DeleteMediaDialog : Dialog {

    private var mContext: Context
    private val mBus: AndroidBus
    private val type: String

    constructor(mContext: Context, mBus: AndroidBus, type: String) : super(mContext, R.style.Dialog_Fullscreen) {
        this.mContext = mContext
        this.mBus = mBus
        this.type = type
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_delete_media)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // Views exist only after setContentView, so initView must run after it.
        initView()
    }

    private fun initView() {

        findViewById<TextView>(R.id.tv_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (type == LibContants.Media_Type_Photo) {
                    mBus.post(DeletePhotoEvent())
                } else {
                    mBus.post(DeleteVideoEvent())
                }
                dismiss()
            }
        })
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })
    }
}
