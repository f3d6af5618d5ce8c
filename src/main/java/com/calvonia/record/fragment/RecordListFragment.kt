/*
 * Shows one tab of the user's voice records, either unsent or sent, in a RecyclerView and keeps
 * that list in step with events posted on the default EventBus. newInstance stores the tab type
 * and tip text as arguments. onCreateView registers for events, builds the adapter and menus in
 * initViews, then fills the list in loadData. refreshData then reloads, removes, inserts or
 * redraws rows, and onDestroyView unregisters. Every row index coming from the adapter is a data
 * index, so calls on the RecyclerView add the header count to it.
 */
package com.calvonia.record.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.record.activity.BatchReleaseActivity
import com.calvonia.record.activity.MyRecordActivity
import com.calvonia.record.adapter.RecordClassAdapter
import com.calvonia.record.model.Record
import com.calvonia.record.model.RecordDbUtils
import com.calvonia.record.utils.IntEventListener
import com.calvonia.record.utils.RecordShareHelper
import com.calvonia.share.ShareHelper
import com.calvonia.share.widget.SharePanelDialog
import com.calvonia.widget.dialog.RecordActionDialog
import com.calvonia.widget.dialog.RecordOptionsDialog
import com.util.display.ScreenUtil
import com.widget.dialog.CustomDialog
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecordListFragment : Fragment() {
    private val TYPE_UNSENT = 1
    private val TYPE_SENT = 2
    /**
     * Defaults to the unsent tab. loadData replaces it with the "type" argument, but only when
     * arguments exist.
     */
    private var type = TYPE_UNSENT

    private var editMode = false
    /**
     * Has an effect only if called before onCreateView, because initViews copies the flag into the
     * adapter once and later calls do not reach it.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    private var recyclerView: RecyclerView? = null
    private var tipView: TextView? = null
    private var listener: IntEventListener? = null
    private var adapter: RecordClassAdapter? = null

    /**
     * Set by openItemMenu to the record whose menu was opened last, and exposed read-only through
     * currentRecord.
     */
    private var _currentRecord: Record? = null
    val currentRecord get() = _currentRecord

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_record_list, container, false)
        // Registering here and unregistering in onDestroyView ties event delivery to the view's
        // lifetime, so the handler never works on a destroyed view.
        EventBus.getDefault().register(this)
        initViews(view)
        loadData()
        return view
    }

    fun setListener(listener: IntEventListener?) {
        this.listener = listener
    }

    fun clearSelection() {
        adapter?.clearSelection()
    }

    private fun initViews(view: View) {
        // The RecyclerView id comes from a different R class than the other views.
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view)
        tipView = view.findViewById(R.id.tv_tip)

        adapter = RecordClassAdapter(ArrayList()).apply {
            openLoadAnimation()
            bindToRecyclerView(recyclerView)
            setEditMode(editMode)
            setOnItemClickListener { _, _, position ->
                adapter!!.setSelectedPosition(position)
            }
            setOnItemChildClickListener { quickAdapter, itemView, position ->
                if (adapter!!.isEditMode) return@setOnItemChildClickListener
                when (itemView.id) {
                    R.id.tv_more -> {
                        if (adapter!!.isEditMode) return@setOnItemChildClickListener
                        openItemMenu(position, quickAdapter)
                    }
                    R.id.tv_share -> openSharePanel(position)
                }
            }
            // Long press opens the same menu as the "more" button, even in edit mode. Returning
            // true consumes the press.
            setOnItemLongClickListener { quickAdapter, _, position ->
                openItemMenu(position, quickAdapter)
                true
            }
            emptyView = LayoutInflater.from(context).inflate(R.layout.empty_record_view, null)
            // Adds a 35dp blank header above the rows. Because of it, data index 2 sits at adapter
            // position 3 with one header.
            addHeaderView(View(context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(35f)) })
            // Tells the adapter not to show this header together with the empty view.
            setHeaderAndEmpty(false)
        }
    }

    private fun openItemMenu(position: Int, adapter: BaseQuickAdapter<*, *>) {
        // Clears any highlighted row before the menu opens. The row's view holder is looked up by
        // data index plus header count.
        this.adapter!!.clearSelection()
        _currentRecord = this.adapter!!.getItem(position)
        // Unsent records get the options dialog and sent records get the action dialog. Any other
        // type opens nothing.
        if (type == TYPE_UNSENT) {
            RecordOptionsDialog(context, position, _currentRecord,
                    recyclerView!!.findViewHolderForAdapterPosition(adapter.headerLayoutCount + position) as BaseViewHolder?,
                    listener).show()
        } else if (type == TYPE_SENT) {
            RecordActionDialog(context, position, _currentRecord,
                    recyclerView!!.findViewHolderForAdapterPosition(adapter.headerLayoutCount + position) as BaseViewHolder?,
                    listener).show()
        }
    }

    /**
     * The share panel of a published recording: a tapped item shares the recording's lecture there.
     */
    private fun openSharePanel(position: Int) {
        val record = adapter!!.getItem(position) ?: return
        // Builds the share panel from the standard share items, minus the one whose platform is
        // "SHARE_CARD".
        val panel = SharePanelDialog(requireContext(), true, false, ShareHelper.buildShareItemList(false).filter { it.platform != "SHARE_CARD" }, null)
        panel.listener = object : SharePanelDialog.SharePanelListener {
            override fun getDescription(): SpannableStringBuilder? = null

            override fun onItemClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Passes both this list's adapter and the panel's own adapter, so the helper can
                // read the tapped platform and the list.
                RecordShareHelper.shareRecord(requireContext(), this@RecordListFragment.adapter!!, adapter, position, record)
            }
        }
        panel.showPanel(true)
    }

    private fun loadData() {
        val list: List<Record>
        val args = arguments
        if (args != null) {
            // A missing "type" key falls back to the unsent tab.
            type = args.getInt("type", TYPE_UNSENT)

            when (type) {
                TYPE_UNSENT -> {
                    tipView?.text = args.getString("tip")
                    list = RecordDbUtils.getInstance().allNoSendRecord
                }
                TYPE_SENT -> {
                    list = RecordDbUtils.getInstance().allSendRecord
                    // The sent tab ignores the "tip" argument and shows a count built from the
                    // list size, so 5 records give a label ending in 5.
                    tipView?.text = "共${list.size}条"
                }
                else -> {
                    // An unknown type still loads unsent records but leaves the tip text
                    // unchanged.
                    list = RecordDbUtils.getInstance().allNoSendRecord
                }
            }

            adapter!!.setNewData(list)
            // Passing -1 clears the highlighted row after the data is replaced.
            adapter!!.setSelectedPosition(-1)
            updateTipVisibility(list)
        }
    }

    // Handles the record events posted on the bus, keyed by their numeric event code.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData(value: TaggedValueSlot<*>) {

        when (value.index) {
            // The unsent tab reloads from the database. The sent tab only recounts the rows it
            // already holds.
            1286 -> {
                if (type == TYPE_UNSENT) loadData()
                if (type == TYPE_SENT) {
                    tipView?.apply { text = "共${adapter?.data?.size ?: 0}条" }
                }
            }
            1283 -> loadData()
            1289 -> {
                if (type != TYPE_UNSENT) return
                (activity as MyRecordActivity).apply { if (isShowRelease) releaseRecords() }
            }
            1282 -> {
                if (type != TYPE_UNSENT) return
                adapter!!.apply {
                    setSelectedPosition(-1)
                    // The payload must be an Int data index. The adapter's remove applies the
                    // header offset itself.
                    remove(value.value as Int)
                    updateTipVisibility(data)
                }
            }
            1288 -> {
                if (type != TYPE_SENT) return
                adapter!!.apply {
                    setSelectedPosition(-1)
                    remove(value.value as Int)
                    updateTipVisibility(data)
                }
            }
            1284 -> {
                if (type != TYPE_UNSENT) return
                // Finds the row through Record equality and redraws it at its adapter position.
                val index = adapter!!.data.indexOf(value.value)
                if (index != -1) adapter!!.notifyItemChanged(adapter!!.headerLayoutCount + index)
            }
            1542 -> {
                if (type != TYPE_UNSENT) return
                val record = value.value as Record
                // An id of 0 marks a record that is not stored yet. It is saved first, then read
                // back as the last record and put at the top.
                if (record.id == 0) {
                    RecordDbUtils.getInstance().save(record)
                    addLastRecord()
                } else {
                    adapter?.apply {
                        data?.forEach {
                            // Matches on id, copies only the audio URL and length into the listed
                            // record, persists it and redraws that row.
                            if (it.id == record.id) {
                                it.audio_url = record.audio_url
                                it.audioLength = record.audioLength
                                RecordDbUtils.getInstance().update(it)
                                val index = data.indexOf(it)
                                if (index != -1) notifyItemChanged(index + headerLayoutCount)
                                // Because forEach is inline, this return exits refreshData
                                // entirely once the first match is handled.
                                return
                            }
                        }
                    }
                }
            }
            1281 -> {
                if (type == TYPE_UNSENT) {
                    // Does the same work as addLastRecord: it puts the newest stored record at the
                    // top, scrolls to it and turns edit mode on.
                    val record = RecordDbUtils.getInstance().lastRecord
                    if (record != null) {
                        adapter!!.apply {
                            setSelectedPosition(-1)
                            addData(0, record)
                            recyclerView!!.scrollToPosition(0)
                            setEditMode(true)
                            notifyDataSetChanged()
                            updateTipVisibility(data)
                        }
                    }
                }
            }
        }
    }

    private fun releaseRecords() {
        // With records present it opens batch release for the host's liveRoomId. With an empty
        // list it offers a dialog whose positive button sends event 0 to the listener.
        if (!adapter!!.data.isEmpty()) {
            activity?.apply {
                BatchReleaseActivity.start(this, (this@apply as MyRecordActivity).liveRoomId)
            }
        } else {
            CustomDialog.Builder(context).apply {
                setTitle("温馨提示")
                setContent("没有可以发布的录音，现在去录音？")
                setShowChoiceInput(true)
                setNegativeText("取消")
                setPositiveText("去录音")
                setPositiveListener { _, _ -> listener?.apply { onEvent(0) } }
            }.show()
        }
    }

    private fun addLastRecord() {
        // A null result from the database leaves the list unchanged.
        val record = RecordDbUtils.getInstance().lastRecord
        if (record != null) {
            adapter!!.apply {
                setSelectedPosition(-1)
                addData(0, record)
                recyclerView!!.scrollToPosition(0)
                setEditMode(true)
                notifyDataSetChanged()
                updateTipVisibility(data)
            }
        }
    }

    /**
     * Hides the tip when the given list is empty, so the empty view stands alone.
     */
    private fun updateTipVisibility(list: List<Record>) {
        if (list.isNotEmpty())
            tipView?.visibility = View.VISIBLE
        else
            tipView?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Unregisters, releases the adapter and drops the listener before calling super, so no
        // event or callback reaches this fragment after its view is gone.
        EventBus.getDefault().unregister(this)
        adapter?.apply { release() }
        listener = null
        super.onDestroyView()
    }

    companion object {

        @JvmStatic
        fun newInstance(type: Int, tip: String): RecordListFragment {
            val args = Bundle()
            args.putInt("type", type)
            args.putString("tip", tip)
            val fragment = RecordListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
