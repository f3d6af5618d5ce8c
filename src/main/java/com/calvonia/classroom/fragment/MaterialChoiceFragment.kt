/*
 * Manages a lecture's choice-question materials: it loads them into choiceAdapter and lets the
 * user add, edit, delete or send each one through the server API. The add and edit dialogs share
 * one AddChoiceAdapter of option strings and the questionEditText and addTextView fields, so
 * whichever dialog was built last owns them. Each dialog builds its own SimpleDataObserver,
 * registers it on that adapter and wires it to the question box, the add button and, after show(),
 * the complete button. Submitting relies on the dialog staying open until the server replies, with
 * the complete button disabled while the request runs.
 */
package com.calvonia.classroom.fragment

import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.base.decoration.SimpleSpaceDecoration
import com.calvonia.classroom.adapter.AddChoiceAdapter
import com.calvonia.classroom.adapter.MaterialChoiceAdapter
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.model.MaterialInfo
import com.calvonia.classroom.model.SimplePostData
import com.calvonia.classroom.session.ServerTime
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.AdapterAwareObserver
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.util.setSize
import com.calvonia.util.toPixels
import com.calvonia.utils.livepush.LivePushManager
import com.calvonia.widget.ItemTouchMenuPopupWindow
import com.calvonia.widget.utils.SimpleTextWatcher
import com.util.display.ScreenUtil
import com.util.string.GsonKit
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import io.reactivex.disposables.Disposable

/**
 * Fills in the hooks of BaseMaterialFragment; lectureId, recyclerView and choiceAdapter are
 * assigned here but are not declared in this class.
 */
class MaterialChoiceFragment : BaseMaterialFragment() {
    /**
     * 题目输入框
     */
    private var questionEditText: AppCompatEditText? = null
    /**
     * 添加选项按钮
     */
    private var addTextView: TextView? = null

    /**
     * Option strings edited in both dialogs; one instance lives as long as the fragment and is
     * refilled each time a dialog is built, starting from two blank options.
     */
    private var addChoiceAdapter = AddChoiceAdapter(arrayListOf("", ""))

    /**
     * The observer currently registered on addChoiceAdapter, if any.
     */
    private var choiceObserver: SimpleDataObserver? = null

    /**
     * Built on first use and reused for every row; context!! throws if the fragment is detached at
     * that moment. These titles are the exact strings showItemMenu matches on, so renaming one
     * means renaming the other.
     */
    private val menuPopupWindow by lazy {
        val context = this.context!!
        val menuItems = arrayListOf(
                ItemTouchMenuPopupWindow.MenuItem("删除"),
                ItemTouchMenuPopupWindow.MenuItem("编辑")
        )
        return@lazy ItemTouchMenuPopupWindow(context, menuItems, null, true)
    }

    override fun getMaterialType(): Int {
        return 5
    }

