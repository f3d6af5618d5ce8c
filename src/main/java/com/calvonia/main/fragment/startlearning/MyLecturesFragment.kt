/*
 * Shows the user's own lectures as a paged list and opens one when it is tapped. The starting
 * MyLecturesModel comes from the arguments and seeds the adapter. onViewCreated calls the
 * inherited onReload, and results come back through updateView, which replaces or appends rows and
 * keeps the newest model for hasMore.
 */
package com.calvonia.main.fragment.startlearning

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calvonia.base.activity.BaseActivity
import com.calvonia.main.adapter.MyLectureAdapter
import com.calvonia.main.model.MyLecturesModel
import com.calvonia.order.model.Recommends
import com.util.string.GsonKit

/**
 * 我的课程
 */
class MyLecturesFragment : BaseListFragment() {

    override fun getMContext() = activity as BaseActivity

    private var model: MyLecturesModel? = null
    private var refreshEnabled = true

    /**
     * Assigned in onCreateView; onRetryLoad and updateView would throw before that.
     */
    private lateinit var curAdapter: MyLectureAdapter

    override fun hasMore(): Boolean {
        return model?.has_more ?: false
    }

    override fun isLoadMoreAllowed(): Boolean {
        return refreshEnabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = arguments?.get("key_model") as MyLecturesModel?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Copies the lectures, so later adapter changes leave the model's list untouched.
        curAdapter = MyLectureAdapter(
            ArrayList(model?.lectures ?: ArrayList()),
            getProgressBarId(), getTipsViewId()
        )

        // The safe cast yields null for a different adapter, which skips the jump. A null id also
        // skips it, while a null type or lecture_mode is passed as an empty string.
        curAdapter.setOnItemClickListener { adapter, view, position ->
            val model =
                (adapter as? MyLectureAdapter)?.data?.get(position)
            model?.apply {
                model.id?.let {
                    jump(it, model.type ?: "", model.lecture_mode ?: "")
                }
            }

        }

        topRecyclerView.adapter = curAdapter

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onReload()
    }

    override fun onRetryLoad() {
        // The next request starts at the number of rows already shown, so 15 loaded rows request
        // offset 15. Unlike the history list, this does not call super.onRetryLoad.
        helper.loadMyLectures(curAdapter.data.size)
    }

    override fun updateView(message: Message) {
        super.updateView(message)
        when (message.what) {
            // Message 48 replaces all rows; message 49 appends.
            48 -> {
                model = message.obj as MyLecturesModel
                curAdapter.setNewData(model?.lectures)
                updateTopLoadMore(loading = false, show = true)
            }

            49 -> {
                model = message.obj as MyLecturesModel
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
         * Adds "key_recommend" as JSON only when recommendData is non-null.
         */
        fun newInstance(model: MyLecturesModel, recommendData: Recommends?): MyLecturesFragment {
            val bundle = Bundle()
            bundle.putParcelable("key_model", model)
            if (recommendData != null) {
                bundle.putString("key_recommend", GsonKit.objectToJson(recommendData))
            }
            val fragment = MyLecturesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
