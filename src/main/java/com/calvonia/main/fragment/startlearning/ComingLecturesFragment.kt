/*
 * Lists a user's in-progress and coming lectures, built from the MyLecturesModel passed in the
 * arguments. buildLectureList merges the two lists into the adapter, and a message with what equal
 * to 64 replaces the model and resets the adapter data. Tapping the delete icon opens a
 * confirmation dialog; confirming removes the row and passes the lecture id to
 * helper.deleteLecture. Tapping a row opens the lecture according to its lecture_mode.
 */
package com.calvonia.main.fragment.startlearning

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.main.adapter.ComingLectureAdapter
import com.calvonia.main.model.MyLecturesModel
import com.calvonia.order.model.Recommends
import com.util.log.LogUtil
import com.util.string.GsonKit
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

class ComingLecturesFragment : BaseListFragment() {

    private var lectureModel: MyLecturesModel? = null
    private lateinit var curAdapter: ComingLectureAdapter
    private var loadMoreEnabled: Boolean = false
    /**
     * The host activity must be a BaseActivity, or this cast throws.
     */
    override fun getMContext() = activity as BaseActivity

    /**
     * Returns a flag that starts false, and hasMore always reports false.
     */
    override fun isLoadMoreAllowed(): Boolean {
        return loadMoreEnabled
    }

    override fun hasMore(): Boolean {
        return false
    }

    /**
     * Counts both in-progress and coming rows; curAdapter is lateinit, so reading this before
     * onCreateView throws.
     */
    val comingLectureCount: Int
        get() = curAdapter.data.size

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must hold a MyLecturesModel under key_model, as newInstance puts there; the
        // non-null cast throws otherwise.
        lectureModel = arguments?.get("key_model") as MyLecturesModel
        LogUtil.info("HistoryRecordFragment::onCreate", "model = " + lectureModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        curAdapter = ComingLectureAdapter(buildLectureList(lectureModel))
        curAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.iv_delete) {
                // The item is read before the dialog opens, so the confirm handler still has it
                // after the row is removed.
                val item = (adapter as ComingLectureAdapter).data[position]
                CustomDialog.Builder(mContext)
                        .setTitle("是否取消该课程的开课通知")
                        .setPositiveText("取消通知")
                        .setNegativeText("保留通知")
                        .setNegativeListener(CustomDialog.ButtonClickListener { dialog, _ -> dialog.dismiss() })
                        .setPositiveListener(CustomDialog.ButtonClickListener { dialog, text ->
                            adapter.remove(position)
                            // The row is already removed at this point; with a null id no delete
                            // call and no toast follow.
                            val id = item.id
                            if (id != null) {
                                helper.deleteLecture(id, "starting_lecture")
                                ToastUtil.showSuccess(mContext, "取消通知成功")
                            }
                        })
                        .show()
            }
        }
        curAdapter.setOnItemClickListener { adapter, view, position ->
            val waitingLectureAdapter = adapter as? ComingLectureAdapter
            val items = waitingLectureAdapter?.data
            val item = items?.get(position)
            val lectureId = item?.id
            val lectureMode = item?.lecture_mode
            // Rows missing an id or a mode are ignored, and modes other than default and live_v do
            // nothing.
            if (lectureId != null && lectureMode != null) {
                when (lectureMode) {
                    "default" -> openClassroom(lectureId)
                    "live_v" -> jump(lectureId, "lecture", "live_v")
                }
            }
        }
        // The adapter is attached here, before onViewCreated calls onReload.
        topRecyclerView.adapter = curAdapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onReload()
    }

    override fun updateView(message: Message) {
        super.updateView(message)
        when (message.what) {
            // Replaces the stored model and rebuilds the rows in the same order as the first load.
            64 -> {
                lectureModel = message.obj as MyLecturesModel
                curAdapter.setNewData(buildLectureList(lectureModel))
            }
        }
    }

    /**
     * In-progress lectures come first: 2 in progress and 3 coming give 5 rows, with the
     * in-progress ones at positions 0 and 1; a null model or null lists give an empty list.
     */
    private fun buildLectureList(model: MyLecturesModel?): ArrayList<MyLecturesModel.StartingData.StartingLecture> {
        val comingLectures = model?.starting_data?.coming_lectures
        val ingLectures = model?.starting_data?.ing_lectures
        val lectureList = ArrayList<MyLecturesModel.StartingData.StartingLecture>()
        ingLectures?.let { lectureList.addAll(it) }
        comingLectures?.let { lectureList.addAll(it) }
        return lectureList
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The model goes in as a Parcelable; recommends are stored as JSON under key_recommend
         * only when not null.
         */
        fun newInstance(model: MyLecturesModel, recommends: Recommends?): ComingLecturesFragment {
            val args = Bundle()
            args.putParcelable("key_model", model)
            if (recommends != null) {
                args.putString("key_recommend", GsonKit.objectToJson(recommends))
            }
            val fragment = ComingLecturesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
