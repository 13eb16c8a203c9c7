/*
 * Shows each MediasInfo as a thumbnail that Glide loads from its local file path. An extra type
 * icon appears only for type 2. A tap on the image goes to the RecyclerItemClickListener with the
 * row's position.
 */
package io.qualetor.wificamera.adapter

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.qualetor.wificamera.R
import io.qualetor.wificamera.models.MediasInfo

import java.io.File

class MediasListAdapter(
    private val mContext: Activity,
    private val mOnItemClickListener: RecyclerItemClickListener
) :
    AbstractBaseRecyclerAdapter<MediasInfo>(mContext) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        return ViewHolder(inflater.inflate(R.layout.item_medias_list, parent, false))
    }

    /**
     * dataList must be set before any bind, since position indexes it directly through the
     * non-null assertion.
     */
    override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, position: Int) {
        val holder = holder1 as ViewHolder
        val info: MediasInfo = dataList!!.get(position)
        // Type 1 and any other value behave alike: they hide the icon and load the File. Only type
        // 2 shows the icon and loads through a file Uri.
        when (info.type) {
            1 -> {
                holder.iv_type.visibility = View.GONE
                Glide.with(context).load(File(info.filePath)).into(holder.iv_media)
            }
            2 -> {
                holder.iv_type.visibility = View.VISIBLE
                Glide.with(context).load(Uri.fromFile(File(info.filePath))).into(holder.iv_media)
            }
            else -> {
                holder.iv_type.visibility = View.GONE
                Glide.with(context).load(File(info.filePath)).into(holder.iv_media)
            }
        }
        // position is captured at bind time. If rows are inserted or removed without a rebind, the
        // listener still receives the old index.
        holder.iv_media.setOnClickListener(View.OnClickListener {
            mOnItemClickListener.onRecyclerViewItemClick(
                holder.iv_media,
                position
            )
        })
    }

    /**
     * Looks up both image views once per holder, so binding can reuse them without searching the
     * layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var iv_media: ImageView
        var iv_type: ImageView

        init {
            iv_media = itemView.findViewById(R.id.iv_media)
            iv_type = itemView.findViewById(R.id.iv_type)
        }
    }
}
