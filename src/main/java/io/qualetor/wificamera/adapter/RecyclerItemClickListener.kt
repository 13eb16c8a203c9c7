/*
 * Callback through which MediasListAdapter reports the tapped image view and its row position.
 */
package io.qualetor.wificamera.adapter

import android.view.View

interface RecyclerItemClickListener {

    fun onRecyclerViewItemClick(view: View?, position: Int)

}
