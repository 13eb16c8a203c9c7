/*
 * Keeps a lazily created item list behind a RecyclerView adapter. Subclasses read dataList while
 * binding. Either add method creates the list on first use, so getItemCount reports 0 until then.
 */
package io.qualetor.wificamera.adapter

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

abstract class AbstractBaseRecyclerAdapter<T>(var context: Activity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var dataList: MutableList<T>? = null
        private set


    override fun getItemCount(): Int {
        return if (dataList != null) dataList!!.size else 0
    }

    fun addDataList(dataList: List<T>?) {
        if (this.dataList == null) {
            this.dataList = ArrayList<T>()
        }
        if (dataList != null) {
            this.dataList!!.addAll(dataList)
        }
    }

    /**
     * A null item is skipped, but the list is still created. Neither add method sends a change
     * notification.
     */
    fun addDataList(data: T?) {
        if (this.dataList == null) {
            this.dataList = ArrayList<T>()
        }
        if (data != null) {
            dataList!!.add(data)
        }
    }

    fun clearDataList() {
        dataList?.clear()
    }

    /**
     * Replaces the item in place and redraws only that row. dataList must exist and index must lie
     * in 0 until size, or this throws.
     */
    fun updateDataByIndex(info: T, index: Int) {
        dataList!!.removeAt(index)
        dataList!!.add(index, info)
        notifyItemChanged(index)
    }

}