    override fun parseArguments(bundle: Bundle) {
        // Reads from arguments rather than the bundle parameter, and falls back to -1 when the
        // lectureId key was never set.
        lectureId = arguments!!.getInt("lectureId", -1)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.fragment_material_choice, container, false)
        initRecyclerView(view)
        view.findViewById<Button>(R.id.materialChoiceAdd)?.setOnClickListener {
            showAddChoiceDialog()
        }
        return view
    }

    override fun loadData() {
        // Requests only choice_question materials with liveroom scope for the current lecture.
        val args = mutableMapOf<String, Any>(
                "type" to "choice_question",
                "scope" to "liveroom"
        )
        ApiService.getInstance()
                .getMaterialList(lectureId, args)
                .subscribe(object : AdapterAwareObserver<MaterialInfo>(context!!, choiceAdapter, this@MaterialChoiceFragment) {
                    override fun matchesItem(info: MaterialInfo?): Boolean {
                        // The response counts as empty when it is null or has neither a single
                        // material nor any entries in materials; && binds first, so a response
                        // with a material but an empty list is not empty.
                        return info == null || info.material == null && info.materials.isEmpty()
                    }

                    override fun onResult(info: MaterialInfo?) {
                        // The base observer handling runs first, then the whole list is replaced
                        // with the returned materials.
                        super.onResult(info)
                        choiceAdapter.setNewData(info?.materials)
                    }
                })
    }

    override fun onEmptyIconClick(view: View?) {
        // Tapping the empty-view icon opens the same add dialog as the add button.
        showAddChoiceDialog()
    }

    private fun initRecyclerView(view: View) {
        recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView)
        // Tapping a row opens the edit dialog; a long press or the iv_menu child opens the
        // edit/delete menu at the touched view, and tv_send sends the material. Every handler
        // ignores rows whose item is null.
        choiceAdapter = MaterialChoiceAdapter(arrayListOf()).apply {
            emptyView = this@MaterialChoiceFragment.getEmptyView()
            setOnItemClickListener { adapter, _, position ->
                val item = adapter.getItem(position) as MaterialInfo.Material?
                if (item != null) {
                    showEditDialog(item)
                }
            }
            onItemLongClickListener = BaseQuickAdapter.OnItemLongClickListener { adapter, view, position ->
                val item = adapter.getItem(position) as MaterialInfo.Material?
                if (item != null) {
                    view?.let { showItemMenu(item, it, position) }
                }
                // Returning true consumes the long press, so the row's normal click does not fire
                // as well.
                true
            }
            onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
                val item = adapter.getItem(position) as MaterialInfo.Material?
                if (item != null) {
                    when (view.id) {
                        R.id.iv_menu -> showItemMenu(item, view, position)
                        R.id.tv_send -> sendChoiceMaterial(item)
                    }
                }
            }
        }

        // The divider is transparent, so rows are separated by 20dp of empty space with no side
        // insets.
        recyclerView.addItemDecoration(SimpleItemDecoration.create(context, DecorationStyle().apply {
            dividerColor = R.color.transparent
            space = ScreenUtil.dp2px(20f)
            startInset = 0
            endInset = 0
        }))
        recyclerView.adapter = choiceAdapter
    }

    /**
     * 选择题的操作菜单
     */
    private fun showItemMenu(material: MaterialInfo.Material, anchor: View, position: Int) {
        val window = menuWindow()
        // The popup is shared, so the listener is replaced on every open to capture this row's
        // material and position.
        window.listener = (object : ItemTouchMenuPopupWindow.OnMenuItemClickListener {
            override fun onClick(item: ItemTouchMenuPopupWindow.MenuItem) {
                when (item.title) {
                    "编辑" -> {
                        showEditDialog(material)
                    }
                    "删除" -> {
                        showDeleteConfirm(position, material)
                    }
                }
            }
        })
        // The x offset is half the anchor's width and the y offset its height minus 12dp; for a 48
        // by 40 pixel anchor at density 2 that gives (24, 16).
        window.showAtAnchor(recyclerView, anchor, Gravity.TOP or Gravity.START,
                anchor.width / 2, anchor.height - ScreenUtil.dp2px(12f), true)
    }


    /**
     * The confirm button passes the row's material id and its position at menu time to
     * removeMaterial; the cancel button only dismisses.
     */
    private fun showDeleteConfirm(position: Int, material: MaterialInfo.Material) {
        CustomDialog.Builder(context)
                .setTitle("提示")
                .setContent("确定要删除该选择题吗？")
                .setNegativeText("取消")
                .setNegativeListener(CustomDialog.ButtonClickListener { dialog, _ -> dialog.dismiss() })
                .setPositiveText("完成")
                .setPositiveListener(CustomDialog.ButtonClickListener { _, _ ->
                    removeMaterial(material.id, position)
                })
                .show()

    }

    /**
     * 移除物料位置
     */
    private fun removeMaterial(materialId: Int, position: Int) {
        val params = mutableMapOf<String, Any>()
        // Sends an empty parameter map; the row stays in the list unless the delete call succeeds.
        ApiService.getInstance()
                .deleteMaterial(lectureId, materialId, params)
                .subscribe(object : LoadingObserver<Any>(context) {
                    override fun onResult(initData: Any) {
                        // Halts any fling before the adapter's data shrinks.
                        recyclerView.stopScroll()
                        // The row whose material id matches is removed, looked up again now since
                        // the list may have changed since the menu opened, and only after the
                        // server call succeeds.
                        val index = choiceAdapter.data.indexOfFirst { it?.id == materialId }
                        if (index >= 0) {
                            choiceAdapter.remove(index)
                        }
                    }
                })
    }

    /**
     * 编辑选择题弹窗
     */
    private fun showEditDialog(item: MaterialInfo.Material) {
        // A fresh observer for each dialog, bound to the shared adapter; registerChoiceObserver
        // swaps out the observer of the previous dialog.
        val observer = SimpleDataObserver(adapter = addChoiceAdapter)
        val dialog = CustomDialog.Builder(context)
                .setTitle("编辑选择题")
                .setCustomView(R.layout.dialog_choice_add, CustomDialog.CustomViewCallback { _, customView ->
                    if (context == null) {
                        // Leaves the custom view unwired when the fragment is no longer attached
                        // to a context.
                        return@CustomViewCallback
                    }
                    // Prefills the question and reports each edit to the observer, so the complete
                    // button follows the text.
                    questionEditText = customView.findViewById<AppCompatEditText>(R.id.et_question)?.apply {
                        setText(item.content.question)
                        addTextChangedListener(object : SimpleTextWatcher() {
                            override fun afterTextChanged(s: Editable?) {
                                observer.onChanged()
                            }
                        })
                    }
                    addTextView = customView.findViewById(R.id.tv_add)

                    // These fields are overwritten by whichever dialog was built last;
                    // updateMaterial and createChoice read questionEditText from here.
                    observer.setQuestionEditText(questionEditText)
                    observer.setAddButton(addTextView)
                    addChoiceAdapter.apply {
                        item.content.options?.let {
                            // 选项以序号字符串为键存放
                            val list = ArrayList<String>()
                            // Reads keys "0" through the map size inclusive, one more key than
                            // there are entries, and skips missing keys and null texts. For
                            // {"0":A,"1":B,"2":C} the loop asks for "0" to "3", gets null for "3"
                            // and yields [A,B,C]; keys above the map size are never read.
                            for (i in 0..it.size) {
                                val option = it["$i"]
                                option?.text.let {
                                    if (it != null) {
                                        list.add(it)
                                    }
                                }
                            }
                            // With no usable option text, the editor falls back to two blank
                            // options.
                            if (list.isEmpty()) {
                                val defaultChoices = arrayListOf("", "") as MutableList<String>
                                list.addAll(defaultChoices)
                            }
                            setNewData(list)
                            // The new observer is registered after setNewData, so the reset itself
                            // is not reported to it; the add button's first state is therefore set
                            // by hand below.
                            registerChoiceObserver(observer)
                            // changeListener gets the same observer, so per-option changes
                            // reported by the adapter also refresh the complete button.
                            changeListener = observer
                        } ?: run {
                            // With no options map at all, editing starts from the adapter's
                            // default choices.
                            resetToDefaultChoices()
                            registerChoiceObserver(observer)
                            changeListener = observer
                        }
                    }

                    addTextView?.apply {
                        setOnClickListener {
                            // Adds a blank option only while below CHOICE_MAX_COUNT; the insert
                            // reaches the observer, which hides this button once the count reaches
                            // the limit.
                            if (addChoiceAdapter.data.size < CHOICE_MAX_COUNT)
                                addChoiceAdapter.addData("")

                        }
                        // Sets the initial visibility, because the observer reacts only to later
                        // inserts and removals; an item loaded with five options opens with the
                        // button hidden.
                        visibility = if (addChoiceAdapter.data.size >= CHOICE_MAX_COUNT) View.GONE else View.VISIBLE
                    }

                    customView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                        adapter = addChoiceAdapter
                        layoutManager = LinearLayoutManager(context)
                        addItemDecoration(SimpleSpaceDecoration(includeBottom = true, itemSpaceVertical = ScreenUtil.dp2px(10f)))
                    }
                })
                .setNegativeText("取消")
                .setNegativeListener(CustomDialog.ButtonClickListener { dialog, _ -> dialog.dismiss() })
                .setPositiveText("完成")
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, which: String?) {
                        // Validation runs again on every tap and toasts the first problem; the
                        // dialog stays open on failure because auto-dismiss is off.
                        if (isChoiceInputValid()) {
                            updateMaterial(item.id, dialog)
                        }
                    }
                })
                .setCancelableAndOutside(false)
                .setAutoDismiss(false)
                .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                .create()

        dialog.show()
        // Attached only after show(); until then postButton is null and the observer's updates
        // leave the complete button alone.
        observer.setPostButton(dialog.positiveButton)
    }

    /**
     * Posts the question and the filterNonBlank choices as JSON in the content field for the
     * edited material id; questionEditText!! assumes a dialog has been built.
     */
    private fun updateMaterial(materialId: Int, dialog: CustomDialog) {
        val map = mutableMapOf<String, Any>()
        map["type"] = "choice_question"
        val question = questionEditText!!.text!!.toString()
        val choices = addChoiceAdapter.data.filterNonBlank()
        val data = SimplePostData(question, choices)
        val json = GsonKit.objectToJson(data)
        map["content"] = json
        ApiService.getInstance()
                .editMaterial(lectureId, materialId, map)
                .subscribe(object : LoadingObserver<MaterialInfo>(context) {
                    // Disables the complete button as soon as the request is subscribed, so
                    // repeated taps cannot start a second edit while this one runs.
                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                        dialog.positiveButton.isEnabled = false
                    }

                    override fun onResult(t: MaterialInfo) {
                        // The returned material replaces its row in the list, then the dialog
                        // closes.
                        choiceAdapter.replaceMaterial(t.material)
                        dialog.dismiss()
                        dialog.positiveButton.isEnabled = true
                    }

                    // Unlike createChoice, this does not call the base onFailure; it shows its own
                    // toast and re-enables the button so the user can retry.
                    override fun onFailure(e: ApiException?) {
                        ToastUtil.showWarning(context, "网络错误，请稍后重试")
                        e?.printStackTrace()
                        dialog.positiveButton.isEnabled = true
                    }
                })
    }

    /**
     * Builds the same request body as updateMaterial, but posts it through getMaterialV3 as a new
     * material.
     */
    private fun createChoice(dialog: CustomDialog) {
        val map = mutableMapOf<String, Any>()
        map["type"] = "choice_question"
        val question = questionEditText!!.text!!.toString()
        val choices = addChoiceAdapter.data.filterNonBlank()
        val data = SimplePostData(question, choices)
        val json = GsonKit.objectToJson(data)
        map["content"] = json
        ApiService.getInstance()
                .getMaterialV3(lectureId, map)
                .subscribe(object : LoadingObserver<MaterialInfo>(context) {
                    override fun onResult(initData: MaterialInfo) {
                        // The new material goes to the top of the list, at index 0.
                        choiceAdapter.addData(0, initData.material)
                        dialog.positiveButton.isEnabled = true
                        dialog.dismiss()
                        ToastUtil.showSuccess(this@MaterialChoiceFragment.context!!, "添加成功")
                    }

                    override fun onFailure(e: ApiException?) {
                        super.onFailure(e)
                        ToastUtil.showWarning(context, "网络错误，请稍后重试")
                        e?.printStackTrace()
                        dialog.positiveButton.isEnabled = true
                    }

                    // The same double-submit guard as in updateMaterial.
                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                        dialog.positiveButton.isEnabled = false
                    }
                })
    }


    private fun sendChoiceMaterial(material: MaterialInfo.Material) {
        // The request carries the formatted server time under ts.
        val params = mutableMapOf<String, Any>().apply {
            this["ts"] = ServerTime.formatServerTime()
        }
        ApiService.getInstance()
                .sendMaterial(lectureId, material.id, params)
                .subscribe(object : ToastDialogObserver<Any>(context, false) {
                    override fun onResult(t: Any) {
                        // On success the event is reported, a toast is shown, the hosting activity
                        // is finished and then the classroom header is refreshed, in that order.
                        LectureEventReporter.reportLecture(lectureId, "choice_question")
                        ToastUtil.showSuccess(this@MaterialChoiceFragment.context!!, "选择题发送成功")
                        activity!!.finish()
                        ClassroomHeaderHelper.refresh()
                    }

                    override fun onFailure(e: ApiException?) {
                        // The toast appends the exception's msg; string templating shows "null"
                        // when no exception is given.
                        ToastUtil.showError(context, "发送失败 ${e?.msg}")
                        e?.printStackTrace()
                    }
                })
    }

    private fun isChoiceInputValid(): Boolean {
        // Checks the question first and then the choices, toasting only the first failure.
        // isNullOrEmpty lets a whitespace-only question pass here, and the choice count comes from
        // the adapter's hasEnoughChoices.
        var available = !questionEditText?.text.isNullOrEmpty()
        if (!available) {
            context?.let { ToastUtil.showWarning(it, "问题不能为空") }
            return false
        }
        available = addChoiceAdapter.hasEnoughChoices()
        if (!available) {
            context?.let { ToastUtil.showWarning(it, "请输入至少两个选项") }
            return false
        }
        return true
    }

    private fun menuWindow(): ItemTouchMenuPopupWindow {
        return menuPopupWindow
    }

    private fun registerChoiceObserver(observer: SimpleDataObserver) {
        // Keeps at most one observer on the shared adapter; the previous dialog's observer is
        // unregistered so it stops updating that dialog's buttons.
        choiceObserver?.let { addChoiceAdapter.unregisterAdapterDataObserver(it) }
        addChoiceAdapter.registerAdapterDataObserver(observer)
        choiceObserver = observer
    }


    /**
     * 添加选择题dialog
     */
    private fun showAddChoiceDialog() {
        val observer = SimpleDataObserver(adapter = addChoiceAdapter)

        val dialog = CustomDialog.Builder(context)
                .setTitle("添加选择题")
                .setCustomView(R.layout.dialog_choice_add, CustomDialog.CustomViewCallback { _, customView ->
                    if (context == null) {
                        return@CustomViewCallback
                    }
                    // In landscape the content height is fixed at 150 converted by toPixels;
                    // otherwise it wraps its content.
                    if (LivePushManager.isLandscape()) {
                        setSize(customView, ViewGroup.LayoutParams.MATCH_PARENT, 150.toPixels())
                    } else {
                        setSize(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                    questionEditText = customView.findViewById<AppCompatEditText>(R.id.et_question)?.apply {
                        addTextChangedListener(object : SimpleTextWatcher() {
                            override fun afterTextChanged(s: Editable?) {
                                observer.onChanged()
                            }
                        })
                    }
                    addTextView = customView.findViewById(R.id.tv_add)
                    addTextView?.setOnClickListener {
                        // Uses the same CHOICE_MAX_COUNT cap as the edit dialog, but no initial
                        // visibility is set in code here.
                        if (addChoiceAdapter.data.size < CHOICE_MAX_COUNT) {
                            addChoiceAdapter.addData("")
                        }
                    }
                    observer.setQuestionEditText(questionEditText)
                    observer.setAddButton(addTextView)
                    addChoiceAdapter.apply {
                        // Each add starts from the adapter's default choices, discarding options
                        // left from an earlier dialog, before the new observer is registered.
                        resetToDefaultChoices()
                        registerChoiceObserver(observer)
                        changeListener = observer
                    }
                    customView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                        adapter = addChoiceAdapter
                        layoutManager = LinearLayoutManager(context)
                        addItemDecoration(SimpleSpaceDecoration(includeBottom = true, itemSpaceVertical = ScreenUtil.dp2px(10f)))
                    }
                })
                .setNegativeText("取消")
                .setNegativeListener(CustomDialog.ButtonClickListener { dialog, _ -> dialog.dismiss() })
                .setPositiveText("完成")
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, which: String?) {
                        if (isChoiceInputValid()) {
                            createChoice(dialog)
                        }
                    }
                })
                .setCancelableAndOutside(false)
                .setAutoDismiss(false)
                .setButtonEnabled(false)
                .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                .create()
        dialog.show()
        observer.setPostButton(dialog.positiveButton)
    }

    /**
     * 根据选项和题目内容更新添加按钮与完成按钮的状态
     */
    class SimpleDataObserver(private var addButton: View? = null,
                             private var postButton: View? = null,
                             private var questionEditText: AppCompatEditText? = null,
                             private var adapter: AddChoiceAdapter? = null)
        : RecyclerView.AdapterDataObserver(), AddChoiceAdapter.OnEmptyChangeListener {
        /**
         * Called by the adapter through changeListener; position and empty are not used, because
         * the whole list is recounted.
         */
        override fun onChanged(position: Int, empty: Boolean) {
            updatePostButton()
        }

        /**
         * Fires on full data changes and also from the question's text watcher, which calls it
         * directly.
         */
        override fun onChanged() {
            super.onChanged()
            updatePostButton()
        }

        /**
         * Inserts and removals change the option count, so both the add button and the complete
         * button are refreshed.
         */
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateAddButtonVisibility()
            updatePostButton()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateAddButtonVisibility()
            updatePostButton()
        }

        private fun updatePostButton() {
            // Counts non-blank options: ["A", " ", "B"] gives 2, which enables the button only if
            // the question also has text. With no adapter the count stays 0 and the button is
            // disabled.
            var filledChoice = 0
            adapter?.data?.apply {
                forEach {
                    if (!it.isNullOrBlank()) {
                        filledChoice++
                    }
                }
            }
            postButton?.isEnabled = filledChoice >= 2 && questionEditText.hasText()

        }

        private fun updateAddButtonVisibility() {
            // Evaluates as (size ?: 0) < CHOICE_MAX_COUNT, since ?: binds tighter than <. Four
            // options keep the button visible, five hide it, and a missing adapter counts as zero.
            addButton?.visibility = if (adapter?.data?.size ?: 0 < CHOICE_MAX_COUNT) View.VISIBLE else View.GONE

        }

        /**
         * These setters let a dialog attach its views after the observer has been created.
         */
        fun setAddButton(button: View?) {
            addButton = button
        }

        fun setPostButton(button: View?) {
            postButton = button
        }

        fun setQuestionEditText(editText: AppCompatEditText?) {
            questionEditText = editText
        }
    }

    companion object {
        /**
         * The upper limit on options, used by both dialogs and by the observer's add-button check.
         */
        private const val CHOICE_MAX_COUNT = 5

        @JvmStatic
        fun newInstance(lectureId: Int): MaterialChoiceFragment {
            // Stores lectureId under the same key that parseArguments reads.
            val fragment = MaterialChoiceFragment()
            val bundle = Bundle()
            bundle.putInt("lectureId", lectureId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
