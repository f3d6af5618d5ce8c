/*
 * Fills the device-list dialog's custom view. It gives the recycler the controller's shared device
 * adapter and a fresh empty view showing the searching text. It also schedules an
 * EmptyHintRunnable on the main thread, which swaps in the no-TV tip five seconds later.
 */
package com.calvonia.utils.lebo

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.shifang.edu.R
import com.widget.dialog.CustomDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class DeviceDialogBinder(val controller: LeboCastController) : CustomDialog.CustomViewCallback {
    override fun onCustomView(dialog: CustomDialog, view: View) {
        view.findViewById<RecyclerView>(R.id.recyclerView).also { recycler ->
            val emptyView =
                LayoutInflater.from(recycler.context).inflate(com.calvonia.R.layout.empty_loading_view, recycler, false)
            controller.adapter.also {
                emptyView.findViewById<TextView>(com.calvonia.R.id.tv_state_msg)?.also {
                    it.text = "正在搜索..."
                    AndroidSchedulers.mainThread()
                        .scheduleDirect(EmptyHintRunnable(it, emptyView, this), 5, TimeUnit.SECONDS)
                }
                // Setting emptyView here is what lets LeboCastController.showSearching find
                // tv_state_msg later; before this runs, that lookup finds nothing and is skipped.
                it.emptyView = emptyView
                recycler.adapter = it
            }
        }
    }
}
