/*
 * Shows discussions as a list of groups, where each row holds its own nested RecyclerView driven
 * by a DiscussAdapter. handleMessage fills the groups from a server model. The first page rebuilds
 * them: an own-discussions group for non-managers, then the main group. Later pages are appended
 * to the sub-adapter kept in currentAdapter, and loadMore asks the presenter for the next page,
 * using that adapter's size as the offset. Taps inside a sub-list go through ItemClickListener and
 * ItemChildClickListener back into this adapter, which runs server actions through helper classes
 * and then patches the sub-adapter, the group counts and the outside count and title views.
 * Registration with EventBus happens on construction, so unregisterBus has to be called when the
 * adapter is no longer used.
 */
package com.calvonia.lecture.adapter

import android.annotation.SuppressLint
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.channel.studynote.StudyNotePresenter
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.lecture.model.DiscussModel
import com.calvonia.lecture.model.DiscussMsgList
import com.calvonia.lecture.model.LectureDiscussModelV2
import com.calvonia.record.utils.IntEventListener
import com.calvonia.widget.dialog.DiscussActionDialog
import com.shifang.edu.R as EduR
import com.util.display.ScreenUtil
import com.widget.dialog.CustomDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DiscussMainAdapter(data: List<DiscussMsgList>, private val mPresenter: LecturePresenter) : WeikeQuickAdapter<DiscussMsgList, BaseViewHolder>(R.layout.item_lecture_discuss_module_linear, data) {

    /**
     * While false, the own-discussions group binds with only its first entry plus an expand
     * footer. The footer sets it to true, after which rebinding shows the whole group.
     * updateFilter resets it to false.
     */
    var collapsed: Boolean = false
    /**
     * Null until a group with actions has been bound; appendDiscusses and loadMore do nothing
     * while it is null.
     */
    private var currentAdapter: DiscussAdapter? = null
    /**
     * Taken from every received model, whether first page or not; loadMore requests nothing while
     * it is false.
     */
    private var hasMore: Boolean = false
    private var canAddDiscuss:Boolean = false
    /**
     * Together with canAddDiscuss, decides whether the add button shows, and only on the first
     * group row.
     */
    var addEnabled: Boolean = false
    /**
     * Views outside the list, supplied by setCountViews; refreshCount and the deletion event write
     * the group count and title into them.
     */
    private var countView: TextView? = null
    private var titleView: TextView? = null
    /**
     * Receives the selected group's count, and 0 once all groups are gone.
     */
    private var countListener: ((Int) -> Unit)? = null
    /**
     * Created on first use, then reused for every manager action menu.
     */
    private val dialog by lazy {
        DiscussActionDialog(mContext)
    }

    /**
     * Lecture id handed to every sub-adapter and to all server calls made here; stays -1 until
     * updateFilter runs.
     */
    private var filterId: Int = -1

    /**
     * Must be paired with unregisterBus, or the bus keeps a reference to this adapter and keeps
     * delivering events to it.
     */
    init {
        EventBus.getDefault().register(this)
    }


    /**
     * Returns the own group to its first-only form and asks for a full rebind.
     * notifyDataSetChanged only schedules the rebind for the next layout pass, so the rows pick up
     * the filterId set just after it.
     */
    fun updateFilter(filterId: Int,canAddDiscuss:Boolean) {
        this.collapsed = false
        this.canAddDiscuss = canAddDiscuss
        notifyDataSetChanged()
        this.filterId = filterId

    }

    /**
     * Until this is called, counts have nowhere to show outside the list. countView's tag must
     * equal a group type for refreshCount to write that group's list size into it.
     */
    fun setCountViews(titleView: TextView?, countView: TextView, event: (Int) -> Unit) {
        this.titleView = titleView
        this.countView = countView
        this.countListener = event

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun convert(holder: BaseViewHolder?, group: DiscussMsgList?) {
        if (group != null) {
            // The own-discussions group gets no manager actions, and it shows its list size
            // instead of a server total.
            val allowActions = group.type != LectureActionHelper.myTabLabel
            holder?.setText(R.id.title, group.type)
            // The add button appears only on the first row after the headers. For example,
            // layoutPosition 1 with one header gives 0.
            holder?.setVisible(R.id.tv_add_discuss, holder.layoutPosition - getHeaderLayoutCount() == 0 && addEnabled&&canAddDiscuss)
            // The tap is reported through the outer adapter's child-click listener, not handled
            // here.
            holder?.addOnClickListener(R.id.tv_add_discuss)


            if (holder != null) {
                var recyclerView = holder.getView<RecyclerView>(EduR.id.recycler_view)
                recyclerView?.let {
                    // Changes inside the sub-list redraw without item animations.
                    it.itemAnimator = null
                    // Captured at bind time; the delete handler uses it to remove this whole row
                    // once its last discussion is gone.
                    val listPosition = holder.adapterPosition - headerLayoutCount

                    // The own group shows its first entry only, with an expand footer when more
                    // exist and it has not been expanded. For example, 3 entries with collapsed
                    // false give a one-item list plus footer; collapsed true gives all 3. An empty
                    // group falls to the full-list branch.
                    val subOp = if (group.type == LectureActionHelper.myTabLabel) {
                        if (!collapsed && group.discusses.size > 0) {
                            val list = ArrayList<DiscussModel>(1)
                            list.add(group.discusses[0])
                            val firstOnlyAdapter = DiscussAdapter(list, true)
                            if (group.discusses.size > 1 && !collapsed) {
                                firstOnlyAdapter.addFooterView(createBottomLabel(firstOnlyAdapter,group))
                            }
                            firstOnlyAdapter
                        } else {
                            DiscussAdapter(group.discusses, true)
                        }
                    } else {
                        DiscussAdapter(group.discusses)
                    }
                    // The sub-adapter gets the lecture id and is clickable only for lecture
                    // managers.
                    subOp.setLectureId(filterId)
                    subOp.setClickEnabled(mPresenter.isLectureManager())
                    // Holds the sub-adapter of the group with actions that was bound last. Paging
                    // appends to it and takes its size as the offset.
                    if (allowActions) {
                        this.currentAdapter = subOp
                    }


                    val context = it.getContext()
                    // Rows are recycled, so the decoration is added only while none is present;
                    // otherwise every rebind would stack another 10dp spacing.
                    if (it.getItemDecorationCount() == 0) {
                        val decorationStyle = DecorationStyle()
                        decorationStyle.space = ScreenUtil.dp2px(10f)
                        decorationStyle.dividerColor = R.color.white
                        decorationStyle.includeLast = false
                        decorationStyle.includeFirst = true
                        it.addItemDecoration(SimpleItemDecoration.create(context, decorationStyle))
                    }

                    // The sub-adapter does not page on its own; loadMore on this adapter drives
                    // paging instead.
                    subOp.setEnableLoadMore(false)
                    if (allowActions) {
                        // Action groups show the server total, e.g. (35) even when only 10 are
                        // loaded.
                        holder.setText(R.id.tv_count,"(${group.count})")

                    } else {
                        holder.setText(R.id.tv_count, "(${group.discusses.size})")
                    }
                    // Both listeners receive the group, this row's holder and listPosition, so an
                    // action can update this row's count or remove the row.
                    subOp.onItemClickListener = ItemClickListener(subOp, it, listPosition, group,allowActions,this,holder,group)

                    subOp.onItemChildClickListener = ItemChildClickListener(subOp, it, listPosition, group, allowActions,this,holder,group)


                    it.adapter = subOp
                }
            }

        }
    }

    /**
     * Mirrors group state into the outside views. The count view shows the list size, or nothing
     * when the list is empty, but only if its tag names this group. The selected group's server
     * count goes to countListener. With no groups left, the title falls back to the study label
     * with count 0; with exactly one group left, the title and count come from that group.
     */
    private fun refreshCount(group: DiscussMsgList) {
        countView?.let {
            if (it.tag.toString() == group.type) {
                if (group.discusses.size == 0) {
                    it.text = ""
                } else {
                    it.text = "(${group.discusses.size})"
                }

            }

            if (group.type == LectureActionHelper.selectedTabLabel) {
                countListener?.invoke(group.count)
            }
        }
        if (data.size == 0) {
            countView?.text = ""
            titleView?.text = LectureActionHelper.studyTabLabel
            countListener?.invoke(0)
        }
        if (data.size == 1) {
            countView?.text = "(${data[0].count})"
            titleView?.text = data[0].type
        }


    }

    @SuppressLint("InflateParams")
    private fun createBottomLabel(adapter: DiscussAdapter,list:DiscussMsgList): View? {
        // Inflated without a parent, to serve as the footer of the first-only sub-adapter.
        val v = LayoutInflater.from(mContext).inflate(R.layout.item_study_note_bottom_label, null)
        // expands the collapsed group to all of its discussions
        v?.setOnClickListener {
            // After this, later binds of the own group also show every entry, until updateFilter
            // resets the flag.
            collapsed = true
            adapter.updateDiscusses(list)
        }


        return v
    }

    /**
     * Adds a later page to the sub-adapter of the last bound action group. A null model, an empty
     * page, or no such adapter yet leaves everything unchanged.
     */
    private fun appendDiscusses(model: LectureDiscussModelV2?) {
        currentAdapter?.let {adapter->
            model?.let {
                if (model.discusses.isNotEmpty()) {
                    adapter.addData(model.discusses)
                }
            }


        }

    }


    /**
     * An arg1 of 0 marks the first page, which rebuilds the groups; any other value appends. For
     * example, a non-manager with 2 own discussions and 10 listed (total 35) ends up with two rows
     * counting 2 and 35, while a manager gets only the second.
     */
    fun handleMessage(message: Message) {
        if (message.obj is LectureDiscussModelV2) {
            val model = message.obj as LectureDiscussModelV2
            hasMore = model.isHasMore


            if (message.arg1 == 0) {
                // Clearing first puts the own group, when it is added, at position 0, so it is the
                // row that carries the add button.
                setNewData(ArrayList())

                if (mPresenter.isLectureManager() == false) {
                    val tmpGroup = DiscussMsgList()
                    tmpGroup.discusses = model.myDiscusses
                    // Its count is the list size, not a server total.
                    tmpGroup.count = tmpGroup.discusses.size
                    addMyDiscussGroup(tmpGroup)
                }

                val groupHotList = DiscussMsgList()
                groupHotList.discusses = model.discusses
                groupHotList.count = model.total_count
                addAllDiscussGroup(groupHotList)


            } else {
                appendDiscusses(model)
            }

        }

    }

    /**
     * Null groups and groups without discussions are never added, so an empty first page leaves
     * the list empty.
     */
    private fun addAllDiscussGroup(groupHotList: DiscussMsgList?) {
        if (groupHotList == null) {
            return
        } else {
            if (groupHotList.discusses.isEmpty()) {
                return
            }

            // The label stamped here is what refreshCount compares against to send this group's
            // count to countListener.
            groupHotList.type = LectureActionHelper.selectedTabLabel

            addData(groupHotList)
        }
    }

    private fun addMyDiscussGroup(myGroup: DiscussMsgList?) {
        if (myGroup == null) {
            return
        } else {
            if (myGroup.discusses.isEmpty()) {
                return
            }

            // This label makes convert, the deletion event and the like sync treat the group as
            // the own-discussions group.
            myGroup.type = LectureActionHelper.myTabLabel

            addData(myGroup)
        }
    }

   @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueSlot<*>?) {

        // 2818: a discussion was deleted, payload is its id
        if (event?.index == 2818) {
            for (group in data) {
                // Only groups other than the own group lose the discussion here.
                if (group.type== LectureActionHelper.myTabLabel) {
                    continue
                } else {
                    for (discussModel in  group.discusses) {

                        if (discussModel.id == event?.value) {
                            // Returning right after the removal stops the loop from going on over
                            // the list it just changed, so only the first match is removed.
                            group.discusses.remove(discussModel)
                            // A group left empty is dropped as a row; otherwise only its row is
                            // rebound.
                            if (group.discusses.size <= 0) {
                                remove(data.indexOf(group))
                            } else {
                                notifyItemChanged(data.indexOf(group))
                            }

                            return
                        }
                    }
                }



            }
            if (data.size == 0) {
                countView?.text = ""
                titleView?.text = LectureActionHelper.studyTabLabel
            }
        }

    }

    /**
     * The offset is the number of items the current sub-adapter already holds; for example, 10
     * loaded gives loadDiscussion(10).
     */
    fun loadMore() {
        if (hasMore) {
            currentAdapter?.let {
                mPresenter.loadDiscussion(it.data.size)
            }
        }
    }

    /**
     * Auto-dismiss is off, so an empty submit can show a warning and keep the dialog open. A
     * non-empty submit sends the typed text as a reply, passes callback on to the helper, then
     * clears and closes the dialog.
     */
    private fun showReplyDialog(model: DiscussModel, callback: (DiscussModel) -> Unit) {
        val name = model.account.nickname
        CustomDialog.Builder(mContext)
                .setTitle(if (name.isNullOrEmpty()) getStringRes(R.string.reply_comment) else getFormattedString(R.string.reply_comment_with_name, name))
                .setInputHeight(ScreenUtil.dp2px(80f))
                .setInputMaxLength(200)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.commit_reply)
                .setNegativeListener(DismissClickListener)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog?, text: String?) {
                        if (dialog?.inputText.isNullOrEmpty()) {
                            dialog?.setWarning(getStringRes(R.string.text_cannot_be_empty))
                            return
                        }

                        LectureActionHelper.replyDiscuss(mContext, filterId, dialog!!.inputText.toString(), true, model, callback)

                        dialog.clearInput()

                        dialog.dismiss()

                    }

                })
                .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT)
                .setAutoDismiss(false)
                .show()

    }


    /**
     * Opens the manager action menu for one discussion, and does nothing for non-managers or for
     * the own-discussions group. position is the index within the sub-adapter and is used to
     * rebind or remove that item once the server call returns.
     */
    private fun handleItemAction(discussModel: DiscussModel,group: DiscussMsgList, holder: BaseViewHolder,allowActions: Boolean,adapter: DiscussAdapter,position:Int) {
                if (mPresenter.isLectureManager() && allowActions) {
                    dialog.showWithTopState(discussModel.isIs_top, object : IntEventListener {
                        override fun onEvent(id: Int) {
                            when (id) {
                                R.id.tv_top -> {
                                    // Topping toggles: a topped discussion is untopped, any other
                                    // is topped, and the item is then rebound.
                                    if (discussModel?.isIs_top!!) {
                                        LectureActionHelper.changeDiscussState(mContext, LectureActionHelper.cancelTopAction, discussModel?.id!!, filterId, discussModel) {
                                            adapter.notifyItemChanged(position)
                                        }
                                    } else {
                                        LectureActionHelper.changeDiscussState(mContext, LectureActionHelper.topAction, discussModel?.id!!, filterId, discussModel) {
                                            adapter.notifyItemChanged(position)
                                        }
                                    }
                                }
                                R.id.tv_cancel_filter -> {
                                    // Unfiltering removes the item and lowers the count shown on
                                    // the row. It also removes the row when the sub-list is empty,
                                    // then refreshes the outside counts.
                                    LectureActionHelper.changeDiscussState(mContext, LectureActionHelper.cancelFilteredAction, discussModel?.id!!, filterId, discussModel) {
                                        adapter.remove(position)
                                        group.count=group.count-1
                                        holder.setText(R.id.tv_count,"(${group.count})")
                                        if (adapter.data.size==0) {
                                            // The row index is read from the holder at this moment
                                            // rather than from a position captured at bind time.
                                            remove(holder.getLayoutPosition()-headerLayoutCount)

                                        }
                                        refreshCount(group)
                                    }
                                }

                                R.id.tv_reply -> {
                                    // The returned reply is appended to the discussion's replies,
                                    // creating the list first when it is absent.
                                    showReplyDialog(discussModel) { model ->
                                        if (discussModel.replies == null) {
                                            discussModel.replies = ArrayList()
                                        }
                                        discussModel.replies.add(model)
                                        adapter.notifyItemChanged(position)
                                    }


                                }
                            }
                        }

                    })
                }

    }

    /**
     * Sends item taps to handleItemAction together with the group the listener was built for.
     */
    protected class ItemClickListener(private val adapter: DiscussAdapter,
                                      private val recyclerView: RecyclerView,
                                      private val listPosition: Int,
                                      private val group: DiscussMsgList,
                                      private val allowActions: Boolean,
                                      private val parentAdapter:DiscussMainAdapter,
                                      private val holder:BaseViewHolder,
                                      private val sourceGroup: DiscussMsgList
    ) : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
            adapter.getItem(position)?.let {
                parentAdapter.handleItemAction(it,sourceGroup,holder,allowActions,adapter,position)
            }

        }

    }


    /**
     * Handles buttons inside an item: delete, like and share. A tap reported with the nested
     * list's id opens the same action menu as an item tap.
     */
    class ItemChildClickListener(private val adapter: DiscussAdapter,
                                 private val recyclerView: RecyclerView,
                                 private val listPosition: Int,
                                 private val group: DiscussMsgList,
                                 private val allowActions: Boolean,
                                 private val parentAdapter: DiscussMainAdapter,
                                 private val holder: BaseViewHolder,
                                 private val sourceGroup: DiscussMsgList
    ) : BaseQuickAdapter.OnItemChildClickListener {
        override fun onItemChildClick(baseQuickAdapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
            val discussModel = baseQuickAdapter?.getData()?.get(position) as DiscussModel
            when (view?.id) {
                R.id.tv_del
                -> {

                    // The first argument tells the delete call whether the discussion is filtered,
                    // as 1 or 0.
                    StudyNotePresenter.confirmDelete(parentAdapter.mContext, if (discussModel.isIs_filtered()) 1 else 0, parentAdapter.filterId, discussModel?.id!!) {
                        group.count = group.count - 1
                        adapter.remove(position)
                        // A footer means this is the first-only view of the own group, whose
                        // sub-adapter holds a separate one-item list. So the group list is trimmed
                        // too, and its next entry moves in. For example, with 3 entries a delete
                        // leaves 2, the new first entry shows and the footer stays; another delete
                        // leaves 1 and the footer goes.
                        if (adapter.footerLayoutCount != 0) {
                            group.discusses.removeAt(position)
                            if (group.discusses.size <= 0) {
                                parentAdapter.remove(listPosition)
                                parentAdapter.notifyDataSetChanged()
                            } else {
                                adapter.addData(group.discusses[0])
                                if (group.discusses.size <= 1) {
                                    adapter.removeAllFooterView()
                                }
                            }
                        } else {
                            // Without a footer, the row is removed once its sub-list is empty.
                            if (adapter.data.size == 0 ) {
                                parentAdapter.remove(listPosition)
                                parentAdapter.notifyDataSetChanged()
                            }
                        }
                        parentAdapter.refreshCount(sourceGroup)
                        holder.setText(R.id.tv_count,"(${sourceGroup.count})")

                        // Broadcast so that onEvent drops the same discussion from every group
                        // except the own group.
                        EventBus.getDefault().post(TaggedValueSlot(2818, discussModel?.id!!))


                    }

                }
                R.id.tv_like -> {

                    // The callback receives the new liked state, and the count moves one step that
                    // way, e.g. 4 becomes 5 on a like. Only a like notifies the presenter.
                    StudyNotePresenter.likeNote(parentAdapter.mContext, discussModel.isIs_liked!!, parentAdapter.filterId, discussModel?.id!!) {
                        discussModel.isIs_liked = it
                        val likeView = view as TextView
                        val adp = baseQuickAdapter as DiscussAdapter
                        adp.setLikeState(likeView, it)

                        val likeNum = when (it) {
                            true -> {
                                val count = discussModel.like_count + 1
                                parentAdapter.mPresenter.onLikeDiscuss()
                                discussModel.like_count = count
                                count.toString()
                            }
                            false -> {
                                val count = discussModel.like_count - 1
                                discussModel.like_count = count
                                count.toString()
                            }
                        }
                        likeView.text = likeNum


                        // keeps the same discussion in the other group in sync
                        if (parentAdapter.data.size > 1) {

                            var parentIndex = 0
                            for (group in parentAdapter.data) {
                                // Only the first group of another type is searched, and then the
                                // loop ends; with the two groups built by handleMessage, that is
                                // the other group.
                                if (group.type != sourceGroup.type) {
                                    parentIndex = parentAdapter.data.indexOf(group)
                                    for (commonModel in group.discusses.orEmpty()) {


                                        if (commonModel.id == discussModel?.id) {


                                            commonModel?.isIs_liked = it

                                            if (it) {
                                                commonModel.like_count = commonModel.like_count + 1
                                            } else if (!it) {
                                                commonModel.like_count = commonModel.like_count - 1
                                            }
                                            // The row is rebound, so its sub-list is rebuilt from
                                            // the updated model.
                                            parentAdapter.refreshNotifyItemChanged(parentIndex + adapter.headerLayoutCount)
                                            break
                                        }
                                    }

                                    break
                                }
                            }
                        }

                    }
                }

                R.id.tv_share -> {


                    // Shares this discussion by its id within the current lecture.
                    ClassroomHeaderHelper.shareCard(parentAdapter.mContext, parentAdapter.filterId, discussId = discussModel.id)
                }

                EduR.id.recycler_view -> {


                    adapter.getItem(position)?.let {
                        parentAdapter.handleItemAction(it,group,holder, allowActions,adapter,position)
                    }
                }

                else -> return
            }
        }

    }


    /**
     * Call this once the adapter is finished with, to end the registration made on construction.
     */
    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * A single shared listener that only closes the dialog; the reply dialog uses it for its
     * cancel button.
     */
    object DismissClickListener : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, text: String?) {
            dialog?.dismiss()
        }
    }


}
