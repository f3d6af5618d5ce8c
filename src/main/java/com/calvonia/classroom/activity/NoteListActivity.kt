/*
 * Shows a lecture's notes in a ViewPager holding one or two RecyclerView pages, each backed by a
 * NoteListAdapter, with a row of TextView tabs kept in step with the pager. Intent extras set the
 * role (canManage), whether an unread page exists and which screen opened this one, and these fix
 * which pages and tab titles are built. NoteListHelper must exist before the views are built, and
 * it does the loading. updateView takes a status and a NoteListHelper.Msg, and the Msg type picks
 * the target adapter through adapterForType. Item clicks arrive in onItemChildClick and lead to
 * dialogs or helper calls.
 */
package com.calvonia.classroom.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.Group
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.decoration.SimpleSpaceDecoration
import com.calvonia.classroom.adapter.NoteListAdapter
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.helper.ImagePreviewHelper
import com.calvonia.classroom.helper.NoteListHelper
import com.calvonia.classroom.model.NoteListModel
import com.calvonia.classroom.model.NoteModel
import com.calvonia.classroom.model.NoteUnreadListModel
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.activity.RecordLectureV2Activity
import com.calvonia.main.fragment.FirstTakeNoteFragment
import com.calvonia.main.fragment.NoteInputPopup
import com.calvonia.media.activity.PictureViewPagerActivity
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.setVisibleOrGone
import com.calvonia.widget.dialog.NoteOptionsDialog
import com.calvonia.widget.view.BaseViewPager
import com.calvonia.widget.view.NoteLoadMoreView
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

