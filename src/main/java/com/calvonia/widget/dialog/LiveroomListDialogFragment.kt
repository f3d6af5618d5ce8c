/*
 * Shows a cancelable dialog listing live rooms and reports the tapped room to an optional
 * listener. The factory stores the list as JSON plus two room ids in the arguments bundle.
 * onCreate reads them back and onCreateView builds the list from them, so the fragment must come
 * from newInstance for any rooms to appear. Tapping a row is handled by a separate item click
 * listener, which reads this fragment's listener and then dismisses the dialog.
 */
package com.calvonia.widget.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.calvonia.R
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.base.model.BaseLiveroomModel
import com.calvonia.main.adapter.ManagerLiveroomAdapter
import com.util.display.ScreenUtil
import com.util.string.GsonKit
import com.widget.listview.MaxHeightRecyclerView

class LiveroomListDialogFragment : DialogFragment() {

    companion object Factory {
        fun newInstance(data: List<BaseLiveroomModel>, liveroomId: Int, myLiveroomId: Int): LiveroomListDialogFragment {
            val fragment = LiveroomListDialogFragment()
            // The list travels as a JSON string under "live_room_list", the same key onCreate
            // decodes.
            val json = GsonKit.objectToJson(data)
            val args = Bundle()
            args.putString("live_room_list", json)
            args.putInt("liveroom_id", liveroomId)
            args.putInt("my_liveroom_id", myLiveroomId)
            fragment.arguments = args
            return fragment
        }
    }

    interface OnRoomSelectedListener {
        fun onRoomSelected(room: BaseLiveroomModel)
    }

    /**
     * -1 marks an id that was not supplied; both ids go to the adapter as they are.
     */
    private var myLiveroomId = -1
    private var liveroomId = -1
    private var liveroomList: List<BaseLiveroomModel>? = null

    /**
     * Set by the caller after creation and never put in the arguments, so nothing here restores it
     * when the fragment is recreated.
     */
    var listener: OnRoomSelectedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        setStyle(STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
        if (arguments != null) {
            val json = arguments!!.getString("live_room_list")
            if (json != null) {
                liveroomList = GsonKit.jsonToList(json, BaseLiveroomModel::class.java) as List<BaseLiveroomModel>
            }
            liveroomId = arguments!!.getInt("liveroom_id", -1)
            myLiveroomId = arguments!!.getInt("my_liveroom_id", -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.liveroom_list_dialog, container, false)
        val recyclerViewLive = view.findViewById<MaxHeightRecyclerView>(R.id.recycler_view_liveroom_list_dialog)
        // With no decoded list no adapter is set, but the dialog still gets its layout manager,
        // divider and close button.
        if (liveroomList != null) {
            val adapter = ManagerLiveroomAdapter(liveroomList!!.toBtnModels(), myLiveroomId, liveroomId, true)
            adapter.setOnItemClickListener(LiveroomItemClickListener(recyclerViewLive, this))
            recyclerViewLive.adapter = adapter
            // More than three rooms cap the list at 370dp so it can scroll; three or fewer cap it
            // at 150dp.
            val maxHeight = if (liveroomList!!.size > 3) ScreenUtil.dp2px(370.0f) else ScreenUtil.dp2px(150.0f)
            recyclerViewLive.setMaxHeight(maxHeight)
        }
        recyclerViewLive.layoutManager = LinearLayoutManager(recyclerViewLive.context)
        // The count check stops a second divider from being added if this RecyclerView already has
        // one.
        if (recyclerViewLive.itemDecorationCount == 0) {
            val context = recyclerViewLive.context
            val style = DecorationStyle()
            style.space = 1
            style.startInset = ScreenUtil.dp2px(15.0f)
            style.endInset = ScreenUtil.dp2px(15.0f)
            style.includeFirst = true
            recyclerViewLive.addItemDecoration(SimpleItemDecoration.create(context, style))
        }
        recyclerViewLive.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val imageViewClose = view.findViewById<ImageView>(R.id.close)
        imageViewClose.setOnClickListener { dismiss() }
        return view
    }
}
