package com.calvonia.widget.dialog

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.main.model.UserCenterModel
import com.widget.listview.MaxHeightRecyclerView

class LiveroomItemClickListener(
    private val recyclerView: MaxHeightRecyclerView,
    private val fragment: LiveroomListDialogFragment
) : BaseQuickAdapter.OnItemClickListener {

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Any item that is not a BaseBtnModel throws ClassCastException here; with a null listener
        // the selection is dropped but dismiss() still runs.
        fragment.listener?.onRoomSelected((adapter.data[position] as UserCenterModel.BaseBtnModel).toLiveroomModel())
        fragment.dismiss()
    }

}
