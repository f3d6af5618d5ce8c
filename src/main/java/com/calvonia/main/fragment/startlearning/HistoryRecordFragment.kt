/*
 * Shows the user's lecture history as a paged list and lets the user open or remove entries.
 * onCreate reads the starting HistoryLecturesModel from the arguments, and onCreateView seeds the
 * adapter from it and wires the click handlers; onViewCreated then calls the inherited onReload.
 * Results arrive through updateView, which replaces or extends the adapter data and stores the
 * newest model, whose has_more and next_offset drive hasMore and onRetryLoad. Removing an entry
 * asks for confirmation first, then calls helper.deleteLecture and reloads. Tapping an entry
 * fetches the lecture info first and then picks which screen to open.
 */
package com.calvonia.main.fragment.startlearning

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.main.adapter.HistoryRecordAdapter
import com.calvonia.main.model.HistoryLecturesModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.order.model.Recommends
import com.calvonia.util.isAudioOrVideoMode
import com.calvonia.util.isAuthor
import com.calvonia.util.isDefaultLectureMode
import com.calvonia.util.isLiveVideo
import com.util.string.GsonKit
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

/**
 * 历史记录
 */
class HistoryRecordFragment : BaseListFragment() {

    override fun getMContext() = activity as BaseActivity

    /**
     * Holds the most recent page, replaced by each result message; hasMore, onRetryLoad and the
     * reload after a removal read it.
     */
    private var model: HistoryLecturesModel? = null
    private var refreshEnabled = true

    /**
     * Assigned in onCreateView, so getItemCount, onRetryLoad and updateView throw
     * UninitializedPropertyAccessException if they run before the view exists.
     */
    private lateinit var curAdapter: HistoryRecordAdapter

    override fun hasMore(): Boolean {
        return model?.has_more ?: false
    }

    override fun isLoadMoreAllowed(): Boolean {
        return refreshEnabled
    }

    fun getItemCount() = curAdapter.data.size

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is to a nullable type, so a missing key leaves model null; the adapter then
        // starts empty and hasMore returns false.
        model = arguments?.get("key_model") as HistoryLecturesModel?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The lectures go into a new ArrayList, so the adapter's remove and add calls never change
        // the list held by model.
        curAdapter = HistoryRecordAdapter(
            ArrayList(model?.lectures ?: ArrayList()),
            getProgressBarId(), getTipsViewId()
        )
        curAdapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.iv_delete -> {
                    adapter as HistoryRecordAdapter
                    val model = adapter.data[position]
                    CustomDialog.Builder(getMContext())
                        .setTitle("是否移除学习记录")
                        .setPositiveText("移除")
                        .setNegativeText("取消")
                        .setNegativeListener(CustomDialog.ButtonClickListener { dialog, _ -> dialog.dismiss() })
                        .setPositiveListener(object : CustomDialog.ButtonClickListener {
                            override fun onClick(dialog: CustomDialog, input: String?) {
                                // The row is removed locally even when its id is null, in which
                                // case no server delete or reload follows.
                                adapter.remove(position)
                                model.id?.let {
                                    // The id is sent with the "history_lecture" tag passed to
                                    // deleteLecture.
                                    helper.deleteLecture(it, "history_lecture")
                                    ToastUtil.showSuccess(getMContext(), "已移除学习记录")
                                    // Refetches history from one before the current next_offset, as
                                    // the removal shifted the server list, or 0 when there is no model.
                                    helper.loadHistory(this@HistoryRecordFragment.model?.next_offset?.minus(1)?.coerceAtLeast(0) ?: 0, 1)
                                }
                            }
                        })
                        .show()
                }
            }
        }
        curAdapter.setOnItemClickListener { adapter, view, position ->
            adapter as HistoryRecordAdapter
            val model = adapter.data[position]

            model.id?.let {
                // Sends an empty query map. The choice of screen uses both this list item's fields
                // and the fetched LectureInfoModel.
                ApiService.getInstance().getLectureInfo(it, HashMap())
                    .subscribe(object : ToastDialogObserver<LectureInfoModel>(context) {
                        override fun onResult(t: LectureInfoModel) {
                            if (isAuthor(t)) {
                                // Checks run top to bottom, so order matters: a "default" lecture
                                // with status "closed" opens openRecordLecture, any other
                                // "default" opens openClassroom, "live_v" opens openLecture, and
                                // any other mode falls through to openRecordLecture.
                                when {
                                    model.lecture_mode == "default" && model.status == "closed" -> openRecordLecture(it)
                                    model.lecture_mode == "default" -> openClassroom(it)
                                    model.lecture_mode == "live_v" -> openLecture(it)
                                    else -> openRecordLecture(it)
                                }
                            } else {
                                // For a non-author, a mode matched by none of the three checks
                                // opens nothing.
                                if (isAudioOrVideoMode(t)) {
                                    openRecordLecture(it)
                                } else if (isDefaultLectureMode(t) || isLiveVideo(t)) {
                                    openLecture(it)
                                }
                            }
                        }

                        // The observer has already shown the error toast; here the failure is only logged.
                        override fun onFailure(e: ApiException?) {
                            e?.printStackTrace()
                        }
                    })
            }
        }

        topRecyclerView.adapter = curAdapter

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has attached the adapter to topRecyclerView, so results can be
        // shown.
        onReload()
    }

    override fun onRetryLoad() {
        super.onRetryLoad()
        // Resumes at the stored next_offset, for example 20 after a page that reported 20, or 0
        // when no model exists.
        helper.loadHistory(offset = model?.next_offset ?: 0)
    }

    override fun updateView(message: Message) {
        super.updateView(message)
        when (message.what) {
            // Message 32 replaces the whole adapter data with the new lectures. The footer is then
            // shown as not loading.
            32 -> {
                model = message.obj as HistoryLecturesModel
                curAdapter.setNewData(model?.lectures)
                updateTopLoadMore(loading = false, show = true)
            }

            // Message 33 appends the new lectures after the existing rows.
            33 -> {
                model = message.obj as HistoryLecturesModel
                curAdapter.addData(ArrayList(model?.lectures ?: ArrayList()))
                updateTopLoadMore(loading = false, show = true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The recommendation is stored as a JSON string under "key_recommend" only when it is
         * non-null; the model goes in as a Parcelable under "key_model".
         */
        fun newInstance(model: HistoryLecturesModel, recommendData: Recommends?): HistoryRecordFragment {
            val bundle = Bundle()
            bundle.putParcelable("key_model", model)
            if (recommendData != null) {
                bundle.putString("key_recommend", GsonKit.objectToJson(recommendData))
            }
            val fragment = HistoryRecordFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
