/*
 * Shows study-note groups in a RecyclerView whose adapter is built over the `notes` list, with an
 * empty view and a footer link to the purchase-notes settings page. The host fills the list by
 * calling addMyNote, which clears it and puts the user's own group first, and then
 * addFeaturedNote, which appends a group. Calling them in the other order leaves only the user's
 * group. Events with index 2818 delete one discussion by id from the other groups, and becoming
 * visible clears the host activity's red dot.
 */
package com.calvonia.channel.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.fragment.BaseFragment
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.adapter.StudyNoteMainAdapter
import com.calvonia.channel.model.ChannelInfoModel
import com.calvonia.classroom.helper.EmptyViewFactory
import com.calvonia.classroom.model.StudyNoteMsgList
import com.calvonia.settings.activity.GeneralSettingWebActivity

class StudyNotesFragment : BaseFragment() {


    private var recyclerView: RecyclerView? = null

    private var adapter: StudyNoteMainAdapter? = null

    private var featuredNote: StudyNoteMsgList? = null
    private var myNote: StudyNoteMsgList? = null

    private val notes = mutableListOf<StudyNoteMsgList>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_study_notes, container, false)
        initRecyclerView(view)
        return view
    }

    private fun initRecyclerView(view: View?) {
        recyclerView = view?.findViewById(com.shifang.edu.R.id.recycler_view)

        adapter = StudyNoteMainAdapter(notes)

        // The empty view and footer need a Context, so if the fragment has no activity yet,
        // neither is added.
        activity?.let {
            adapter?.setEmptyView(EmptyViewFactory.createEmptyView(it, "暂无心得", R.drawable.weike_cashier_coupon_list_fragment_empty_coupons))
            adapter?.addFooterView(createFooterView())
        }

        recyclerView?.itemAnimator = null //去掉渐变效果
        recyclerView?.adapter = adapter
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reads the hint that super just stored, so the red dot is cleared each time the page
        // turns visible, not when it is hidden.
        if (userVisibleHint) hideRedDot()
    }

    //只有进入这个页面才可以隐藏红点
    private fun hideRedDot() {
        // The host must be a ChannelDetailActivity; any other host makes this cast throw.
        activity?.let {
            (activity as ChannelDetailActivity).setNotShowRed()
        }
    }

    private var footerText: TextView? = null

    private fun createFooterView(): View {
        val footView = LayoutInflater.from(activity).inflate(R.layout.study_note_footview, null)
        val notes = footView.findViewById<TextView>(R.id.notes)
        notes.setOnClickListener { GeneralSettingWebActivity.goWhichSetting(activity, GeneralSettingWebActivity.TYPE_PURCHASE_NOTES) }
        // Initial visibility comes from the host's isManager flag; updateFooterVisibility can
        // change it later through footerText.
        notes.visibility = if ((activity as ChannelDetailActivity).isManager) View.GONE else View.VISIBLE
        footerText = notes
        return footView
    }

    fun updateFooterVisibility(channel: ChannelInfoModel?) {
        // A null channel or role counts as not a manager, so the footer link is shown.
        if (channel?.role?.isIs_manager == true) {
            footerText?.visibility = View.GONE
        } else {
            footerText?.visibility = View.VISIBLE
        }
    }

    fun addFeaturedNote(note: StudyNoteMsgList?) {
        note?.let {
            // A null note or a group with no discussions does nothing; otherwise the group is
            // labelled as featured and appended after any existing entry.
            if (it.discusses.isNotEmpty()) {
                note.type = "精选心得"
                featuredNote = note

                notes.add(note)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    fun addMyNote(note: StudyNoteMsgList?) {
        // The list is cleared even when note is null or empty, so this call resets the page. For
        // example, addMyNote(A) then addFeaturedNote(B) gives [A, B], while the reverse order ends
        // with just [A].
        notes.clear()
        adapter?.notifyDataSetChanged()
        note?.let {
            if (it.discusses.isNotEmpty()) {
                note.type = "我的心得"
                myNote = note

                notes.add(0, note)
                adapter?.notifyDataSetChanged()
            }
        }
    }


    override fun onEvent(slot: TaggedValueSlot<*>?) {
        super.onEvent(slot)
        val key = slot?.index ?: return
        when (key) {
            // Removes the discussion whose id equals the slot's value, skipping groups labelled as
            // the user's own. Only the first match is removed, and the method returns at once, so
            // iteration stops right after the list changes. A group left empty is removed as a
            // row; otherwise its row is redrawn.
            2818 -> {
                adapter?.let { pAdapter ->
                    val data = pAdapter.data ?: return
                    for (note in data) {
                        if (note.type == "我的心得") {
                            continue
                        }
                        for (dis in note.discusses) {
                            if (dis.id == slot.value) {
                                note.discusses.remove(dis)
                                if (note.discusses.size <= 0) {
                                    pAdapter.remove(pAdapter.data.indexOf(note))
                                } else {
                                    pAdapter.notifyItemChanged(pAdapter.data.indexOf(note))
                                }
                                return
                            }
                        }
                    }
                }
            }
        }
    }


    private lateinit var viewCache: HashMap<Any, Any>
    fun clearViewCache() = if (::viewCache.isInitialized) viewCache.clear() else Unit

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