class NoteListActivity : BaseActivity(), BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Index of the page shown first. It stays 0 for managers; for other users it is restored from
     * the value onDestroy saved.
     */
    private var defaultTab = 0

    /**
     * Set only when the unread page is built, so it stays null unless canManage and hasUnread are
     * true and the screen was not opened from RecordLectureV2Activity.
     */
    private var unreadAdapter: NoteListAdapter? = null

    private var noteAdapter: NoteListAdapter? = null

    /**
     * Set only for non-managers, whose second page is their own note list.
     */
    private var myNoteAdapter: NoteListAdapter? = null

    private lateinit var noteListHelper: NoteListHelper

    /**
     * Read once from the intent and never changed here, even after the unread page is removed.
     */
    private var hasUnread = false

    private var canManage = false

    /**
     * Simple class name of the opening activity, as written by start from BaseActivity.fromName;
     * empty when the extra is missing.
     */
    private var from = ""

    /**
     * -1 when the extra is absent; it is passed unchanged to the helper, dialogs and share calls.
     */
    private var lectureId = -1

    private var liveroomId = -1

    /**
     * Compares the name string only, so it is true only when start was called from a
     * RecordLectureV2Activity.
     */
    private fun isFromRecordLecture() = from == RecordLectureV2Activity::class.simpleName

    override fun needShowMediaControl(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_list)
        intent?.let {
            canManage = it.getBooleanExtra("isCanManage", false)
            hasUnread = it.getBooleanExtra("hasUnread", false)
            lectureId = it.getIntExtra("lecture_id", -1)
            liveroomId = it.getIntExtra("liveroom_id", -1)
            from = it.getStringExtra("from") ?: ""
        }
        // Must be created before initViews. createPageViews takes the bound reference
        // noteListHelper::loadUnreadCount, which reads this lateinit property at once.
        noteListHelper = NoteListHelper(this, lectureId, canManage, liveroomId)

        if (!canManage) {
            // Restores the tab a non-manager last left on. For example, leaving on the second tab
            // stores 1, and the next open starts on that page.
            defaultTab = PreferenceHelper.getInt("key_DEFAULT_NOTE_TAB", 0)
        }

        initViews()

        loadInitialData()
    }

    /**
     * Empty-state views, tabs, pager pages and the page listener are wired here in a fixed order.
     * The tabs must be added before the pages so that tab child index i matches page index i.
     */
    private fun initViews() {
        val ivNote = findViewById<ImageView>(R.id.iv_tips_note)
        val tvNote = findViewById<TextView>(R.id.tv_tips_note)
        val btnSend = findViewById<Button>(R.id.btn_send_tips)
        setupEmptyView(ivNote, tvNote, btnSend)
        findViewById<FloatingActionButton>(R.id.fab_exit).setOnClickListener { finish() }
        val tipText = findViewById<TextView>(R.id.tv_input_tips)
        tipText.setOnClickListener { showTakeNoteDialog() }

        // Only non-managers get the input hint that opens the note dialog.
        tipText.visibility = if (canManage) {
            View.GONE
        } else {
            View.VISIBLE
        }

        addTabs(createTabTitles())

        // createPageViews also fills adapterList and the adapter fields, so every page-change and
        // update path depends on this line running first.
        findViewById<BaseViewPager>(R.id.view_pager).adapter = NoteViewPagerAdapter(createPageViews())

        findViewById<BaseViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {
                // The first time a manager moves past the unread page, that page is dropped from
                // the pager and its tab is hidden. The pager then holds a single page, so the
                // count is refreshed for index 0.
                if (canManage && hasUnread && position > 0) {
                    with((findViewById<BaseViewPager>(R.id.view_pager).adapter as NoteViewPagerAdapter)) {
                        removePage(findViewById(R.id.view_pager), 0)
                    }
                    findViewById<LinearLayout>(R.id.ll_tab_layout_container).getChildAt(0).visibility = View.GONE
                    refreshTabCount(0)
                } else {
                    refreshTabCount(position)
                }
                // Tab views are never removed, only hidden, so child indexes keep matching the
                // original page indexes used by position.
                findViewById<LinearLayout>(R.id.ll_tab_layout_container).apply {
                    for (index in 0 until childCount) {
                        if (index == position) {
                            (getChildAt(index) as TextView).apply {
                                background = ContextCompat.getDrawable(this@NoteListActivity, R.drawable.selector_btn_note_title_selected)
                                setTextColor(Color.WHITE)
                            }
                        } else {
                            (getChildAt(index) as TextView).apply {
                                background = ContextCompat.getDrawable(this@NoteListActivity, R.drawable.selector_btn_note_title_normal)
                                setTextColor(ContextCompat.getColor(this@NoteListActivity, R.color.weike_main_color_orange))
                            }
                        }
                    }
                }
                // Pauses media in every list, not only the one left, so nothing keeps playing on a
                // hidden page.
                adapterList.forEach {
                    it.pauseMedia()
                }
            }
        })

        // The listener is attached first, so a restored nonzero tab goes through onPageSelected
        // and its tab gets restyled.
        findViewById<BaseViewPager>(R.id.view_pager).setCurrentItem(defaultTab)
    }

    /**
     * Picks the list whose total is shown in tv_note_count and sends it through updateView as a
     * count message. Examples: a student on page 1 gets my-note count; a manager with two pages on
     * page 0 gets the unread count; a manager without unread notes always gets the note-list
     * count.
     */
    private fun refreshTabCount(position: Int) {
        val adapter = findViewById<BaseViewPager>(R.id.view_pager).adapter as NoteViewPagerAdapter
        val type: String

        if (canManage && adapter.count > 1 && position == 0) {
            type = "type_update_unread_list"
        } else if (canManage && adapter.count == 1 && position == 1 || canManage && !hasUnread) {
            type = "type_update_note_list"
        } else {
            type = if (position == 0) {
                "type_update_note_list"
            } else {
                "type_update_my_note_list"
            }
        }
        // This routes to handleSuccess, whose count branch returns before updateEmptyState.
        updateView("status_success", NoteListHelper.Msg("type_update_note_count", noteListHelper.getCountByType(type)))
    }

    /**
     * Sets the shared empty tip to match the role and the opening screen. It starts hidden with
     * the content group shown, and updateEmptyState switches between the two later.
     */
    private fun setupEmptyView(ivNote: ImageView, tvNote: TextView, btnSend: Button) {
        ivNote.setImageResource(if (canManage) R.drawable.bg_empty_note_list_teacher
        else R.drawable.bg_empty_note_list_student)

        tvNote.setText(if (canManage && isFromRecordLecture()) R.string.note_empty_teacher_listener
        else if (canManage) R.string.note_empty_teacher else R.string.note_empty_student)

        // The button label depends only on the role; whether the button is visible is decided in
        // updateEmptyState.
        btnSend.text = if (canManage) "发送提醒" else "记笔记"

        arrayListOf(ivNote, tvNote, btnSend).forEach {
            it.setOnClickListener {
                // A manager who came from RecordLectureV2Activity gets no action from the tip.
                if (canManage && isFromRecordLecture()) return@setOnClickListener
                if (canManage) {
                    showSendConfirm("type_send_notify_to_classroom", null)
                } else {
                    showTakeNoteDialog()
                }
            }
        }

        findViewById<Group>(R.id.group_note_content).visibility = View.VISIBLE
        findViewById<Group>(R.id.group_tips).visibility = View.GONE
        btnSend.visibility = View.GONE
    }

    /**
     * Builds one fixed-size TextView tab per title into ll_tab_layout_container. The first tab
     * starts in the selected style to match page 0.
     */
    private fun addTabs(list: ArrayList<String>) {
        val context = this
        list.forEachIndexed { index, title ->
            val paddingSize = CountTextFormatter.toPixels(10)
            TextView(context).also {
                it.textSize = 16f
                it.setTextColor(if (index == 0) Color.WHITE else ContextCompat.getColor(context, R.color.weike_main_color_orange))
                it.gravity = Gravity.CENTER
                it.text = title
                it.background = if (index == 0) ContextCompat.getDrawable(context, R.drawable.selector_btn_note_title_selected)
                else ContextCompat.getDrawable(context, R.drawable.selector_btn_note_title_normal)

                // Moving the pager fires onPageSelected, which restyles all tabs. The click also
                // styles the tapped tab right away.
                it.setOnClickListener {
                    findViewById<BaseViewPager>(R.id.view_pager).setCurrentItem(index)
                    it.background = ContextCompat.getDrawable(this@NoteListActivity, R.drawable.selector_btn_note_title_selected)
                    (it as TextView).setTextColor(Color.WHITE)
                }

                it.layoutParams = LinearLayout.LayoutParams(CountTextFormatter.toPixels(120), CountTextFormatter.toPixels(36)).apply {
                    marginEnd = paddingSize
                }
            }.let {
                findViewById<LinearLayout>(R.id.ll_tab_layout_container).addView(it)
            }
        }

    }

    /**
     * After a note is saved, the first save ever shows the FirstTakeNoteFragment dialog once and
     * clears the preference flag; later saves show a toast. Both the lecture list and the user's
     * own list are then reloaded so the new note appears.
     */
    private fun showTakeNoteDialog() {
        NoteInputPopup(this, window.decorView.rootView.findViewById(android.R.id.content), lectureId, {
            if (PreferenceHelper.getBoolean("key_first_take_note", true)) {
                PreferenceHelper.putBoolean("key_first_take_note", false)
                showFirstNoteDialog()
            } else {
                ToastUtil.showSuccess(this, "笔记保存成功")
            }
            noteListHelper.loadNoteList("type_update_note_list")
            noteListHelper.loadMyNoteList()
        }).show(sourceType = if (isFromRecordLecture()) "nt_show_from_page_listener_note_list" else "nt_show_from_note_list")
    }

    private fun showFirstNoteDialog() {
        FirstTakeNoteFragment.newInstance().show(supportFragmentManager, "dialog_first_takeNote")
    }

    /**
     * Page order is unread, then lecture notes, then my notes, and always one or two pages:
     * unread+notes, notes only, or notes+my notes. This matches the titles from createTabTitles
     * for each combination of the same flags.
     */
    private fun createPageViews(): ArrayList<View> {
        ArrayList<View>().let {
            if (canManage && hasUnread && !isFromRecordLecture()) {
                it.add(initAnRecyclerView("type_update_unread_list"))
            }

            it.add(initAnRecyclerView("type_update_note_list"))

            if (!canManage) {
                it.add(initAnRecyclerView("type_update_my_note_list"))
            }
            return it
        }
    }

    /**
     * Inflates a RecyclerView and attaches a NoteListAdapter set up for the list type. The adapter
     * is stored in its field and appended to adapterList, so adapterList order equals page order.
     */
    private fun initAnRecyclerView(type: String): View {
        val context = this

        val recyclerView: RecyclerView = LayoutInflater.from(context).inflate(R.layout.simple_recycler_view, null).findViewById(com.shifang.edu.R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The unread list gets spacing above and a footer below. The other lists get top spacing
        // only and use load-more paging.
        if (type == "type_update_unread_list") {
            val topPadding = ScreenUtil.dp2px(10.toFloat())
            val bottomPadding = ScreenUtil.dp2px(10.toFloat())
            recyclerView.addItemDecoration(SimpleSpaceDecoration(
                    needFooter = true,
                    needTop = true,
                    top = topPadding,
                    bottom = bottomPadding))
        } else {
            val topPadding = ScreenUtil.dp2px(10.toFloat())
            recyclerView.addItemDecoration(SimpleSpaceDecoration(
                    needTop = true,
                    top = topPadding))
        }

        return when (type) {
            "type_update_unread_list" -> {
                NoteListAdapter(context, emptyList<NoteModel>(), canManage).let {
                    it.setEmptyText(getString(R.string.note_empty_teacher))
                    it.setEmptyIconRes(R.drawable.bg_empty_note_list_teacher)
                    it.retry = noteListHelper::loadUnreadCount
                    it.onItemChildClickListener = this
                    it.attachEmptyView(context)
                    unreadAdapter = it
                    adapterList.add(it)
                    recyclerView.adapter = it
                    recyclerView
                }
            }
            "type_update_note_list" -> {
                NoteListAdapter(context, emptyList<NoteModel>(), canManage, isFromRecordLecture()).let { adapter ->
                    adapter.setEmptyText(getString(if (canManage) R.string.note_empty_teacher else R.string.note_empty_student))
                    adapter.setEmptyIconRes(if (canManage) R.drawable.bg_empty_note_list_teacher else R.drawable.bg_empty_note_list_student)
                    // Retry reloads the lecture list from offset 0.
                    adapter.retry = {
                        noteListHelper.loadNoteList("type_update_note_list", 0)
                    }
                    // The empty-view action follows the same rules as the shared tip in
                    // setupEmptyView.
                    adapter.emptyClick = addNote@{
                        if (canManage && isFromRecordLecture()) return@addNote
                        if (canManage) {
                            showSendConfirm("type_send_notify_to_classroom", null)
                        } else {
                            showTakeNoteDialog()
                        }
                    }
                    adapter.onItemChildClickListener = this
                    adapter.setLoadMoreView(NoteLoadMoreView())
                    // Load-more is triggered when three items remain before the end of the list.
                    adapter.setPreLoadNumber(3)
                    adapter.setOnLoadMoreListener({
                        // The offset for the next page is the number of items already loaded. The
                        // _load_more type resolves to noteAdapter through adapterForType's else
                        // branch.
                        noteListHelper.loadMoreByType("type_update_note_list_load_more", adapter.data.size)
                    }, recyclerView)
                    adapter.attachEmptyView(context)
                    noteAdapter = adapter
                    adapterList.add(adapter)
                    recyclerView.adapter = adapter
                    recyclerView
                }
            }
            else -> {
                NoteListAdapter(context, emptyList<NoteModel>(), canManage).let {
                    it.setEmptyText(getString(R.string.note_empty_student))
                    it.setEmptyIconRes(R.drawable.bg_empty_note_list_student)
                    it.retry = {
                        noteListHelper.loadMyNoteList()
                    }
                    it.emptyClick = this::showTakeNoteDialog
                    it.onItemChildClickListener = this
                    it.setPreLoadNumber(3)
                    it.setLoadMoreView(NoteLoadMoreView())
                    // Same paging as the lecture list: with 20 notes loaded, the next request
                    // starts at offset 20 and the result goes to myNoteAdapter.
                    it.setOnLoadMoreListener({
                        noteListHelper.loadMoreByType("type_update_my_note_list_load_more", it.data.size)
                    }, recyclerView)
                    it.attachEmptyView(context)
                    myNoteAdapter = it
                    adapterList.add(it)
                    recyclerView.adapter = it
                    recyclerView
                }
            }
        }
    }

    /**
     * One confirm dialog serves two actions. The classroom reminder calls notifyClassroom and
     * closes this screen; sending a note calls sendNoteToClassroom and does nothing when model is
     * null.
     */
    private fun showSendConfirm(type: String, model: NoteModel?) {
        val activity = this
        CustomDialog
                .Builder(this)
                .setTitle("温馨提示")
                .setContent(if (type == "type_send_notify_to_classroom") {
                    "是否发送提醒到课堂吗？"
                } else {
                    "确定发送笔记到课堂吗？"
                })
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.send)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, which: String) {
                        if (type == "type_send_notify_to_classroom") {
                            noteListHelper.notifyClassroom(lectureId)
                            activity.finish()
                        } else {
                            model?.let {
                                noteListHelper.sendNoteToClassroom(lectureId, it)
                            }
                        }
                    }
                })
                .show()
    }

    /**
     * Gives one or two titles. The when checks the record-lecture manager case first, so such a
     * manager sees one tab even when hasUnread is true.
     */
    private fun createTabTitles() = (when {
        isFromRecordLecture() && canManage -> arrayOf("本课笔记")
        canManage && hasUnread -> arrayOf("未读笔记", "已读笔记")
        canManage -> arrayOf("已读笔记")
        else -> arrayOf("本课笔记", "我的笔记")
    }).toCollection(ArrayList())

    /**
     * Requests data for the lists built by createPageViews. If the unread page was not built,
     * unreadAdapter is null and its results are skipped by the safe calls on adapterForType.
     */
    private fun loadInitialData() {
        //有未读
        if (canManage && hasUnread) {
            noteListHelper.loadUnreadCount()
        }
        noteListHelper.loadNoteList("type_update_note_list")
        if (!canManage) {
            noteListHelper.loadMyNoteList()
        }
    }


    /**
     * Statuses other than the four listed are ignored.
     */
    fun updateView(status: String, msg: NoteListHelper.Msg) {
        when (status) {
            "status_error" -> handleError(msg)
            "status_load_more" -> handleLoadMore(msg)
            "status_loading" -> handleLoading(msg)
            "status_success" -> handleSuccess(msg)
        }
    }

    /**
     * Appends a page to the adapter picked by type, then ends paging unless has_more is exactly 1.
     * A null has_more, or data that is not a NoteListModel, counts as 0 and also ends paging.
     */
    private fun handleLoadMore(msg: NoteListHelper.Msg) {
        var dataList = getNoteListFromMsg(msg)
        adapterForType(msg.type)?.apply {
            dataList?.let { addData(it) }
            loadMoreComplete()
            LogUtil.info("NoteListActivity::setLoadMore", "已经没有更多 1")

            val hasMore = (msg.data as? NoteListModel)?.has_more ?: 0
            if (hasMore != 1) {
                LogUtil.info("NoteListActivity::setLoadMore", "已经没有更多 2")
                loadMoreEnd()
            }
        }


    }

    private fun handleLoading(msg: NoteListHelper.Msg) {
        adapterForType(msg.type)?.showLoading()
    }

    /**
     * Count messages return early. Every other type ends with updateEmptyState, so the tip and
     * content groups follow the latest data.
     */
    private fun handleSuccess(msg: NoteListHelper.Msg) {
        LogUtil.info("NoteListActivity::setSuccessView", "type = ${msg.type}")
        when (msg.type) {
            "type_update_note_count" -> {
                val count = msg.data as Int
                findViewById<TextView>(R.id.tv_note_count).text = if (count == 0) "暂无笔记" else "$count 篇笔记"
                return
            }

            "type_take_excerpt" -> {
                // Marks the note as selected in every list that contains it, since one note can
                // appear in several lists, then reloads the user's own list.
                val pendingNote = msg.data as NoteModel
                adapterList.forEach { adapter ->
                    adapter.data.forEachIndexed { index, item ->
                        if (item.note_id == pendingNote.note_id) {
                            adapter.setSelectedItem(index)
                        }
                    }
                }
                noteListHelper.loadMyNoteList()
            }

            "type_update_unread_list", "type_update_note_list", "type_update_my_note_list" -> {
                var dataList = getNoteListFromMsg(msg)
                adapterForType(msg.type)?.apply {
                    // showEmpty gets the same list as setNewData, which may be null when the data
                    // cast fails.
                    showEmpty(dataList)
                    setNewData(dataList)
                }

                refreshTabCount(findViewById<BaseViewPager>(R.id.view_pager).currentItem)

                (msg.data as? NoteListModel)?.let {
                    val hasMore = it.has_more ?: 0
                    if (hasMore != 1) {
                        adapterForType(msg.type)?.loadMoreEnd()
                    }
                }
            }

            "type_delete_unread_note", "type_delete_note" -> {
                val deleteNote = msg.data as NoteModel
                // Removes the note from each list that holds it, by position found through
                // note_id.
                adapterList.forEach { adapter ->
                    adapter.data.firstOrNull { it.note_id == deleteNote.note_id }?.let {
                        adapter.remove(adapter.data.indexOf(it))
                    }
                }
                refreshTabCount(findViewById<BaseViewPager>(R.id.view_pager).currentItem)
                // adapterList[0] is the unread adapter when that page exists. Once the last unread
                // note is deleted, the pager moves to page 1, which also triggers the page-removal
                // path in onPageSelected.
                if (msg.type == "type_delete_unread_note" && adapterList.size > 1) {
                    adapterList[0].apply {
                        if (data.size <= 0) {
                            findViewById<BaseViewPager>(R.id.view_pager).currentItem = 1
                        }
                    }
                }
            }

            "type_send_notify_to_classroom", "type_send_note_to_classroom" -> {
                // Marks the sent note in every list that contains it before showing the success
                // toast.
                val item = msg.data as NoteModel
                adapterList.forEach { adapter ->
                    adapter.data.forEachIndexed { index, note ->
                        if (note.note_id == item.note_id) {
                            adapter.setExcerptItem(index)
                        }
                    }
                }
                ToastUtil.showSuccess(this, "发送成功")
            }
        }
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // A null adapter counts as empty, so only the lists that were built decide the result.
        val isAllEmpty = noteAdapter?.data.isNullOrEmpty() && unreadAdapter?.data.isNullOrEmpty() && myNoteAdapter?.data.isNullOrEmpty()
        LogUtil.info("NoteListActivity::checkAllDataEmpty", isAllEmpty.toString())

        if (isAllEmpty) {
            findViewById<Group>(R.id.group_tips).visibility = View.VISIBLE

            // A manager who came from RecordLectureV2Activity sees the tip without its button.
            findViewById<Button>(R.id.btn_send_tips).setVisibleOrGone(!(canManage && isFromRecordLecture()))

            findViewById<Group>(R.id.group_note_content).visibility = View.GONE
        } else {
            findViewById<Group>(R.id.group_note_content).visibility = View.VISIBLE
            findViewById<Group>(R.id.group_tips).visibility = View.GONE
            findViewById<Button>(R.id.btn_send_tips).visibility = View.GONE
        }
    }

    /**
     * Data that is not an Exception reaches showError as null.
     */
    private fun handleError(msg: NoteListHelper.Msg) = adapterForType(msg.type)?.showError(msg.data as? Exception)

    /**
     * Each _load_more type resolves to the same adapter as its base list. Any type not named here,
     * including count or delete types, falls to noteAdapter.
     */
    private fun adapterForType(type: String) = when (type) {
        "type_update_unread_list" -> unreadAdapter
        "type_update_my_note_list", "type_update_my_note_list_load_more" -> myNoteAdapter
        else -> noteAdapter
    }

    /**
     * Unread results carry their list in lecturer_unread_note_list; every other type is read as a
     * NoteListModel. A mismatched type gives null.
     */
    private fun getNoteListFromMsg(msg: NoteListHelper.Msg) = when (msg.type) {
        "type_update_unread_list" -> (msg.data as? NoteUnreadListModel)?.lecturer_unread_note_list
        else -> (msg.data as? NoteListModel)?.note_list
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Clicks on items that are not NoteModel, or with no adapter, are ignored.
        val item = adapter?.data?.get(position) as? NoteModel ?: return
        when (view?.id) {
            R.id.iv_delete -> {
                // The delete type tells the dialog, through getDeleteType, whether the note came
                // from the unread list.
                NoteOptionsDialog(this, getDeleteType(adapter), item, noteListHelper).show()
            }

            R.id.tv_send_or_excerpt -> {
                // Managers send the note to the classroom after confirming; other users take an
                // excerpt at once, and the result returns as type_take_excerpt.
                if (canManage) {
                    showSendConfirm("type_send_note_to_classroom", item)
                } else {
                    noteListHelper.takeExcerpt(item)
                }
            }

            R.id.tv_share -> {
                item.note_id?.let {
                    ClassroomHeaderHelper.shareCard(this, lectureId, noteId = it)
                }
            }

            R.id.iv_excerpt -> {
                // The first non-null of content, ppt_url and small_ppt_url is used, or an empty
                // string when all three are missing, and it opens as a single-image gallery.
                val url = item.msg_info?.content ?: item.msg_info?.ppt_url ?: item.msg_info?.small_ppt_url ?: ""
                view.apply {
                    if (this is ImageView) {
                        PictureViewPagerActivity.start(this@NoteListActivity, arrayListOf(url), 0)
                    }
                }
            }
        }
    }

    /**
     * Compares against unreadAdapter itself, so a null unreadAdapter never matches a real adapter.
     */
    private fun getDeleteType(adapter: BaseQuickAdapter<*, *>?) = if (adapter == unreadAdapter) {
        "type_delete_unread_note"
    } else {
        "type_delete_note"
    }

    override fun onBackPressed() {
        // Back only proceeds when imageHelper.canExit() is true; otherwise the press is
        // consumed here.
        if (imageHelper.canExit()) {
            super.onBackPressed()
        }
    }

    /**
     * Non-managers save the current page for the next onCreate. Media in every list is stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!canManage) {
            PreferenceHelper.putInt("key_DEFAULT_NOTE_TAB", findViewById<BaseViewPager>(R.id.view_pager).currentItem)
        }
        adapterList.forEach {
            it.stopMedia()
        }
    }

    /**
     * Lazy, so this list is ready when initViews first appends to it, even though it is declared
     * after the methods that use it.
     */
    private val adapterList: ArrayList<NoteListAdapter> by lazy {
        ArrayList<NoteListAdapter>(2)
    }

    private val imageHelper by lazy {
        ImagePreviewHelper(this)
    }

    companion object {

        @JvmStatic
        fun start(context: Context, lectureId: Int, canManage: Boolean, hasUnreadNote: Boolean, liveroomId: Int) {
            Intent(context, NoteListActivity::class.java).apply {
                putExtra("from", (context as? BaseActivity)?.fromName)
                putExtra("isCanManage", canManage)
                putExtra("hasUnread", hasUnreadNote)
                putExtra("lecture_id", lectureId)
                putExtra("liveroom_id", liveroomId)
                context.startActivity(this)
            }
        }
    }


    /**
     * Each page object is the View itself, so instantiateItem adds the stored view and destroyItem
     * removes it by position.
     */
    class NoteViewPagerAdapter(private val viewList: ArrayList<View>) : PagerAdapter() {

        override fun isViewFromObject(view: View, page: Any): Boolean {
            return view == page
        }

        override fun getCount(): Int {
            return viewList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(viewList[position])
            return viewList[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(viewList[position])
        }

        /**
         * Clearing the adapter first lets the ViewPager destroy its current pages while viewList
         * still has the old indexes. Reattaching then rebuilds the pages from the shortened list.
         * A plain notifyDataSetChanged would keep the old pages, because the default
         * getItemPosition reports them unchanged.
         */
        fun removePage(viewPager: ViewPager, index: Int) {
            viewPager.adapter = null
            viewList.removeAt(index)
            viewPager.adapter = this
        }
    }

}
